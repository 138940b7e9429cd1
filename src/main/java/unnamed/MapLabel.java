/*
 * A map item that draws an optional icon centred on a world anchor point, plus optional multi-line
 * text below it, projecting the anchor to screen coordinates on each draw. As a result listener it
 * takes its icon from an image-load result and fires an event afterwards, while error callbacks
 * are ignored. getBounds maps an icon-sized screen box back to world coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapLabel implements MapItem, ResultListener
{
    public MapLabel()
    {
        title = null;
        tag = null;
        icon = null;
        text = null;
        anchorX = anchorY = 0;
        hasHighlightColor = false;
        textColor = 0xFF000000;
        hasTextShadow = false;
        textShadowColor = 0xFFD0D0D0;
        font = new FontHolder();
    }

    public final void draw(final GraphicsPainter painter, final Projection2 projection)
    {
        // projected in place
        int[] xy = new int[2];
        xy[0] = anchorX;
        xy[1] = anchorY;

        // The same array serves as input and output, so xy holds screen coordinates after this
        // call.
        projection.project(xy, xy);

        int iconW = 0;
        int iconH = 0;
        if (this.icon != null)
        {
            iconH = this.icon.image.getHeight();
            iconW = this.icon.image.getWidth();
            // draw icon
            painter.drawImage(this.icon, xy[0], xy[1], Graphics.VCENTER | Graphics.HCENTER);
        }

        if (this.text != null && this.font != null)
        {
            // draw text
            painter.setStyle(this.font);
            painter.setColor(textColor);
            int new_line = 0;
            int old_line = 0;
            // Lines are drawn top-anchored, starting half the icon height below the anchor, or at
            // the anchor when there is no icon.
            int y = xy[1] + iconH / 2;
            // Splits the text at each '\n' and draws one line per font height. The remainder after
            // the last newline is drawn below the others, so a trailing newline produces an empty
            // final line.
            while ((new_line = this.text.indexOf('\n', old_line)) != -1)
            {
                drawText(painter, this.text.substring(old_line, new_line), xy[0], y);
                old_line = new_line + 1;
                y += this.font.font.getHeight();
            }
            drawText(painter, this.text.substring(old_line), xy[0], y);
        }
    }

    private void drawText(final GraphicsPainter painter, final String str, int x, int y)
    {
        painter.setColor(textColor);
        painter.drawText(str, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final void getBounds(final int[] topLeft, final int[] bottomRight, final Projection2 projection)
    {
        // An 8 by 8 box stands in when there is no icon, and the text is not included in the
        // bounds.
        int iconW = 8;
        int iconH = 8;
        if (icon != null)
        {
            iconW = icon.image.getWidth();
            iconH = icon.image.getHeight();
        }
        int[] centerScreen = new int[2];
        int[] centerWorld = {anchorX, anchorY};
        projection.project(centerWorld, centerScreen);
        // The screen corners sit half the icon size to either side of the projected anchor, with
        // topLeft taking the larger y. Both are unprojected into the arrays the caller supplies.
        int[] topLeftScreen = {centerScreen[0] - iconW / 2, centerScreen[1] + iconH / 2};
        int[] bottomRightScreen = {centerScreen[0] + iconW / 2, centerScreen[1] - iconH / 2};
        projection.unproject(topLeftScreen, topLeft);
        projection.unproject(bottomRightScreen, bottomRight);
    }

    public final void setPosition(int x, int y)
    {
        anchorX = x;
        anchorY = y;
    }

    // ResultListener methods:
    public final void event(final Object key, final Object parameter1, final Object parameter2, final Object result)
    {
        // Only image results are taken, matched by reference against DataLoader.IMAGE_EVENT, and
        // the icon is assigned before fireEvent is called.
        if (key == DataLoader.IMAGE_EVENT)
        {
            this.icon = (ImageBuffer) result;
            EventBus.fireEvent();
        }

    }

    public final void error(final Object key, final Object parameter1, final Object parameter2, final String error)
    {

    }

    public volatile String title;

    volatile String tag;

    public volatile ImageBuffer icon;

    // the text drawn with this label
    public volatile String text;

    // X position of the anchor
    public volatile int anchorX;

    // Y position of the anchor
    public volatile int anchorY;

    private volatile boolean hasHighlightColor;

    // text color
    private volatile int textColor;

    private volatile boolean hasTextShadow;

    private volatile int textShadowColor;

    public volatile FontHolder font;
}
