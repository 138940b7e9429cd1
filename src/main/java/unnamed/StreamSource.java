package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Environment that opens an input stream for a given URL.
 */
public final class StreamSource implements Environment {
    private final Url source;

    private StreamSource(Url source) {
        this.source = source;
    }

    public static Environment wrap(Url url) {
        return new StreamSource(url);
    }

    /**
     * Each call opens a new request for the stored URL and wraps the handle in a new stream.
     */
    public final InputStream openStream() throws IOException {
        StreamHandle connection =
                StreamHandle.openRequest(source).onClose();
        return new DelegatingInputStream(connection);
    }
}
