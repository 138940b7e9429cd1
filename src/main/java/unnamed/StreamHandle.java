package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base class for stream handlers that performs setup and teardown
 * of an {@link InputStream} instance.
 *
 * Closing is delegated to the underlying stream, followed by an additional
 * teardown method allowing for cleanup in subclasses.
 */
public abstract class StreamHandle {
    /** The stream that will be wrapped. */
    private final InputStream stream;

    /** The source of the data. */
    public final Url request;

    /**
     * Set on the first getInputStream call so the stream is handed out only once.
     */
    private boolean acquired = false;

    /**
     * Open the stream for a given URL request.
     * 
     * @param request The request URL to fetch data from.
     * @param in The corresponding {@link InputStream} instance.
     */
    public StreamHandle(Url request, InputStream in) {
        this.request = request;
        this.stream = in;
    }

    /**
     * Create a stream builder for a URL request.
     * 
     * @param url The URL to open a stream for.
     * @return A stream builder instance for the given request.
     */
    public static UrlStreamBuilder openRequest(Url url) {
        return new UrlStreamBuilder(url);
    }

    /**
     * Get the {@link InputStream} instance for the connection.
     * 
     * @return The input stream for the connection.
     * 
     * @throws IllegalStateException If the stream has already
     * been accessed.
     */
    public final InputStream getInputStream() {
        // A second call throws even if the first caller has already closed the stream.
        if (acquired) {
            throw new IllegalStateException("Input stream can only be acquired once.");
        }
        acquired = true;
        return stream;
    }

    /**
     * Close the stream.
     * 
     * @throws IOException If an error occurs while closing
     * the stream. 
     */
    public final void close2() throws IOException {
        // onClose runs only if closing the stream did not throw.
        stream.close();
        onClose();
    }

    /**
     * Subclass teardown, called after the stream has been closed.
     */
    protected abstract void onClose() throws IOException;
}
