/*
 * Builds a fixed, ranked list of candidate positions for a label box around its point. Each
 * position pairs one entry of xFactors with one of yFactors, and computeTables sorts all pairs by
 * their summed offsets, highest first, and adds a padding shift at edge positions. Callers walk
 * indices 0 to getCount()-1 and turn each into a pixel shift with getX and getY, scaled by the
 * text's width and height.
 */
package unnamed;

/**
 * Collision resolution strategy.
 */

public final class Anchor {
    /**
     * The four arrays of each group are passed by position: the first fills xFactors, the second
     * xOffsets, the third yFactors and the fourth yOffsets. For CORNER that gives xFactors
     * {-4,-2,0} and yFactors {4,0}.
     */
    private static final int[] cornerXOffsets = new int[]{-4, -2, 0};
    private static final int[] cornerYOffsets = new int[]{-1, -2, 0};
    private static final int[] cornerXScales = new int[]{4, 0};
    private static final int[] cornerYScales = new int[]{-1, 0};
    private static final int[] centerXOffsets = new int[]{-3, -2, -1};
    private static final int[] centerYOffsets = new int[]{-2, 0, -2};
    private static final int[] centerXScales = new int[]{4, 2, 0};
    private static final int[] centerYScales = new int[]{-2, 0, -1};
    private static final int[] fixedXOffsets = new int[]{-2};
    private static final int[] fixedYOffsets = new int[]{0};
    private static final int[] fixedXScales = new int[]{2};
    private static final int[] fixedYScales = new int[]{0};

    private boolean average;
    /**
     * Quarter-size multipliers: getX returns width * factor / 4, so -4 is one full width to the
     * left and -2 is half a width.
     */
    private final int[] xFactors;
    /**
     * Ranking weights: the sum xOffsets[i] + yOffsets[j] orders each pair, and the arrays must be
     * at least as long as the matching factor arrays.
     */
    private final int[] xOffsets;
    private final int[] yFactors;
    private final int[] yOffsets;

    private final byte[] xIndices;
    private final byte[] yIndices;

    private final byte[] xPixelOffsets;
    private final byte[] yPixelOffsets;

    private final byte padding;
    private final int priority;
    private final boolean fixed;
    private final int lineLimit;
    private final String name;

    public static Anchor CORNER = new Anchor("CORNER", cornerXOffsets, cornerYOffsets, cornerXScales,
            cornerYScales);
    public static Anchor CENTER = new Anchor("CENTER", centerXOffsets, centerYOffsets, centerXScales,
            centerYScales);
    public static Anchor CENTER_AVERAGE = new Anchor("CENTER_AVERAGE", centerXOffsets, centerYOffsets,
            centerXScales, centerYScales, true);
    public static Anchor CENTER_FIX = new Anchor("CENTER_FIX", fixedXOffsets, fixedYOffsets, fixedXScales,
            fixedYScales);

    private Anchor(String name, int[] xFactors, int[] xOffsets, int[] yFactors, int[] yOffsets) {
        this(name, xFactors, xOffsets, yFactors, yOffsets, false);
    }

    private static int[] copyArray(int[] source) {
        int[] target = new int[source.length];
        System.arraycopy(source, 0, target, 0, source.length);
        return target;
    }
    private Anchor(String name, int[] xFactors, int[] xOffsets, int[] yFactors, int[] yOffsets, boolean average) {
        // Static anchors get fixed true, zero padding, priority 500 and line limit -1, and -1
        // turns off word wrapping in TextLabel.
        this(name, xFactors, xOffsets, yFactors, yOffsets, average, true, (byte) 0, 500, -1);
    }

    private Anchor(String name, int[] xScales, int[] xOffsets, int[] yScales, int[] yOffsets, boolean average, boolean fixed, byte padding, int priority, int lineLimit) {
        this.name = name;
        // Private copies mean later changes to the source arrays can't alter these tables.
        this.xFactors = copyArray(xScales);
        this.xOffsets = copyArray(xOffsets);
        this.yFactors = copyArray(yScales);
        this.yOffsets = copyArray(yOffsets);
        this.average = average;
        this.fixed = fixed;
        this.padding = padding;
        this.priority = priority;
        this.lineLimit = lineLimit;
        // There is one slot per (x, y) pair, so CORNER has 3 × 2 = 6 positions, CENTER has 9 and
        // CENTER_FIX has 1.
        int count = this.xFactors.length * this.yFactors.length;
        xIndices = new byte[count];
        yIndices = new byte[count];
        xPixelOffsets = new byte[count];
        yPixelOffsets = new byte[count];
        computeTables();
    }
    

    /**
     * @return the priority value
     */
    public final int getPriority() {
        return priority;
    }

    public final boolean isFixed() {
        return fixed;
    }

    /**
     * Orders the pairs by descending offset sum and keeps ties in i-then-j order. For CORNER the
     * sums put (2,1) first at 0, then (0,1) and (2,0) at -1, then (0,0) and (1,1) at -2, and (1,0)
     * last at -3, so position 0 has x and y factor 0.
     */
    private void computeTables() {
        final int count = xFactors.length * yFactors.length;
        int n = 0;
        int maxOffset = Integer.MAX_VALUE;
        // Each pass takes the largest sum strictly below the previous one, so every distinct sum
        // is handled once and the loop ends when all count slots are filled.
        while (n < count) {
            int nextMaxOffset = Integer.MIN_VALUE;
            for (int i = 0; i < xFactors.length; i++) {
                for (int j = 0; j < yFactors.length; j++) {
                    int offs = xOffsets[i] + yOffsets[j];
                    if (offs < maxOffset && offs > nextMaxOffset) {
                        nextMaxOffset = offs;
                    }
                }
            }
            maxOffset = nextMaxOffset;
            // Add all instances of maxOffset value to array
            for (int i = 0; i < xFactors.length; i++) {
                for (int j = 0; j < yFactors.length; j++) {
                    if (xOffsets[i] + yOffsets[j] == maxOffset) {
                        xIndices[n] = (byte) i;
                        yIndices[n++] = (byte) j;
                    }
                }
            }
        }
        final int MAX_PIXMAP_SIZE = xIndices.length;
        for (int idx = 0; idx < MAX_PIXMAP_SIZE; idx++) {
            // An x factor of 0 adds the padding and -4 subtracts it, while other factors get no x
            // padding.
            if (xFactors[xIndices[idx]] == 0) {
                xPixelOffsets[idx] = padding;
            } else if (xFactors[xIndices[idx]] == -4) {
                xPixelOffsets[idx] = (byte) -padding;
            } else {
                xPixelOffsets[idx] = 0;
            }
            // A y factor of 4 adds the padding and 0 subtracts it; other factors add none.
            if (yFactors[yIndices[idx]] == 4) {
                yPixelOffsets[idx] = padding;
            } else if (yFactors[yIndices[idx]] == 0) {
                yPixelOffsets[idx] = (byte) -padding;
            } else {
                yPixelOffsets[idx] = 0;
            }
        }
    }

    /**
     * Creates a version of given style with different padding.
     *
     * @param padding padding in pixels.
     * @return style adapted to used padding, may return <code>this</code> if
     *         style is the same as already used.
     */
    public final Anchor withPadding(byte padding) {
        // An unchanged padding returns this instance; otherwise all tables are rebuilt.
        if (this.padding == padding) {
            return this;
        }
        return new Anchor(name, this.xFactors, this.xOffsets, this.yFactors,
                this.yOffsets, average, fixed, padding, priority, lineLimit);
    }

    public final int getLineLimit() {
        return lineLimit;
    }

    final int getCount() {
        return xIndices.length;
    }

    /**
     * Integer division truncates toward zero: width 9 with factor -2 gives -18 / 4 = -4, and then
     * the padding shift is added.
     */
    final int getX(int width, int posIndex) {
        return width * xFactors[xIndices[posIndex]] / 4 + xPixelOffsets[posIndex];
    }

    /**
     * This works like getX with the y tables, so CENTER_FIX's factor 2 turns a height of 12 into
     * 6.
     */
    final int getY(int height, int posIndex) {
        return height * yFactors[yIndices[posIndex]] / 4 + yPixelOffsets[posIndex];
    }
}
