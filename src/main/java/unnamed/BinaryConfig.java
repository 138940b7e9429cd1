/*
 * Parses a binary configuration fetched over a gzip-decoded URL stream into a flat table of shorts
 * plus a string pool, and presents any node of it as an XmlNode. load opens the stream, and
 * readFrom closes it once the constructor has read the header, the index table and the strings, in
 * that order. Child nodes are further instances that share the same arrays, base URL and property
 * table and differ only in baseIndex. Property values of the form "@key" are replaced from the
 * shared table, and the typed getters return a fallback when a key is absent.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class BinaryConfig implements XmlNode {
    private final Hashtable properties;
    private final short[] indices;
    private final String[] strings;
    /**
     * Start of this node's record in indices: name string index, property count, key/value string
     * index pairs, child count, then child offsets relative to baseIndex.
     */
    private final int baseIndex;
    private final Url baseUrl;

    public static BinaryConfig load(String urlString) throws IOException, ConfigException {
        // A string without a scheme is rejected before any request is opened.
        if (!Url.hasScheme(urlString)) {
            throw new IllegalArgumentException("Not a URL " + urlString);
        }

        UrlStreamBuilder request = StreamHandle.openRequest(Url.parse(urlString));
        request.gzipped = true;

        return readFrom(request.open());
    }

    private static BinaryConfig readFrom(StreamHandle handle) throws IOException, ConfigException {
        try {
            return new BinaryConfig(handle.getInputStream(), handle.request.toString());
        } finally {
            // Closing in finally releases the handle even when parsing throws.
            handle.close2();
        }
    }

    private BinaryConfig(InputStream stream, String baseUrl) throws IOException, ConfigException {
        this.properties = new Hashtable();
        this.baseIndex = 0;
        // The request URL becomes the base against which resolve interprets relative references.
        this.baseUrl = (baseUrl == null) ? null : Url.parse(baseUrl);

        short magic1 = readShort(stream);
        short magic2 = readShort(stream);

        // Both leading shorts must equal these fixed values or a ConfigException is thrown; the
        // five shorts after them and the one after the two counts are read and discarded.
        if (magic1 == 0x1DE0 && magic2 == 0x0CB1) {
            readShort(stream);
            readShort(stream);
            readShort(stream);
            readShort(stream);
            readShort(stream);

            short indicesSize = readShort(stream);
            short stringsCount = readShort(stream);

            readShort(stream);

            // indicesSize counts bytes, so 10 bytes give 5 shorts.
            this.indices = new short[indicesSize / 2];
            this.strings = new String[stringsCount];

            // The index table comes before the string pool in the stream, so this order of reads
            // is required.
            readIndices(stream, indicesSize);
            readStrings(stream, stringsCount);
            return;
        }

        throw new ConfigException("Not a binary config.");
    }

    private BinaryConfig(int baseIndex, short[] indices, String[] strings, Url baseUrl, Hashtable properties) {
        this.properties = properties;
        this.baseIndex = baseIndex;
        this.indices = indices;
        this.strings = strings;
        this.baseUrl = baseUrl;
    }

    private void readStrings(InputStream stream, short count) throws IOException {
        // One buffer is reused for every string and replaced with a buffer of length + 8 only when
        // a string is longer than the current one.
        byte[] buffer = new byte[100];

        for (int index = 0; index < count; index++) {
            short length = readShort(stream);
            if (length > buffer.length) {
                buffer = new byte[length + 8];
            }

            int totalRead = 0;
            int chunkRead = 0;

            // A read may return fewer bytes than requested, so reading repeats until the full
            // length has arrived; end of stream fails instead of leaving a partial string.
            while (totalRead < length) {
                chunkRead = stream.read(buffer, totalRead, length - totalRead);
                if (chunkRead == -1) {
                    throw new IOException("Binary config data ended prematurely.");
                }
                totalRead += chunkRead;
            }

            // Each stored byte is shifted by 64 before the bytes are decoded as UTF-8.
            for (int i = 0; i < length; i++) {
                buffer[i] = (byte)(buffer[i] + 64);
            }

            this.strings[index] = new String(buffer, 0, length, "UTF-8");
        }
    }

    private void readIndices(InputStream stream, short byteLength) throws IOException {
        int count = byteLength / 2;
        for (int i = 0; i < count; i++) {
            this.indices[i] = readShort(stream);
        }
    }

    /**
     * Big-endian: the first byte read is the high byte.
     */
    private static short readShort(InputStream stream) throws IOException {
        return (short)((stream.read() << 8) | stream.read());
    }

    public String resolve(String reference) {
        // With no base URL, the reference is parsed on its own.
        Url resolved = (this.baseUrl == null) ? Url.parse(reference) : this.baseUrl.resolve(reference);
        return resolved.toString();
    }

    public String getName3() {
        return this.strings[this.indices[this.baseIndex]];
    }

    public XmlNode[] getChildren(String nameFilter) {
        // Skips the name, the count and the property pairs. With baseIndex 0 and 2 properties, the
        // pairs fill entries 2 to 5, the child count is entry 6 and the child offsets start at 7.
        int baseOffset = this.baseIndex + 2 + (this.propertyCount() << 1) + 1;
        short childCount = this.indices[baseOffset - 1];
        XmlNode[] children = new XmlNode[childCount];
        int matchCount = 0;

        for (int i = 0; i < childCount; i++) {
            int childBase = this.indices[baseOffset + i] + this.baseIndex;
            String childName = this.strings[this.indices[childBase]];

            // A null filter accepts every child.
            if (nameFilter == null || childName.equals(nameFilter)) {
                children[matchCount++] = new BinaryConfig(childBase, this.indices, this.strings, this.baseUrl, this.properties);
                if (matchCount == 0) {
                    break;
                }
            }
        }

        // Shrinks the result when the filter rejected some children.
        if (matchCount != childCount) {
            XmlNode[] trimmed = new XmlNode[matchCount];
            System.arraycopy(children, 0, trimmed, 0, matchCount);
            children = trimmed;
        }

        return children;
    }

    public XmlNode[] getAllChildren() {
        return this.getChildren(null);
    }

    /**
     * A missing key throws ConfigException without a throws clause by passing it through
     * sneakyThrow, as is anything else thrown by lookup.
     */
    public String getString(String key) {
        try {
            String value = this.lookup(key);
            if (value == null) {
                throw new ConfigException("Unknown property " + key);
            }
            return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private int propertyCount() {
        return this.indices[this.baseIndex + 1];
    }

    private String lookup(String name) {
        int propertyCount = this.propertyCount();
        int baseOffset = this.baseIndex + 2;

        for (int i = 0; i < propertyCount; i++) {
            if (this.strings[this.indices[baseOffset + (i << 1)]].equals(name)) {
                String value = this.strings[this.indices[baseOffset + (i << 1) + 1]];

                // For "@zoom", the key "zoom" is looked up in properties; if absent, "@zoom"
                // itself is returned.
                if (value.startsWith("@")) {
                    String key = value.substring(1);
                    Object substituted = this.properties.get(key);
                    if (substituted != null) {
                        return substituted.toString();
                    }
                }

                return value;
            }
        }

        return null;
    }

    public String getStringOr(String name, String fallback) {
        String value = this.lookup(name);
        return (value == null) ? fallback : value;
    }

    public double getDouble(String name, double fallback) {
        String value = this.lookup(name);
        // A value that does not parse throws NumberFormatException rather than returning the
        // fallback.
        return (value == null) ? fallback : Double.parseDouble(value);
    }

    public int getInt(String name, int fallback) {
        String value = this.lookup(name);
        return (value == null) ? fallback : Integer.parseInt(value);
    }

    public boolean getBoolean(String name, boolean fallback) {
        String value = this.lookup(name);
        // Only "true" in any letter case gives true; any other present value gives false.
        return (value == null) ? fallback : value.equalsIgnoreCase("true");
    }

    public boolean hasProperty(String name) {
        return this.lookup(name) != null;
    }

    public String getResolved(String name) {
        String value = this.getString(name);
        return (value == null) ? null : this.resolve(value);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable reaches the caller unchanged.
        throw (T) thrown;
    }
}
