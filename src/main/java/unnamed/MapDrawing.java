package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a finished map buffer for a view that has moved on since it was rendered: the buffer pixel
 * (x, y) goes to the centre of the buffer's area, and what the buffer does not cover is filled
 * with the background.
 */
public final class MapDrawing {
    private MapDrawing() {
    }

    public static void drawBuffer(ImageBuffer buffer, GraphicsPainter g, int x, int y, int background) {
        final Image image = buffer.image;
        if (image == null) return;
        final int w = image.getWidth();
        final int h = image.getHeight();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.graphics.drawImage(image, w / 2 - x, h / 2 - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * As above, with the buffer scaled by fromHeight / toHeight (the geo heights of the rendered
     * and of the new view) about the centre.
     */
    public static void drawBuffer(ImageBuffer buffer, GraphicsPainter g, int x, int y, int fromHeight, int toHeight, int background) {
        if (fromHeight == toHeight || fromHeight <= 0 || toHeight <= 0) {
            drawBuffer(buffer, g, x, y, background);
            return;
        }
        final Image image = buffer.image;
        if (image == null) return;
        final int w = image.getWidth();
        final int h = image.getHeight();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        final int[] src = new int[w];
        final int[] row = new int[w];
        int lastY = -1;
        for (int ty = 0; ty < h; ty++) {
            // nearest source row and column of each target pixel
            final int sy = y + (int)((long)(ty - h / 2) * toHeight / fromHeight);
            if (sy < 0 || sy >= h) continue;
            if (sy != lastY) {
                image.getRGB(src, 0, w, 0, sy, w, 1);
                lastY = sy;
            }
            int first = -1;
            int last = -1;
            for (int tx = 0; tx < w; tx++) {
                final int sx = x + (int)((long)(tx - w / 2) * toHeight / fromHeight);
                if (sx < 0 || sx >= w) continue;
                if (first < 0) first = tx;
                last = tx;
                row[tx] = src[sx];
            }
            if (first >= 0) {
                g.graphics.drawRGB(row, first, w, first, ty, last - first + 1, 1, false);
            }
        }
    }
}
