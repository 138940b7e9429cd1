/*
 * Input stream that forwards every read, skip, mark and reset call to the stream taken from a
 * StreamHandle at construction, but closes through the handle's close2 instead of closing that
 * stream directly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DelegatingInputStream
        extends InputStream {

    private final InputStream stream;
    private final StreamHandle connection;

    public DelegatingInputStream(StreamHandle handle) {
        stream = handle.getInputStream();
        connection = handle;
    }

    /**
     * Closing goes through the handle, not the wrapped stream, so the handle controls how both are
     * released.
     */
    public final void close() throws IOException {
        connection.close2();
    }

    public final int available() throws IOException {
        return stream.available();
    }

    public final synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    public final boolean markSupported() {
        return stream.markSupported();
    }

    public final int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    public final int read() throws IOException {
        return stream.read();
    }

    public final synchronized void reset() throws IOException {
        stream.reset();
    }

    public final long skip(long n) throws IOException {
        return stream.skip(n);
    }
}
