/*
 * Reads the whole content behind a Url into a byte array by wrapping the Url as a StreamSource.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ByteResource extends DelegatingSource {
    private ByteResource(StreamSource source) {
        super(source);
    }

    public static ByteResource fromUri(Url uri) {
        return new ByteResource(StreamSource.wrap(uri));
    }

    public final byte[] readBytes() throws IOException {
        InputStream stream = this.openStream();

        byte[] data;
        // The stream is closed in finally, so it is released even when readAll fails.
        try {
            data = StreamUtil.readAll(stream);
        } finally {
            stream.close();
        }

        return data;
    }
}
