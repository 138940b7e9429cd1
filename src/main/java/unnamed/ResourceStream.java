package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An open resource
 */
public final class ResourceStream extends StreamHandle {
    /**
     * Open a resource
     */
    public ResourceStream(Url url) throws IOException {
        super(url, openResource(url));
    }

    /**
     * Open the specific resource stream.
     */
    private static InputStream openResource(Url url) throws IOException {
        // The path is absolute, so it names a resource of the program's own jar.
        InputStream res = ResourceStream.class.getResourceAsStream(url.getPath());
        // A missing resource becomes an IOException instead of a null stream.
        if (res == null) {
            throw new IOException("resource not found: " + url.getPath());
        }
        return res;
    }

    /**
     * Nothing to release on close
     */
    protected final void onClose() {
    }
}
