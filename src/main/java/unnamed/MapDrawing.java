package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a finished map buffer for a view that has moved on since it was rendered: the buffer's
 * centre goes to the view pixel (x, y), where the rendered centre lies now, and what the buffer
 * does not cover is filled with the background.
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
        g.graphics.drawImage(image, x - w / 2, y - h / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * As above, for a view whose geo height (viewHeight) differs from the buffer's (bufferHeight):
     * the buffer is scaled by bufferHeight / viewHeight about (x, y).
     */
    public static void drawBuffer(ImageBuffer buffer, GraphicsPainter g, int x, int y, int viewHeight, int bufferHeight, int background) {
        if (viewHeight == bufferHeight || viewHeight <= 0 || bufferHeight <= 0) {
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
            // nearest buffer row and column of each view pixel
            final int sy = h / 2 + (int)((long)(ty - y) * viewHeight / bufferHeight);
            if (sy < 0 || sy >= h) continue;
            if (sy != lastY) {
                image.getRGB(src, 0, w, 0, sy, w, 1);
                lastY = sy;
            }
            int first = -1;
            int last = -1;
            for (int tx = 0; tx < w; tx++) {
                final int sx = w / 2 + (int)((long)(tx - x) * viewHeight / bufferHeight);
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
