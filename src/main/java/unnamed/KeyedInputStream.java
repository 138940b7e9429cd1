/*
 * Wraps a stream so the time it stays open is recorded; every read, mark, reset and skip goes
 * straight to the inner stream, and only close adds behaviour.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every call to the wrapped stream; on the first close it adds the time the stream was
 * open, in milliseconds, to the owning loader's total.
 */
public final class KeyedInputStream extends InputStream {

    private final InputStream in;

    private final PageLoader owner;

    /**
     * Taken when the wrapper is built, so the measured time starts at construction, not at the
     * first read.
     */
    private final long openedAt = System.currentTimeMillis();

    private boolean closed = false;

    public KeyedInputStream(InputStream in, PageLoader owner) {
        this.in = in;
        this.owner = owner;
    }

    public final void close() throws IOException {
        try {
            in.close();
        } finally {
            // Inside finally, the time is added even when the inner close throws; a second close
            // still closes the inner stream but adds nothing more.
            if (!closed) {
                closed = true;
                owner.addElapsed(System.currentTimeMillis() - openedAt);
            }
        }
    }

    public final int available() throws IOException {
        return in.available();
    }

    public final synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public final boolean markSupported() {
        return in.markSupported();
    }

    public final int read(byte[] b) throws IOException {
        return in.read(b);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public final int read() throws IOException {
        return in.read();
    }

    public final synchronized void reset() throws IOException {
        in.reset();
    }

    public final long skip(long n) throws IOException {
        return in.skip(n);
    }
}
