/*
 * Draws a polyline of a set pixel thickness and colour by filling triangles on the graphics field,
 * which must be set before drawPolyline reads it. For each segment, a quadrilateral offset
 * perpendicular to the segment is filled as two triangles. Two more triangles join it to the
 * previous segment's far end, or a single cap triangle is drawn for the first segment. One end-cap
 * triangle finishes the last segment. The four-corner arrays are reused for every segment, and
 * prevX/prevY keep the previous quad's far corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ThickPolyline {

    int thickness;
    int color;

    Graphics graphics;
    private int[] xPoints;
    private int[] yPoints;
    private int[] prevX;
    private int[] prevY;

    public ThickPolyline() {
        this.thickness = 2;
        this.color = 0;
        this.graphics = null;
        this.xPoints = new int[4];
        this.yPoints = new int[4];
        this.prevX = new int[2];
        this.prevY = new int[2];
    }

    public ThickPolyline(int thickness, int color) {
        this.thickness = 2;
        this.color = 0;
        this.graphics = null;
        this.xPoints = new int[4];
        this.yPoints = new int[4];
        this.prevX = new int[2];
        this.prevY = new int[2];
        this.thickness = thickness;
        this.color = color;
    }

    /**
     * points holds x,y pairs interleaved for count points; segment i runs from point i-1 to point
     * i.
     */
    public final void drawPolyline(int[] points, int stride, int count) {
        int offsetY;
        int offsetX = offsetY = 0;
        graphics.setColor(color);

        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        boolean visible = false;

        for (int i = 1; i < count; i++) {
            int y1 = points[(i << 1) - 1];
            int x1 = points[(i << 1) - 2];
            int y2 = points[(i << 1) + 1];
            int x2 = points[i << 1];
            int dy = y1 - y2;
            int dx = x1 - x2;
            // A vertical segment takes a horizontal offset of the full thickness directly.
            if (dx != 0) {
                // Offset perpendicular to the segment, scaled to the line thickness
                long fixedDx = FixedMath.fromInt(dx);
                long fixedDy = FixedMath.fromInt(dy);
                long lineLen = FixedMath.quickSqrt(dx * (long) dx + dy * (long) dy);
                offsetX = -FixedMath.toInt(thickness * FixedMath.divide(fixedDy, lineLen));
                offsetY = FixedMath.toInt(thickness * FixedMath.divide(fixedDx, lineLen));
            } else {
                offsetX = thickness;
                offsetY = 0;
            }
            // Save the previous quad's far corners before they are overwritten; the joint
            // triangles below need them.
            prevX[0] = xPoints[2];
            prevX[1] = xPoints[3];
            prevY[0] = yPoints[2];
            prevY[1] = yPoints[3];
            // Each endpoint is moved back by half the offset so the quad is centred on the
            // segment, with corners 0 and 1 at the start and corners 2 and 3 at the end.
            xPoints[0] = x1 - (offsetX / 2);
            xPoints[1] = xPoints[0] + offsetX;
            xPoints[2] = x2 - (offsetX / 2);
            xPoints[3] = xPoints[2] + offsetX;
            yPoints[0] = y1 - (offsetY / 2);
            yPoints[1] = yPoints[0] + offsetY;
            yPoints[2] = y2 - (offsetY / 2);
            yPoints[3] = yPoints[2] + offsetY;
            // A segment is drawn only when its bounding box touches 0..clipW by 0..clipH. visible
            // reflects only the last segment checked, so the end cap is drawn only when the final
            // segment is drawn.
            if (Math.max(x1, x2) >= 0 && Math.min(x1, x2) <= clipW && Math.max(y1, y2) >= 0 && Math.min(y1, y2) <= clipH) {
                visible = true;
                fillSegment(xPoints[0], yPoints[0], xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
                fillSegment(xPoints[1], yPoints[1], xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
                // Later segments fill the gap to the previous quad's end corners. The first
                // segment instead gets one cap triangle whose apex is the start point moved by
                // (offsetY/2, -offsetX/2).
                if (i > 1) {
                    fillSegment(xPoints[0], yPoints[0], xPoints[1], yPoints[1], prevX[0], prevY[0]);
                    fillSegment(xPoints[1], yPoints[1], xPoints[0], yPoints[0], prevX[1], prevY[1]);
                } else {
                    x1 += offsetY / 2;
                    y1 -= offsetX / 2;
                    fillSegment(xPoints[0], yPoints[0], xPoints[1], yPoints[1], x1, y1);
                }
            } else {
                visible = false;
            }
        }

        if (visible) {
            // The end-cap apex is the last point moved by (-offsetY/2, offsetX/2), using the final
            // segment's offsets.
            int lastX = points[(count - 1) << 1] - (offsetY / 2);
            int lastY = points[((count - 1) << 1) + 1] + (offsetX / 2);
            fillSegment(xPoints[2], yPoints[2], xPoints[3], yPoints[3], lastX, lastY);
        }
    }

    private void fillSegment(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
