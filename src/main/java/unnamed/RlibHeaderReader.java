package unnamed;

/**
 * Decodes the first fields of an Rlib file.
 */
public final class RlibHeaderReader {
    static {
        Logger.forName("prirotor.internal.RlibReader");
    }

    private RlibHeaderReader() {
        // no instancing
    }

    /**
     * Reads the 3-byte value at offset 0.
     */
    public static int readFirstValue(byte[] buffer) {
        // The three fields lie back to back: 3 bytes at 0, 3 at 3 and 4 at 6, so the buffer needs
        // at least 10 bytes.
        final int result = readLittleEndian(buffer, 0, 3);
        return result;
    }

    public static int readSecondValue(byte[] buffer) {
        return readLittleEndian(buffer, 3, 3);
    }

    public static int readThirdValue(byte[] buffer) {
        return readLittleEndian(buffer, 6, 4);
    }

    // reads a little-endian value of 3 or 4 bytes
    private static int readLittleEndian(byte[] buffer, int position,
                                        int length) {
        // Lowest byte first: bytes 0x01 0x02 0x03 give 0x030201. With 4 bytes, a top byte of 0x80
        // or more yields a negative int.
        int result = (buffer[position] & 0xFF);
        result = result | (buffer[position + 1] & 0xFF) << 8;
        result = result | (buffer[position + 2] & 0xFF) << 16;
        if (length == 4) {
            result = result | (buffer[position + 3] & 0xFF) << 24;
        }
        return result;
    }
}
