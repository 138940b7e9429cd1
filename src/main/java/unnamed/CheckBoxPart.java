/*
 * A checkbox part whose state is held as the value "true" or "false". setValue normalizes every
 * input to one of these two strings, onShow flips the state and dispatches, and paint draws a
 * square box, the label to its right and, when checked, a tick made of four lines. The box size
 * and the width come from the style's baseline.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBoxPart extends UiNode {

    public CheckBoxPart(PageEventHandler owner, StyleStack ctx) {
        super(owner, ctx);
        // textColor holds the style colour and is used as the text colour in paint.
        this.textColor = ctx.getColor();
        this.font = ctx.getFont();
        // The box side is three pixels less than the baseline, so the box fits between the
        // baseline and the top of the text.
        this.boxSize = ctx.baseline() - 3;
    }

    protected final void onInit(StyleStack ctx) {
        if(this.getWidth() == 0) {
            // For example, a label 30 wide with baseline 11 gives 30 + 12 + 8 = 50.
            this.setWidth(ctx.stringWidth(this.value) + 12 + ctx.baseline() - 3);
        }

        this.setHeight(ctx.fontHeight() + 4);
        this.setBaseline(ctx.baseline() + 2);
        // The value becomes "true" only when the display name equals "true" ignoring case; any
        // other text, such as "1", becomes "false".
        this.setValue(this.getDisplayName().equalsIgnoreCase("true")?"true":"false");
    }

    public final void onShow() {
        GuiCanvas.getCanvasInstance().hasPointerEvents();
        this.setValue(this.getDisplayName() == "true"?"false":"true");
        this.dispatch((ISObject) null);
    }

    public final void paint(Graphics graphics, int x, int y) {
        graphics.setColor(Palette.SLATE);
        // The box's bottom edge sits on the text baseline.
        graphics.drawRect(x + this.offsetX, y + this.offsetY - this.boxSize, this.boxSize, this.boxSize);
        this.drawText(graphics, x, y, this.boxSize + 4, this.value, this.font, this.textColor);
        if(this.getDisplayName() == "true") {
            // Each stroke of the tick is drawn twice, one pixel apart, to make it thicker; the
            // right arm reaches two pixels past the box.
            graphics.drawLine(x + this.offsetX - 1, y + this.offsetY - 5, x + this.offsetX + this.boxSize / 2 - 1, y + this.offsetY - 1);
            graphics.drawLine(x + this.offsetX - 1, y + this.offsetY - 5, x + this.offsetX + this.boxSize / 2 - 1, y + this.offsetY - 1 - 1);
            graphics.drawLine(x + this.offsetX + this.boxSize / 2 - 1, y + this.offsetY - 1, x + this.offsetX - 1 + this.boxSize + 2, y + this.offsetY - this.boxSize - 1);
            graphics.drawLine(x + this.offsetX + this.boxSize / 2 - 1 - 1, y + this.offsetY - 1 - 1, x + this.offsetX - 1 + this.boxSize + 2, y + this.offsetY - this.boxSize - 1);
        }

        // onLayout sets offsetX to 4, so the focus frame starts at x.
        this.paintFocus(graphics, x + this.offsetX - 4, y, false);
    }

    public final void onLayout(int maxWidth, int lineY, int baseline) {
        this.offsetX = 4;
        this.offsetY = baseline;
        if(maxWidth < this.getWidth()) {
            this.setWidth(maxWidth);
        }

    }

    public final void setValue(String value) {
        // value must not be null. Only "false" and "0" mean unchecked; every other string,
        // including the empty string, means checked.
        if(value.equals("false") || value.equals("0")) {
            value = "false";
        } else {
            value = "true";
        }

        super.setValue(value);
    }

    public final void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    private final int textColor;
    private final Font font;
    private final int boxSize;
    /**
     * The label drawn beside the box and measured in onInit; this class never assigns it.
     */
    String value;
}
