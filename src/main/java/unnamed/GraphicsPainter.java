package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing context of the map renderers and layers: a Graphics with the current font, a line width
 * (drawMode) for polylines, and rotated text through the font's GlyphCache.
 */
public final class GraphicsPainter {
    public final Graphics graphics;
    /** Line width used by drawPolyline; 1 or less draws thin lines. */
    public int drawMode = 1;

    private FontHolder style;
    private TrackRenderer stroke;

    public GraphicsPainter(Graphics g) {
        graphics = g;
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawImage(ImageBuffer buffer, int x, int y, int anchor) {
        final Image image = buffer.image;
        if (image != null) graphics.drawImage(image, x, y, anchor);
    }

    public final void setStyle(FontHolder holder) {
        style = holder;
        graphics.setFont(holder.font);
    }

    /**
     * Like Graphics.drawString, but also takes VCENTER: the text is then centred on y.
     */
    public final void drawText(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= graphics.getFont().getHeight() / 2;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws text centred on (x, y) along the direction (cos, sin), both scaled by 256, glyph by
     * glyph in the current colour.
     */
    public final void drawHaloText(String text, int x, int y, int cos, int sin) {
        final Font font = graphics.getFont();
        final boolean styled = style != null && style.font == font;
        GlyphCache cache = styled ? style.glyphs : null;
        if (cache == null) {
            cache = new GlyphCache(font);
            if (styled) style.glyphs = cache;
        }
        final int color = graphics.getColor() & 0xFFFFFF;
        final int half = font.stringWidth(text) / 2;
        // pen position in 1/256 pixels, starting at the left end of the text
        int penX = (x << 8) - half * cos;
        int penY = (y << 8) - half * sin;
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            final int w = font.charWidth(c);
            if (c != ' ') {
                drawGlyph(cache, c, w, (penX + w * cos / 2) >> 8, (penY + w * sin / 2) >> 8, cos, sin, color);
            }
            penX += w * cos;
            penY += w * sin;
        }
    }

    private void drawGlyph(GlyphCache cache, char c, int w, int cx, int cy, int cos, int sin, int color) {
        if (w > cache.charWidth) {
            cache.charWidth = w;
            cache.size = (int)Math.sqrt(w * w + cache.charHeight * cache.charHeight) + 1;
            cache.glyphPixels = new int[w * cache.charHeight];
            cache.bufferPixels = new int[cache.size * cache.size];
            cache.image = Image.createImage(cache.size, cache.size);
            cache.graphics = cache.image.getGraphics();
            cache.graphics.setFont(cache.font);
        }
        final int h = cache.charHeight;
        final int size = cache.size;
        final int[] glyph = cache.glyphPixels;
        final int[] buffer = cache.bufferPixels;
        // black glyph on white: any pixel other than white is ink
        cache.graphics.setColor(0xFFFFFF);
        cache.graphics.fillRect(0, 0, w, h);
        cache.graphics.setColor(0);
        cache.graphics.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
        cache.image.getRGB(glyph, 0, w, 0, 0, w, h);
        cache.usage++;

        // the glyph turns about its ink centre (w / 2, h - baseline)
        final int gx = w << 7;
        final int gy = (h - cache.baseline) << 8;
        final int mid = size / 2;
        for (int i = 0; i < buffer.length; i++) buffer[i] = 0;
        for (int by = 0; by < size; by++) {
            final int ry = by - mid;
            for (int bx = 0; bx < size; bx++) {
                final int rx = bx - mid;
                // inverse rotation of the buffer pixel into the glyph cell
                final int sx = (rx * cos + ry * sin + gx) >> 8;
                final int sy = (ry * cos - rx * sin + gy) >> 8;
                if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
                final int ink = 255 - (glyph[sy * w + sx] & 0xFF);
                if (ink > 0) GlyphCache.addAlpha(buffer, by * size + bx, ink << 8, color);
            }
        }
        graphics.drawRGB(buffer, 0, size, cx - mid, cy - mid, size, size, true);
    }

    /**
     * Draws the points (dimension 2) as connected lines drawMode pixels wide.
     */
    public final void drawPolyline(PointArray points) {
        final int count = points.getCount();
        if (count < 2) return;
        if (drawMode <= 1) {
            for (int i = 1; i < count; i++) {
                graphics.drawLine(points.getX(i - 1), points.getY(i - 1), points.getX(i), points.getY(i));
            }
            return;
        }
        int[] xy;
        if (points.getDimension() == 2) {
            xy = points.getData();
        } else {
            xy = new int[count * 2];
            for (int i = 0; i < count; i++) {
                xy[2 * i] = points.getX(i);
                xy[2 * i + 1] = points.getY(i);
            }
        }
        if (stroke == null) stroke = new TrackRenderer(this);
        stroke.setStrokeColor(graphics.getColor());
        stroke.drawPolyline(xy, count, drawMode);
    }
}
