/*
 * Wraps a stream source with a byte-record cache. A cache hit is replayed from memory. On a miss
 * the source is opened; for types other than 4 with a non-null key, its contents are read fully,
 * stored under the key and replayed from memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CachingResource extends StreamSource {
    private final StreamSource source;

    private final StorageBase cache;

    private final String key;

    private final int type;

    private CachingResource(StreamSource source, StorageBase cache, String key, int type) {
        this.source = source;
        this.cache = cache;
        this.key = key;
        this.type = type;
    }

    public static StreamSource wrap(StreamSource source, StorageBase cache, String key, int type) {
        return new CachingResource(source, cache, key, type);
    }

    @Override
    public final InputStream openStream() throws IOException {
        byte[] bs;
        if ((bs = cache.loadRecord(key)) != null) {
            return new ByteArrayInputStream(bs);
        }
        InputStream stream = source.openStream();
        // Type 4 or a null key skips caching and hands back the live source stream unread.
        if (type != 4 && key != null) {
            try {
                byte[] data = StreamUtil.readAll(stream);
                try {
                    cache.storeRecord(key, (byte) type, data);
                } catch (IOException e) {
                    Logger.forName("com.mivalor.resource.CachingResource")
                          .log("failed to store data in cache, " + key, e);
                }
                return new ByteArrayInputStream(data);
            } finally {
                // The source stream is closed even if reading fails, because the caller gets a
                // byte copy instead.
                stream.close();
            }
        }
        return stream;
    }
}
