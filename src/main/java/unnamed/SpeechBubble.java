/*
 * Draws a bar across the top of the map screen holding a title and body as wrapped text, an
 * optional icon and, optionally, a triangular pointer down to a geographic target. The constructor
 * attaches the bubble to the host's map so it receives image-load events. paint sets the host
 * viewport, then draws the shaded bar, pointer, icon and text lines. getHeight and paint both
 * rewrap the text on each call, so changes to the text, icon or leftInset take effect at the next
 * paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble implements ResultListener {
    private static final Font font = Font.getDefaultFont();
    /**
     * Static, so setting it shifts the icon and text of every bubble.
     */
    public static int leftInset = 0;
    private String text = "";
    private Image icon;
    private double targetX;
    private double targetY;
    private boolean pointerShown = true;
    private final MapProvider host;
    private int width;
    private int bottom;
    private boolean visible;

    public SpeechBubble(MapProvider host) {
        this.host = host;
        this.host.getMap().attach(this);
    }

    /**
     * availableWidth is the text's starting x, added to each measure, so a word fits while startX
     * + line + " word" is under the canvas width minus 20. If even the first word does not fit, an
     * empty line is emitted before it.
     */
    private static void wrapLine(String text, int availableWidth, Vector lines) {
        StringBuffer line = new StringBuffer();
        String[] words = StringUtil.split(text, ' ');
        for (int i = 0; i < words.length; i++) {
            int lineWidth = availableWidth + font.stringWidth(line.toString()) + font.stringWidth(" " + words[i]);
            if (lineWidth < GuiCanvas.getCanvasInstance().getWidth() - 20) {
                if (i > 0) {
                    line.append(" ");
                }

                line.append(words[i]);
            } else {
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(words[i]);
            }
        }

        // The last line is always added, so an empty paragraph still yields one (empty) line.
        lines.addElement(line.toString());
    }

    public final void setText(String title, String body) {
        // Title and body are joined by a newline and trimmed, so an empty title leaves only the
        // body. The pointer is hidden and the target reset to 0,0.
        this.text = (StringUtil.clean(title) + "\n" + StringUtil.clean(body)).trim();
        this.pointerShown = false;
        this.targetX = 0.0D;
        this.targetY = 0.0D;
        if(!StringUtil.isEmpty(null)) {
            if(!((String) null).equals(null)) {
                this.icon = null;
                int size = Math.min(GuiCanvas.getCanvasInstance().getWidth() / 5, this.width / 5);
                ImageLoader.loadSized(null, this, size, size, 1, this);
                return;
            }
        } else {
            this.icon = null;
        }

    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    /** The pointer's tip stays above this y, the top of the bar below the map. */
    public final void setBottom(int bottom) {
        // Used in paint to clamp the pointer tip.
        this.bottom = bottom;
    }

    public final void setTextAndIcon(String title, String body, Image icon, double targetX, double targetY) {
        this.text = (StringUtil.clean(title) + "\n" + StringUtil.clean(body)).trim();
        // Unlike setText, this shows the pointer aimed at the given coordinates.
        this.pointerShown = true;
        this.targetX = targetX;
        this.targetY = targetY;
        this.icon = icon;
    }

    public final void paint(Graphics graphics, GeoMap map) {
        graphics.setFont(font);
        int height = this.getHeight();
        GuiCanvas.drawShadowRect(graphics, 0, 0, GuiCanvas.getCanvasInstance().getWidth(), height + 1, 2);
        // The host viewport is updated on every paint with the pointer flag and target.
        this.host.setViewport(this.pointerShown, this.targetX, this.targetY);
        // This local is the bubble's lower edge, where the pointer's base sits; the field of the
        // same name is the tip's lower limit.
        int bottom = this.getHeight();
        int iconX = 2 + leftInset;
        int textX = iconX + (this.icon != null ? this.icon.getWidth() + 4 : 0);
        // The pointer's base runs from a third of the canvas width for a 24th of it, e.g. 80 to 90
        // on a 240-wide canvas.
        int pointerLeft = GuiCanvas.getCanvasInstance().getWidth() / 3;
        int pointerWidth = GuiCanvas.getCanvasInstance().getWidth() / 24;
        int[] tip = new int[2];
        map.geoToPixel(this.targetX, this.targetY, tip);
        // The pointer tip is shifted down by the map's top edge.
        tip[1] = Math.min(tip[1] + this.host.getMap().y, this.bottom);
        graphics.setColor(Palette.STEEL);
        // The triangle is filled only when both coordinates are non-zero, while the outline below
        // depends on pointerShown.
        if(this.targetX != 0.0D && this.targetY != 0.0D) {
            graphics.fillTriangle(pointerLeft, bottom, tip[0], tip[1], pointerLeft + pointerWidth, bottom);
        }

        if(this.icon != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(this.icon, iconX, 4, 20);
        }

        graphics.setColor(Palette.PALE_BLUE);
        if(this.pointerShown) {
            graphics.drawLine(0, bottom, pointerLeft, bottom);
            graphics.drawLine(pointerLeft, bottom, tip[0], tip[1]);
            graphics.drawLine(pointerLeft + pointerWidth, bottom, tip[0], tip[1]);
            graphics.drawLine(pointerLeft + pointerWidth, bottom, GuiCanvas.getCanvasInstance().getWidth() - 1, bottom);
        } else {
            graphics.drawLine(0, bottom, GuiCanvas.getCanvasInstance().getWidth() - 1, bottom);
        }

        Font textFont = graphics.getFont();
        // Grey level 255 is white, used for the text.
        graphics.setGrayScale(255);
        Vector lines = this.wrapLines();

        for(int i = 0; i < lines.size(); ++i) {
            GuiCanvas.drawEmbossedString(graphics, lines.elementAt(i).toString(), textX, 4 + textFont.getHeight() * i, 20);
        }

    }

    public final void event(Object eventType, Object source, Object data, Object result) {
        // The icon is taken only from loads this bubble started, but any image load triggers a
        // repaint.
        if(eventType == DataLoader.IMAGE_EVENT) {
            if(source == this) {
                this.icon = ((ImageBuffer)result).image;
            }

            GuiCanvas.getInstance().requestRepaint();
        }
    }

    public final void error(Object eventType, Object source, Object data, String message) {
        GuiCanvas.getInstance().showQuestionDialog(2, 4, null, 1);
    }

    public final boolean isPointerShown() {
        return this.pointerShown;
    }

    public final int getHeight() {
        Font defaultFont = Font.getDefaultFont();
        Vector lines = this.wrapLines();
        // For example, with a font 16 high, 3 lines and an icon 40 high, the height is max(48, 40)
        // + 8 = 56. At least two lines of height are always reserved.
        return Math.max(defaultFont.getHeight() * Math.max(lines.size(), 2), this.icon != null?this.icon.getHeight():0) + 8;
    }

    private Vector wrapLines() {
        Vector lines = new Vector();
        int iconWidth = this.icon != null?this.icon.getWidth() + 2:0;
        int startX = 2 + leftInset + iconWidth;
        // Each newline-separated paragraph is wrapped on its own, so the title always starts a new
        // line apart from the body.
        String[] paragraphs = StringUtil.split(this.text, '\n');

        for(int i = 0; i < paragraphs.length; ++i) {
            wrapLine(paragraphs[i], startX, lines);
        }

        return lines;
    }

    public final void setVisible(boolean visible) {
        if(!visible) {
            // Hiding also clears the host viewport's pointer and target; showing leaves the
            // viewport for the next paint to set.
            this.host.setViewport(false, 0.0D, 0.0D);
        }

        this.visible = visible;
    }
}
