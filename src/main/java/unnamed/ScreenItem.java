/*
 * Base class for items laid out on a screen. It holds position, size, baseline, selection and
 * focus flags, and two alignment bytes taken from a StyleStack. paint, onLayout, onShow, onHide
 * and createOverflow do nothing here and are left for subclasses to fill in. Invalidating an item
 * makes it report zero size and no focus. splitLine breaks text into a first line that fits a
 * width and a remainder for the next line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScreenItem {

    private int x = 0;
    private int width = 0;
    private int height = 0;
    private int baseline = 0;
    private boolean selected = false;
    private boolean focused = false;
    /**
     * Starts as the style's horizontal alignment, and reset overwrites it with 1. kind keeps the
     * vertical alignment.
     */
    private byte state;
    private byte kind;
    protected int offsetX;
    protected int offsetY;
    private boolean valid = true;

    /**
     * Built through the private constructor, so it has zero size and offsets, and both alignment
     * bytes are 0.
     */
    public static final ScreenItem EMPTY = new ScreenItem();

    protected ScreenItem(final StyleStack styles, final int width, final int height, final int baseline) {
        this.width = width;
        this.height = height;
        this.baseline = baseline;
        this.focused = false;
        this.state = styles.getHorizontalAlign();
        this.kind = styles.getVerticalAlign();
    }

    ScreenItem(final StyleStack styles) {
        this.state = styles.getHorizontalAlign();
        this.kind = styles.getVerticalAlign();
        this.offsetX = 0;
        this.offsetY = 0;
    }

    private ScreenItem() {}

    public final void invalidate() {
        this.valid = false;
    }

    public final boolean isInvalid() {
        return !this.valid;
    }

    public void paint(final Graphics graph, final int offsetX, final int offsetY) {}

    protected final void drawText(final Graphics graph, final int x, final int y, final int extraX, final String text, final Font font, final int color) {
        if (text == null) {
            return;
        }

        graph.setFont(font);
        graph.setColor(color);
        // The string is anchored at its left baseline and shifted by this item's offsets plus
        // extraX. A null text draws nothing and leaves the font and color unchanged.
        graph.drawString(text, x + this.offsetX + extraX, y + this.offsetY, Graphics.LEFT|Graphics.BASELINE);
    }

    public void onShow() {}

    public ScreenItem createOverflow(final int maxWidth, final StyleStack styles, final boolean doWrap) {
        return null;
    }

    /**
     * Returns {line, rest}. A space breaks before itself and a hyphen breaks after itself, so
     * "ab-cd" can split as "ab-" and "cd". The scan starts at index 1, so a break character at
     * index 0 is never used.
     */
    public static String[] splitLine(final String text, final int maxWidth, final int offsetStart, final StyleStack styles, final boolean doWrap) {
        final int length = text.length();

        int lastBreakIndex = 0;

        int index;

        // Find the last suitable character break within maxWidth
        for (index = 1; index < length; ++index) {
            int breakIndex;

            if (text.charAt(index) == ' ') {
                breakIndex = index;
            } else if (text.charAt(index) == '-') {
                breakIndex = index + 1;
            } else {
                continue;
            }

            // Stop and exit if we are at the end of the maxWidth
            if ((offsetStart << 1) + styles.prefixWidth(text, index) >= maxWidth) {
                break;
            }

            // Save the breaking position
            lastBreakIndex = breakIndex;
        }

        // No break point fits, and we are told to not wrap
        // so return nothing
        if (!doWrap && lastBreakIndex == 0) {
            // null is returned only when wrapping is off and no space or hyphen fits.
            return null;
        }

        if (lastBreakIndex == 0) { // We didn't find a space, break using the whole maxWidth
            // This fallback keeps the longest prefix that fits, so the break can fall in the
            // middle of a word.
            for (index = 1; index < length && (offsetStart << 1) + styles.prefixWidth(text, index) < maxWidth; ++index) {
                lastBreakIndex = index;
            }
        }

        if (lastBreakIndex == 0) {
            // When not even one character fits, a one-character line is forced so the remainder
            // still gets shorter.
            lastBreakIndex = 1;
        }

        final String lineText = text.substring(0, lastBreakIndex);

        // Skip first character if it is a space
        if (lastBreakIndex < length && text.charAt(lastBreakIndex) == ' ') {
            ++lastBreakIndex;
        }

        return new String[] { lineText, text.substring(lastBreakIndex) };
    }

    public final int getBaseline() {
        return this.baseline;
    }

    public final void setBaseline(final int baseline) {
        this.baseline = baseline;
    }

    public final void setX(final int x) {
        this.x = x;
    }

    public final int getX() {
        return this.x;
    }

    /**
     * Invalidated items report size 0 here and in getHeight, and are never focused.
     */
    public final int getWidth() {
        return this.isInvalid() ? 0 : this.width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.isInvalid() ? 0 : this.height;
    }

    public final void setHeight(final int height) {
        this.height = height;
    }

    public void onLayout(final int maxWidth, final int maxIter, final int width) {}

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isFocused() {
        return this.focused && !this.isInvalid();
    }

    protected final void setFocused(final boolean focus) {
        this.focused = focus;
    }

    public final void reset() {
        // Overwrites the alignment-derived state with 1, whatever the style supplied.
        this.state = 1;
    }

    public final byte getState() {
        return this.state;
    }

    public final byte getKind() {
        return this.kind;
    }

    public void onHide() {}
}
