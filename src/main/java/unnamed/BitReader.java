package unnamed;

public final class BitReader {
    final BitReader2 bits;

    /**
     * Creates a new reader with no data
     */
    public BitReader() {
        this(new BitReader2());
    }

    /**
     * Use the specified input
     */
    private BitReader(BitReader2 rd) {
        this.bits = rd;
    }

    /**
     * Bind the reader to a new buffer
     */
    public final void load(byte[] buf, int start, int len) {
        bits.index = 0;
        bits.bitOffset = 32;
        // Holds (len + 3) / 4 + 1 words. For example, len 10 gives 4 words: 2 whole words, 1 tail
        // word, and a zero word so reads past the data see zero bits.
        bits.data = new int[((len + 3) / 4) + 1];

        // whole words
        for (int i = 0; i < bits.data.length - 2; i++) {
            int j = start + (i << 2);
            // Whole words are assembled with the first byte in the lowest 8 bits.
            bits.data[i] = (buf[j + 0] & 0xff) | (buf[j + 1] << 8 & 0xff00) |
                           (buf[j + 2] << 16 & 0xff0000) |
                           (buf[j + 3] << 24 & 0xff000000);
        }

        // remaining bytes
        int p = start + (4 * (bits.data.length - 2));
        // The tail word takes the leftover bytes from the top down, and unused low bytes stay
        // zero.
        int tmp = (buf[p + 0] << 24) & 0xff000000;
        if ((p + 1) < start + len) {
            tmp |= (buf[p + 1] << 16) & 0x00ff0000;
            if ((p + 2) < start + len) {
                tmp |= (buf[p + 2] << 8) & 0x0000ff00;
                if ((p + 3) < start + len) {
                    tmp |= buf[p + 3] & 0x000000ff;
                }
            }
        }
        bits.data[bits.data.length - 2] = tmp;
        bits.data[bits.data.length - 1] = 0x00;
    }

    /**
     * Read a signed rice golomb encoded int value
     */
    public final int readSignedGolomb(int k) {
        // read the base data
        int data = this.bits.read();

        // count how many ones we have at the beginning
        int m = 0;
        // Counts the leading ones, the unary prefix. The prefix, the zero separator and the
        // payload must all fit in one 32-bit read.
        while (m < 32 && (0x80000000 >>> m & data) != 0) {
            m++;
        }

        // read depending on the found 1s
        if (m != 0) {
            k += m - 1;
            data <<= m;
            // extend for negative numbers
            data |= (0x40000000 & (~data)) << 1;
            data = data >> (32 - k - 1);
        }
        else {
            data = (data << 1) >> (32 - k);
        }

        // consume the read bits
        this.bits.skip(m + 1 + k);
        return data;
    }

    /**
     * Read an unsigned value
     */
    public final int readUnsignedGolomb(int k) {
        // read the base data
        int data = this.bits.read();

        // count how many ones we have at the beginning
        int m = 0;
        while (m < 32 && (0x80000000 >>> m & data) != 0) {
            m++;
        }

        // read depending on the found 1s
        if (m != 0) {
            k += m - 1;
            data <<= m;
            // The separator bit is replaced by an implicit leading 1. For example, k=2 with bits
            // 1011 gives 7 using 4 bits, and bits 011 give 3 using 3 bits.
            data |= 0x80000000;
            data = data >>> (32 - k - 1);
        }
        else {
            data = (data << 1) >>> (32 - k);
        }

        // consume the read bits
        this.bits.skip(m + 1 + k);
        return data;
    }

    /**
     * Read a signed value that is represented by k bits
     */
    public final int readSignedBits(int k) {
        // The arithmetic shift sign-extends. For example, k=4 with bits 1110 gives -2;
        // readUnsignedBits gives 14.
        int data = this.bits.read() >> (32 - k);

        // consume the read bits
        this.bits.skip(k);
        return data;
    }

    /**
     * Read an unsigned value that is represented by k bits
     */
    public final int readUnsignedBits(int k) {
        int data = this.bits.read() >>> (32 - k);

        // consume the read bits
        this.bits.skip(k);
        return data;
    }
}
