/*
 * Reads a frame header from a BitReader by taking a 7-bit field, splitting it into a 3-bit mode
 * and two 2-bit selectors, and using each one to look up how many readUnsignedGolomb(3) values to
 * read into that group's own slots of a 12-byte array.
 */
package unnamed;

public final class FrameHeader {

    /**
     * Indexed by mode (0 to 7) and by selector (0 to 3). Modes 0 to 3 and 6 read one value, and
     * only selector 2 reads one.
     */
    private static final int[] modeBitCounts = { 1, 1, 1, 1, 0, 0, 1, 0 }, fieldBitCounts = { 0, 0, 1, 0 };

    private final byte[] values;
    private final int mode;
    private final int secondary;
    private final int tertiary;

    public FrameHeader(final BitReader stream) {
        final int header = stream.readUnsignedBits(7);

        // For example, header 0x4B gives mode 3, secondary 1 and tertiary 2.
        this.mode = header & 0x07;
        this.secondary = (header & 0x18) >>> 3;
        this.tertiary = (header & 0x60) >>> 5;
        this.values = new byte[12];

        int i;

        for (i = 0; i < modeBitCounts[this.mode]; ++i) {
            // The cast to byte keeps only the low 8 bits of each read value. Secondary and
            // tertiary values go to offsets 4 and 8, so they never overwrite slot 0.
            this.values[i] = (byte) stream.readUnsignedGolomb(3);
        }

        for (i = 0; i < fieldBitCounts[this.secondary]; ++i) {
            this.values[i + 4] = (byte) stream.readUnsignedGolomb(3);
        }

        for (i = 0; i < fieldBitCounts[this.tertiary]; ++i) {
            this.values[i + 8] = (byte) stream.readUnsignedGolomb(3);
        }
    }

    public final int getMode() {
        return this.mode;
    }

    public final byte getFirstValue() {
        return this.values[0];
    }

    public final int getSecondary() {
        return this.secondary;
    }

    public final int getTertiary() {
        return this.tertiary;
    }

}
