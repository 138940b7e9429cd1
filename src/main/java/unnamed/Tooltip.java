/*
 * Draws a panel across the widget's width showing word-wrapped text and subtext, with an optional
 * icon, a shadow strip and a triangular pointer to a point. showText and showWithPointer store the
 * content and re-wrap it into lines. paint projects the pointer point through the current screen's
 * root, then draws the shadow, background, pointer, icon, white outline and lines. As an EventSink
 * it takes a loaded image from DataLoader.imageEvent as the icon, re-wraps and lays out again, and
 * shows a message on load errors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tooltip extends Widget3 implements EventSink
{
    private final Image shadowImage;
    private String text;
    private String subText;
    private final Vector lines;
    private Image icon;
    private int pointerX;
    private int pointerY;
    private boolean arrowEnabled;
    private static final Font FONT;
    public static int MARGIN;
    private int lastY = 0;
    
    public Tooltip() {
        this.shadowImage = Platform.loadImage("/res/shadow.png");
        this.lines = new Vector();
        this.arrowEnabled = true;
    }
    
    /**
     * Greedy word wrap on spaces: a word joins the current line while indent + line width + width
     * of " word" stays below the widget width; otherwise the line is flushed and the word starts a
     * new one. A word wider than the panel is not broken. If the first word does not fit, an empty
     * line is emitted before it.
     */
    private void wrapText(final String s, final int n, final Vector vector) {
        final StringBuffer sb = new StringBuffer();
        final String[] split = KeyboardController.split(s, ' ', 0);
        for (int i = 0; i < split.length; ++i) {
            if (n + Tooltip.FONT.stringWidth(sb.toString()) + Tooltip.FONT.stringWidth(" " + split[i]) < this.width) {
                if (i > 0) {
                    sb.append(" ");
                }
                sb.append(split[i]);
            }
            else {
                vector.addElement(sb.toString());
                sb.setLength(0);
                sb.append(split[i]);
            }
        }
        vector.addElement(sb.toString());
    }
    
    private void layoutText(final String s, final String s2, final Image image) {
        // The indent is 2 + MARGIN, plus the icon width + 2 when there is an icon; with MARGIN 0
        // and a 24-pixel icon that is 28.
        final int n = 2 + Tooltip.MARGIN + ((image != null) ? (image.getWidth() + 2) : 0);
        this.lines.removeAllElements();
        if (s != null) {
            this.wrapText(s, n, this.lines);
        }
        if (s2 != null) {
            this.wrapText(s2, n, this.lines);
        }
    }
    
    public final void showText(final String s, final String s2) {
        // Zeroing the pointer coordinates keeps paint from drawing the filled triangle.
        this.arrowEnabled = false;
        this.pointerX = 0;
        this.pointerY = 0;
        this.text = s;
        this.subText = s2;
        this.icon = null;
        this.layoutText(s, s2, this.icon);
    }
    
    public final void showWithPointer(final String s, final String s2, final Image icon, final int pointerX, final int pointerY) {
        this.arrowEnabled = true;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
        this.icon = icon;
        this.text = s;
        this.subText = s2;
        this.layoutText(s, s2, this.icon);
    }
    
    public final void paint(final Graphics graphics) {
        final int n = 2 + Tooltip.MARGIN;
        final int n2 = n + ((this.icon != null) ? (this.icon.getWidth() + 2) : 0);
        // The panel height reserves at least two lines: a 16-pixel font with three lines gives
        // 16*3 + 4 = 52. The arrow's base starts at a third of the width and is 10 pixels wide.
        final int n3 = Tooltip.FONT.getHeight() * Math.max(this.lines.size(), 2) + 4;
        final int n4 = this.width / 3;
        final int[] array = new int[2];
        App.getInstance().getScreenState().state.getScreen().getRoot().projectPoint(this.pointerX, this.pointerY, array);
        // The projected y is shifted by the screen state's top offset.
        array[1] += ((Widget3)App.getInstance().getScreenState()).top;
        if (graphics.getClipY() > 0 && this.lastY < n3) {
            this.layout();
        }
        // The stored pointer y is compared with the panel height on the next paint.
        this.lastY = array[1];
        if (this.shadowImage != null) {
            // The division is done in integers, so ceil changes nothing, and the inclusive loop
            // adds a tile to cover the remainder. A width of 240 with a 50-pixel image draws 5
            // tiles.
            for (int i = 0; i <= Math.ceil(this.width / this.shadowImage.getWidth()); ++i) {
                graphics.drawImage(this.shadowImage, i * this.shadowImage.getWidth(), n3, 20);
            }
        }
        graphics.setColor(7500920);
        graphics.fillRect(0, 0, this.width, n3);
        // The filled triangle needs both pointer coordinates to be nonzero, while its white
        // outline depends on arrowEnabled.
        if (this.pointerX != 0 && this.pointerY != 0) {
            graphics.fillTriangle(n4, n3, array[0], array[1], n4 + 10, n3);
        }
        if (this.icon != null) {
            graphics.drawImage(this.icon, n, 2, 20);
        }
        graphics.setColor(16777215);
        if (this.arrowEnabled) {
            graphics.drawLine(0, n3, n4, n3);
            graphics.drawLine(n4, n3, array[0], array[1]);
            graphics.drawLine(n4 + 10, n3, array[0], array[1]);
            graphics.drawLine(n4 + 10, n3, this.width - 1, n3);
        }
        else {
            graphics.drawLine(0, n3, this.width - 1, n3);
        }
        graphics.setFont(Tooltip.FONT);
        for (int j = 0; j < this.lines.size(); ++j) {
            // Anchor 20 is Graphics.TOP | LEFT. Each line sits one font height below the last,
            // starting at y=2, to the right of the icon.
            graphics.drawString(this.lines.elementAt(j).toString(), n2, 2 + Tooltip.FONT.getHeight() * j, 20);
        }
    }
    
    /**
     * Only image-load events are handled, with the fourth argument taken as the icon. The text is
     * re-wrapped because the icon width changes the indent.
     */
    public final void event(final Object o, final Object obj, final Object o2, final Object o3) {
        if (o != DataLoader.imageEvent) {
            return;
        }
        this.icon = (Image)o3;
        this.layoutText(this.text, this.subText, this.icon);
        this.layout();
    }
    
    public final void error(final Object o, final Object o2, final Object o3, final String s) {
        App.getInstance().showMessage(2, 4, (String)null, 1);
    }
    
    static {
        FONT = Font.getDefaultFont();
        Tooltip.MARGIN = 0;
    }
}
