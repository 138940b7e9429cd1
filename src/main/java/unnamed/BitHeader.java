package unnamed;

/**
 * bit encoded header.
 *
 */
final class BitHeader {
    private final byte[] values;
    private final int mode;
    private final int subtype;
    private final int extra;
    private static final int[] modeBits = {1, 1, 1, 1, 0, 0, 0, 0};
    private static final int[] subtypeBits = {0, 0, 1, 0};

    /**
     * Creates BitHeader by reading it from input.
     * Format of the header is as follows:
     * <ul>
     * <li> Mode: 3 bits
     * <li> Subtype: 2 bits
     * <li> Extra: 2 bits
     * </ul>
     * These are followed by the values, whose count depends on the
     * mode, the subtype and the extra field. Each value is encoded as
     * exgopolomb unsigned 3.
     *
     * @param input   the bit encoded header
     */
    public BitHeader(final BitReader input) {
        // Seven header bits: mode in bits 0-2, subtype in bits 3-4, extra in bits 5-6. Example: 83
        // (1010011) gives mode 3, subtype 2, extra 2.
        int typeBits = input.readUnsignedBits(7);
        this.mode = typeBits & 7;
        this.subtype = (typeBits & 24) >>> 3;
        this.extra = (typeBits & 96) >>> 5;

        // Slots 0-3 receive the mode values, 4-7 the subtype values and 8-11 the extra values.
        // Unread slots stay 0, and each value is truncated to a byte.
        this.values = new byte[12];
        int i = 0;
        // Only modes 0 to 3 carry a value.
        while (i < modeBits[this.mode]) {
            this.values[i] = (byte) input.readUnsignedGolomb(3);
            i = i + 1;
        }

        i = 0;
        while (i < subtypeBits[this.subtype]) {
            this.values[i + 4] = (byte) input.readUnsignedGolomb(3);
            i = i + 1;
        }

        i = 0;
        while (i < subtypeBits[this.extra]) {
            this.values[i + 8] = (byte) input.readUnsignedGolomb(3);
            i = i + 1;
        }
    }


    /**
     * Mode, which specify on of 8 possible processing modes.
     *
     * @return  the mode
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * First value.
     *
     * @return  the value
     */
    public final byte getFirstValue() {
        return this.values[0];
    }

    /**
     * Subtype.
     *
     * @return  one of 4 subtypes
     */
    public final int getSubtype() {
        return this.subtype;
    }

    /**
     * Extra field.
     *
     * @return   the value
     */
    public final int getExtra() {
        return this.extra;
    }
}
