/*
 * A clickable page part drawn either as a framed button, with its text padded by a space on each
 * side and centred, or as link text in the "link" style. onInit measures size from the style
 * stack, onLayout sets offsets and clamps width, and paint draws. A link that does not fit is
 * split by createOverflow into a chain of parts joined by linkedPart, and setSelected walks that
 * chain so the whole link highlights together. onShow opens the popup when there are children,
 * otherwise dispatches.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ButtonPart extends UiNode {

    public ButtonPart(PageEventHandler owner, StyleStack ctx) {
        super(owner, ctx);
        // The field initializers have already set padX to 4 and padY to 2 when this runs, because
        // they execute right after the super call.
        this.padY = UiNode.computeOffset(this.padY);
        this.padX = UiNode.computeOffset(this.padX);
        setValue("false");
    }

    /** Creates the part holding the rest of a link that was split across lines. */
    private ButtonPart(ButtonPart source, String text, StyleStack ctx) {
        super(source, ctx);
        this.padY = UiNode.computeOffset(this.padY);
        this.padX = UiNode.computeOffset(this.padX);
        setValue("false");
        this.text = text;
        this.isLink = source.isLink;
        this.font = source.font;
        this.color = source.color;
        // The continuation uses the same children object as the part it was split from, so showing
        // either part reaches the same popup.
        this.children = source.children;
        // onInit runs only after isLink is copied, so the continuation gets link padding and the
        // link style.
        this.onInit(ctx);
        this.setFocused(false);
    }

    public final void onInit(StyleStack ctx) {
        int savedDepth = 0;
        // Links drop to 2/0 padding and restore the "link" style. savedDepth records the stack
        // depth so the truncate below removes that style again, leaving the caller's stack as it
        // was.
        if(this.isLink) {
            this.padX = 2;
            this.padY = 0;
            savedDepth = ctx.depth();
            ctx.restore("link");
        }

        this.color = ctx.getColor();
        this.font = ctx.getFont();
        // Width is measured only while it is 0, so a width already set by createOverflow or an
        // earlier measure is kept.
        if(this.getWidth() == 0) {
            // For example, a button with text "OK" and padX 4 gets width stringWidth(" OK ") + 8.
            this.setWidth(ctx.stringWidth(this.getDisplayText()) + (this.padX << 1));
        }

        this.setHeight(ctx.fontHeight() + (this.padY << 1));
        this.setBaseline(ctx.baseline() + this.padY);
        if(this.isLink) {
            ctx.truncate(savedDepth);
        }

    }

    public final void onShow() {
        if(this.hasChildren()) {
            this.openPopup();
            return;
        }
        super.dispatch((ISObject) null);
        GuiCanvas.getInstance().requestRepaint();
    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
        if(!this.isLink) {
            // onLayout sets offsetX to padX, so the frame starts at x + 1 and is two pixels
            // narrower than the part.
            Palette.drawButton(graphics, x + this.offsetX - this.padX + 1, y, this.getWidth() - 2, this.getHeight(), this.isSelected());
            if(this.alignMode == 1) {
                // Because offsetX equals padX after onLayout, this reduces to centring, e.g. a
                // width of 60 and text width 40 puts the text at x + 10. The anchor 68 is
                // Graphics.BASELINE | Graphics.LEFT, so y + offsetY is the baseline.
                int textX = x + (this.getWidth() - this.font.stringWidth(this.getDisplayText())) / 2 - this.offsetX + this.padX;
                graphics.setFont(this.font);
                graphics.setColor(this.getTextColor());
                graphics.drawString(this.getDisplayText(), textX, y + this.offsetY, 68);
            } else {
                this.drawText(graphics, x, y, 0, this.getDisplayText(), this.font, this.getTextColor());
            }
        } else {
            this.drawText(graphics, x, y, 0, this.getDisplayText(), this.font, this.getTextColor());
        }

        this.paintFocus(graphics, x, y, !this.isLink);
    }

    private int getTextColor() {
        if(this.isLink) {
            return this.color;
        } else {
            // A selected button draws white text on its highlighted frame; otherwise the text
            // colour is 0.
            return this.isSelected()?Palette.WHITE:0;
        }
    }

    /** Splits a link that does not fit; the rest goes into a new linked part. */
    public final ScreenItem createOverflow(int availableWidth, StyleStack ctx, boolean allowBreak) {
        if(!this.isLink) {
            return super.createOverflow(availableWidth, ctx, allowBreak);
        } else {
            String[] parts;
            // A null result means no split point was found, so no overflow part is created and
            // this part stays unchanged.
            if((parts = ScreenItem.splitLine(this.text, availableWidth, this.padX, ctx, allowBreak)) == null) {
                return null;
            } else {
                // This part keeps the first piece with a fresh width, and the rest becomes a new
                // part chained through linkedPart.
                this.text = parts[0];
                this.setWidth(ctx.stringWidth(this.text) + (this.padX << 1));
                this.linkedPart = new ButtonPart(this, parts[1], ctx);
                return this.linkedPart;
            }
        }
    }

    public final void onLayout(int maxWidth, int lineY, int baseline) {
        this.offsetX = this.padX;
        this.offsetY = baseline;
        if(maxWidth < this.getWidth()) {
            this.setWidth(maxWidth);
        }

    }

    private String getDisplayText() {
        // Buttons pad the text with one space on each side; links show it unchanged.
        return this.isLink?this.text:" " + this.text + " ";
    }

    /** Selects or deselects this part and every part split off from it. */
    public final void setSelected(boolean selected) {
        ButtonPart part = this;

        while(true) {
            if(selected) {
                AutomationFactory.getAutomation();
                new StringBuffer().append("focused ").append(part.text).toString();
            }

            // Calls UiNode's setSelected through the private helper, which avoids re-entering this
            // override and walking the chain again for every part.
            part.setSelectedSelf(selected);
            if(part.linkedPart == null) {
                return;
            }

            part = part.linkedPart;
        }
    }

    /**
     * Only forwards to UiNode.dispatch.
     */
    public final void dispatch(ISObject target) {
        super.dispatch(target);
    }

    private void setSelectedSelf(boolean selected) {
        super.setSelected(selected);
    }

    private int padX = 4;
    private int padY = 2;
    public String text = "";
    private int color;
    private int alignMode = 1;
    private Font font;
    public boolean isLink = false;
    private ButtonPart linkedPart = null;
}
