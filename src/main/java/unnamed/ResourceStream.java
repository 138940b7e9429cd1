/*
 * Opens a classpath resource named by a URL's path and wraps it in a StreamHandle, raising
 * IOException instead of returning null when it is missing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An open resource
 */
public final class ResourceStream extends StreamHandle {
    /**
     * Class used for resource lookups, loaded lazily on the first open and then reused.
     */
    private static Class resourceClass;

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
        // Class.getResourceAsStream resolves a path without a leading '/' relative to this class's
        // package.
        InputStream res = (resourceClass == null ? resourceClass = loadClass("unnamed.ResourceStream") : resourceClass).getResourceAsStream(url.getPath());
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

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
