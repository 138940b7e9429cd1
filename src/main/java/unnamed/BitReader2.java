/*
 * Reads a bit stream stored in 32-bit words. bitOffset counts the bits of data[index] still
 * unread, read() joins them with the top bits of the next word, and skip() moves index on when a
 * word is used up.
 */
package unnamed;

public final class BitReader2 {
    int[] data;
    int index = 0;
    int bitOffset = 0;

    /** Returns the 32 bits at the current position without advancing. */
    public final int read() {
        int shift;
        if((shift = 32 - this.bitOffset) != 0) {
            int low = this.data[this.index + 1] >>> this.bitOffset;
            return this.data[this.index] << shift | low;
        }
        return this.data[this.index];
    }

    /**
     * bits must not exceed bitOffset + 32. For example, with bitOffset 24, skip(24) moves to the
     * next word with 32 bits unread, while skip(8) just leaves 16.
     */
    public final void skip(int bits) {
        if(bits >= this.bitOffset) {
            ++this.index;
            this.bitOffset = 32 - (bits - this.bitOffset);
        } else {
            this.bitOffset -= bits;
        }

    }
}
