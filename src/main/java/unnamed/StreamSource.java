package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens an input stream; this base class opens one for a given URL, subclasses open theirs.
 */
public class StreamSource {
    private final Url source;

    protected StreamSource() {
        this.source = null;
    }

    private StreamSource(Url source) {
        this.source = source;
    }

    public static StreamSource wrap(Url url) {
        return new StreamSource(url);
    }

    /**
     * Each call opens a new request for the stored URL and wraps the handle in a new stream.
     */
    public InputStream openStream() throws IOException {
        StreamHandle connection =
                StreamHandle.openRequest(source).open();
        return new DelegatingInputStream(connection);
    }
}
