/*
 * Keeps a boolean value in the inherited name string, stored as "true" or "false", and draws it as
 * a box with a label. setName turns "false" or "0" into "false" and any other input into "true",
 * and handleAction flips that value. measure sets the field size from the text style and
 * re-applies setName to the existing name. render draws the box, the key label and, when the value
 * is "true", a check mark. layout pins the horizontal scroll offset at 4 and can only move Y down
 * to a smaller value.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Field
{
    private final int textColor;
    private final Font font;
    private final short boxSize;
    String key;
    
    public CheckBox(final TextStyle textStyle) {
        super(textStyle);
        this.textColor = textStyle.getColor();
        this.font = textStyle.getFont();
        // The box edge is the baseline minus 3, so a baseline of 15 gives a 12-pixel box.
        this.boxSize = (short)(textStyle.getBaseline() - 3);
    }
    
    protected final void measure(final TextStyle textStyle) {
        // Y is computed only while it is still 0, as label width + 12 + box edge; a 40-pixel label
        // with baseline 15 gives 40 + 12 + 12 = 64.
        if (this.getY() == 0) {
            this.setY((short)(textStyle.stringWidth(this.key) + 12 + textStyle.getBaseline() - 3));
        }
        this.setWidth((short)(textStyle.getHeight() + 4));
        this.setHeight((short)(textStyle.getBaseline() + 2));
        this.setName(super.name.equalsIgnoreCase("true") ? "true" : "false");
    }
    
    public final void handleAction(byte b, final ListView listView) {
        this.setName((super.name == "true") ? "false" : "true");
        this.activate(null);
    }
    
    public final void render(final Graphics graphics, final EventSink eventSink, final short n, final short n2) {
        graphics.setColor(Painter.GRAY_150);
        // The box's top is the baseline position minus the box edge, so its bottom sits on the
        // text baseline.
        graphics.drawRect(n + this.scrollX, n2 + this.scrollY - this.boxSize, this.boxSize, this.boxSize);
        this.drawText(graphics, n, n2, this.boxSize + 4, this.key, this.font, this.textColor);
        if (super.name == "true") {
            // The check mark runs from a point left of the box down to its bottom middle, then up
            // past its top right. Each stroke is drawn twice, one pixel apart, to make it thicker.
            final int n3 = n + this.scrollX - 1;
            final int n4 = n2 + this.scrollY - 5;
            final int n5 = n + this.scrollX + this.boxSize / 2 - 1;
            final int n6 = n2 + this.scrollY - 1;
            final int n7 = n3 + this.boxSize + 2;
            final int n8 = n2 + this.scrollY - this.boxSize - 1;
            graphics.drawLine(n3, n4, n5, n6);
            graphics.drawLine(n3, n4, n5, n6 - 1);
            graphics.drawLine(n5, n6, n7, n8);
            graphics.drawLine(n5 - 1, n6 - 1, n7, n8);
        }
        this.paintBorder(graphics, (short)(n + this.scrollX - 4), n2, false);
    }
    
    public final void layout(final short y, final short n, final short scrollY) {
        this.scrollX = 4;
        this.scrollY = scrollY;
        // Y only ever shrinks here: a larger y leaves the width measured earlier in place.
        if (y < this.getY()) {
            this.setY(y);
        }
    }
    
    public final void setName(final String s) {
        if (s.equals("false") || s.equals("0")) {
            super.setName("false");
            return;
        }
        super.setName("true");
    }
    
    public final void setVisible(final boolean visible) {
        super.setVisible(visible);
    }
}
