package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A gzipped stream read whole from another handle and served inflated. The inner handle is
 * closed as soon as its bytes are read.
 */
public final class DelegatingStore extends StreamHandle {

    public DelegatingStore(Url url, StreamHandle inner) throws IOException {
        super(url, inflate(inner));
    }

    private static InputStream inflate(StreamHandle inner) throws IOException {
        byte[] packed;
        try {
            packed = StreamUtil.readAll(inner.getInputStream());
        } finally {
            inner.close2();
        }
        try {
            return new ByteArrayInputStream(new GzipCodec().decompress(packed, null));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad gzip data: " + e.getMessage());
        }
    }

    /**
     * Nothing to release: the inner handle is already closed.
     */
    protected final void onClose() {
    }
}
