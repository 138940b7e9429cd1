/*
 * Draws a path layer by walking the painters a cursor offers, loading each one's points into a
 * shared array, projecting them to screen coordinates and stroking them. Style and colour come
 * from the fields unless segmentCache holds a per-painter pair. setText creates that cache, so
 * setSegment works only after it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PathOverlay extends MapLayer {
    public int style = 1;
    public int color = 0;

    /**
     * Stays null until setText first runs, so render uses the style and color fields for every
     * painter; once created, its default slot value is {style, color}.
     */
    private SlotTable segmentCache = null;

    public PathOverlay(GeoDatabase db, String name, String dataset, LookupTable lookup, int style, int color) {
        super(db, name, dataset, lookup);
        this.style = style;
        this.color = color;
    }

    public PathOverlay(String name, LookupTable lookup) {
        super(name, lookup);
    }

    public final void setText(String text) {
        if (segmentCache == null) {
            segmentCache = new SlotTable(new int[]{style, color});
        }
        segmentCache.bindSlot(data.lookup(name2), text);
    }

    /**
     * Writes an {x, y} pair into the given slot. segmentCache must already exist, so setText has
     * to be called first.
     */
    public final void setSegment(int index, int x, int y) {
        int[] value = new int[]{x, y};
        segmentCache.setSlot(index, value);
    }

    public final void render(Graphics canvas, AbstractCursor cursor) {
        if (cursor == null) return;

        synchronized (LOCK) {
            int currentStyle = style;
            // When forward and sticky are both set, the dotted style is forced and the per-painter
            // style below is skipped, though the slot's colour is still used.
            if (this.isForward() && this.isSticky()) {
                currentStyle = Graphics.DOTTED;
            }

            int currentColor = color;
            PointArray points = new PointArray();
            int[] pos = new int[2];

            try {
                ThickPolyline line = new ThickPolyline();
                line.graphics = canvas;

                AbstractPainter next = cursor.getCurrent();
                while (cursor.accepts(next)) {
                    if (segmentCache != null) {
                        int[] values = (int[])segmentCache.getSlot(next);
                        if (!this.isForward() || !this.isSticky()) {
                            currentStyle = values[0];
                        }

                        currentColor = values[1];
                    }

                    // One PointArray is handed to every painter, and its points are then
                    // overwritten in place with projected coordinates.
                    next.setStyle(points);

                    for (int pointIdx = 0; pointIdx < points.getCount(); ++pointIdx) {
                        this.project(points.getX(pointIdx), points.getY(pointIdx), pos);
                        points.setX(pointIdx, pos[0]);
                        points.setY(pointIdx, pos[1]);
                    }

                    // Dotted joins consecutive points with one-pixel lines, so fewer than two
                    // points draws nothing. Any other style value becomes the thickness of the
                    // polyline.
                    if (currentStyle == Graphics.DOTTED) {
                        canvas.setColor(currentColor);

                        for (int segIdx = 1; segIdx < points.getCount(); ++segIdx) {
                            canvas.drawLine(points.getX(segIdx - 1), points.getY(segIdx - 1), points.getX(segIdx), points.getY(segIdx));
                        }
                    } else {
                        line.color = currentColor;
                        line.thickness = currentStyle;
                        line.drawPolyline(points.getData(), 0, points.getCount());
                    }
                }
            } catch (ServiceException ex) {
                // A ServiceException ends the whole pass, so painters after the failing one are
                // not drawn.
                ex.printStackTrace();
            }

        }
    }
}
