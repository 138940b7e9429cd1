/*
 * Holds a byte buffer with a logical length and a read position, and passes successive slices of
 * it to a BitReader; setBuffer must run first.
 */
package unnamed;

/**
 * Reads bytes from a memory buffer.
 * 
 *
 */
final class ByteReader {

    private byte[] buffer;
    private int length;
    int position;

    ByteReader() {
        buffer = null;
        length = 0;
        position = 0;
    }

    final void setBuffer(final byte[] data, final int size) {
        buffer = data;
        length = size;
        position = 0;
    }

    public final void writeTo(final BitReader outputReader, final int count)
            throws ServiceException {
        // Throws before loading anything, leaving position unchanged, when fewer than count bytes
        // remain.
        if (position + count > length)
            throw new ServiceException("StreamError");
        outputReader.load(buffer, position, count);
        position += count;
    }

}
