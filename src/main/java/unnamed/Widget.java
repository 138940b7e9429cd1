/*
 * Base view holding a position, size, visibility and dirty flag, with horizontal and vertical
 * alignment copied from a text style at construction. `render`, `layout`, `handleAction` and
 * `findChild` are empty hooks for subclasses, and `drawText` offsets text by the widget's scroll.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
    private short posX = 0;
    private short posY = 0;
    private short width = 0;
    private short height = 0;
    /**
     * A new widget reports not visible until `setVisible(true)` is called.
     */
    private boolean visible = false;
    private boolean dirty = false;

    private byte alignH;
    private byte alignV;
    
    protected short scrollX;
    protected short scrollY;

    /**
     * Built with the private constructor, so every field, including alignment, keeps its default
     * zero or false.
     */
    public static final Widget EMPTY = new Widget();

    /**
     * Takes only alignment from the style; position and size stay zero.
     */
    protected Widget(TextStyle resources) {
        this.alignH = resources.getAlignX();
        this.alignV = resources.getAlignY();
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Sets y and size, but x stays at 0 until `setX` is called.
     */
    protected Widget(TextStyle resources, short y, short width, short height) {
        this.posY = y;
        this.width = width;
        this.height = height;
        this.dirty = false;

        this.alignH = resources.getAlignX();
        this.alignV = resources.getAlignY();
    }

    private Widget() {
    }

    public void render(Graphics g, EventSink eventSink, short screenWidth, short screenHeight) {
    }

    protected final void drawText(Graphics g, int x, int y, int clipX, String text, Font font, int color) {
        g.setFont(font);
        g.setColor(color);
        // Draws at `x` + `scrollX` + `clipX` and `y` + `scrollY`, anchored at the left baseline:
        // `x` 10, `scrollX` -5 and `clipX` 2 draw at 7.
        g.drawString(text, x + this.scrollX + clipX, y + this.scrollY, Graphics.LEFT | Graphics.BASELINE);
    }

    public void handleAction(byte type, MapLayerController listView) {
    }

    /**
     * Returns null by default, meaning no child is found.
     */
    public Widget findChild(int x, TextStyle resources, boolean vertical) {
        return null;
    }

    public final short getHeight() {
        return height;
    }

    public final void setHeight(short height) {
        this.height = height;
    }

    public final void setX(short x) {
        this.posX = x;
    }

    public final short getX() {
        return posX;
    }

    public final short getY() {
        return this.posY;
    }

    public final void setY(short param) {
        this.posY = param;
    }

    public final short getWidth() {
        return width;
    }

    public final void setWidth(short width) {
        this.width = width;
    }

    public void layout(short clipX, short clipY, short clipWidth) {
    }

    public void setVisible(boolean param) {
        this.visible = param;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isDirty() {
        return dirty;
    }

    protected final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final byte getAlignH() {
        return this.alignH;
    }

    public final byte getAlignV() {
        return this.alignV;
    }
}
