/*
 * Each read fills exactly n bytes from the wrapped stream before handing them to the BitReader,
 * and turns any I/O failure into a DataFormatException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputProvider that fills a BitReader from a plain input stream, one chunk per call.
 */
public class InputStreamConnector implements InputProvider
{
    private final InputStream stream;
    
    static {
        Logger.forName("prirotor.internal.InputStreamInStreamConnector");
    }
    
    public InputStreamConnector(final InputStream stream) {
        this.stream = stream;
    }
    
    @Override
    public void read(final BitReader bitReader, final int n) throws DataFormatException {
        // The buffer carries four zero bytes beyond the n bytes that are loaded.
        final byte[] array = new byte[n + 4];
        try {
            StreamUtil.readFullyCount(this.stream, array, n);
        }
        catch (IOException ex) {
            // The IOException's message and cause are not carried over.
            throw new DataFormatException("Error reading stream");
        }
        bitReader.load(array, 0, n);
    }
    
    protected final InputStream getStream() {
        return this.stream;
    }
}
