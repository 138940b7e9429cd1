/*
 * Draws a polyline as a filled band of triangles in the stroke colour. For each segment it works
 * out a sideways offset, builds the segment's four corners around the centre line, and projects
 * them to the screen. It then fills the segment with two triangles and fills the joint to the
 * previous segment with two more. The first and last points get small triangular caps. Fewer than
 * two points draw nothing.
 */
package unnamed;

public final class LineStrokeRenderer extends TrackRenderer {
    public LineStrokeRenderer(GraphicsPainter graphics) {
        super(graphics);
    }

    /** Fills each segment of the point array as a band of triangles, capped at both ends. */
    public final void drawCurve(PointArray pointArray, int width, int height, Projection2 projection) {
        int offsetX = 0;
        int offsetY = 0;
        int[] start = new int[2];
        int[] startEdge = new int[2];
        int[] end = new int[2];
        int[] endEdge = new int[2];
        int[] prevEnd = new int[2];
        int[] prevEndEdge = new int[2];
        this.graphics.setColor(this.strokeColor);
        if(pointArray.getCount() < 2) {
            return;
        }

        for(int i = 1; i < pointArray.getCount(); ++i) {
            int dy = pointArray.getY(i - 1) - pointArray.getY(i);
            int dx;
            if((dx = pointArray.getX(i - 1) - pointArray.getX(i)) != 0) {
                long fixedDx = FixedPoint.fromInt(dx);
                long fixedDy = FixedPoint.fromInt(dy);
                // The offset is the segment's perpendicular over its length, with width scaling x
                // and height scaling y. The shift by 3 divides by 8, so the band is about an
                // eighth of width or height thick.
                long length = FixedPoint.quickSqrt((long) dx * dx + (long) dy * dy);
                offsetX = -FixedPoint.toInt(FixedPoint.divide(fixedDy, length << 3) * width);
                offsetY = FixedPoint.toInt(FixedPoint.divide(fixedDx, length << 3) * height);
                // A near-axis segment can round one component to 0. It is forced to ±1 so the band
                // never collapses to a line.
                if(offsetX == 0) {
                    offsetX = -1;
                }

                if(offsetY == 0) {
                    offsetY = 1;
                }
            } else {
                // A vertical segment is offset only horizontally, e.g. a width of 16 gives -2 or 2,
                // depending on the direction.
                offsetX = dy < 0 ? width / 8 : -width / 8;
                offsetY = 0;
            }

            // The previous segment's end corners are saved before being overwritten; the joint
            // triangles below need them.
            prevEnd[0] = end[0];
            prevEnd[1] = end[1];
            prevEndEdge[0] = endEdge[0];
            prevEndEdge[1] = endEdge[1];
            // The corners sit half an offset on either side of the centre line. They are computed
            // in point coordinates and only then projected, so the thickness is in the point
            // array's units.
            start[0] = pointArray.getX(i - 1) - offsetX / 2;
            startEdge[0] = start[0] + offsetX;
            end[0] = pointArray.getX(i) - offsetX / 2;
            endEdge[0] = end[0] + offsetX;
            start[1] = pointArray.getY(i - 1) - offsetY / 2;
            startEdge[1] = start[1] + offsetY;
            end[1] = pointArray.getY(i) - offsetY / 2;
            endEdge[1] = end[1] + offsetY;
            projection.project(start, start);
            projection.project(startEdge, startEdge);
            projection.project(end, end);
            projection.project(endEdge, endEdge);
            this.drawTriangle(start[0], start[1], startEdge[0], startEdge[1], end[0], end[1]);
            this.drawTriangle(startEdge[0], startEdge[1], end[0], end[1], endEdge[0], endEdge[1]);
            // From the second segment on, two triangles fill any gap between the previous end edge
            // and this start edge at a bend.
            if(i > 1) {
                this.drawTriangle(start[0], start[1], startEdge[0], startEdge[1], prevEnd[0], prevEnd[1]);
                this.drawTriangle(startEdge[0], startEdge[1], start[0], start[1], prevEndEdge[0], prevEndEdge[1]);
            } else {
                // (offsetY, -offsetX) runs along the segment, away from the next point, so the
                // cap's tip lies a quarter offset beyond the first point.
                int[] cap = new int[2];
                cap[0] = pointArray.getX(i - 1) + offsetY / 4;
                cap[1] = pointArray.getY(i - 1) - offsetX / 4;
                projection.project(cap, cap);
                this.drawTriangle(start[0], start[1], startEdge[0], startEdge[1], cap[0], cap[1]);
            }
        }

        int[] cap = new int[2];
        // Uses the last segment's offsets, with the opposite sign to the start cap, so the tip
        // points past the last point.
        cap[0] = pointArray.getX(pointArray.getCount() - 1) - offsetY / 4;
        cap[1] = pointArray.getY(pointArray.getCount() - 1) + offsetX / 4;
        projection.project(cap, cap);
        this.drawTriangle(end[0], end[1], endEdge[0], endEdge[1], cap[0], cap[1]);
    }
}
