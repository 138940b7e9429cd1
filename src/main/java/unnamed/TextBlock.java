/*
 * Text item that stores its string with tabs replaced by spaces and paints it with the font and
 * color taken from the style stack at creation. On overflow it keeps the part that fits and
 * returns the rest as a new item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Label component that renders simple text.
 * 
 * A {@link TextBlock} renders a string as word-broken line 
 * using a given font and style.
 */
public final class TextBlock extends ScreenItem {
    /** The underlying text. */
    private String text;

    private final int color;

    private final Font font;

    public TextBlock(String text, StyleStack styles) {
        // Tabs are turned into spaces before measuring so the width matches the stored text, and 4
        // pixels are added as padding.
        super(styles, styles.stringWidth(text.replace('\t', ' ')) + 4, styles.fontHeight(), styles.baseline());
        this.text = text.replace('\t', ' ');
        color = styles.getColor();
        font = styles.getFont();
    }

    @Override
    public final void paint(Graphics gc, int x, int y) {
        drawText(gc, x, y, 0, text, font, color);
    }

    @Override
    public final ScreenItem createOverflow(int width, StyleStack state, boolean firstLabel) {
        String[] split;
        // When splitLine returns null, no overflow item is made and this item keeps its text and
        // width.
        if ((split = ScreenItem.splitLine(text, width, 2, state, firstLabel)) == null) {
            return null;
        }

        text = split[0];
        
        // The kept text is re-measured with the passed style stack, adding the same 4 pixels of
        // padding.
        setWidth(4+state.stringWidth(text));
        return new TextBlock(split[1], state);
    }

    @Override
    public final void onLayout(int x, int y, int height) {
        // x and y are ignored; text is offset 2 pixels in and placed at the given height.
        offsetX = 2;
        offsetY = height;
    }
}
