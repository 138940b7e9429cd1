/*
 * Draws thick polylines as filled triangles on a GraphicsPainter, and separately parses NMEA text
 * lines, passing a fix from a valid $GPRMC sentence to GpsProvider. Each line segment becomes a
 * quad of four corners, offset perpendicular to the segment by lineWidth. The previous segment's
 * end corners fill the joint, and triangular caps close the first and last segments. The stroke
 * colour is applied for the whole polyline, and the painter's previous colour is restored
 * afterwards.
 */
package unnamed;

/**
 * Renders a line by drawing it using filled triangles. Also parses NMEA sentences.
 */
public class TrackRenderer {
    protected GraphicsPainter graphics;
    protected int strokeColor = 0x000000;
    /**
     * xs/ys indices 0,1 are the current segment's start corners and 2,3 its end corners; the prev
     * arrays keep the previous end corners.
     */
    private int[] xs;
    private int[] ys;
    private int[] prevXs;
    private int[] prevYs;

    public TrackRenderer(GraphicsPainter graphics) {
        xs = new int[4];
        ys = new int[4];
        prevXs = new int[2];
        prevYs = new int[2];
        this.graphics = graphics;
    }

    public final void setStrokeColor(int color) {
        strokeColor = color;
    }

    /**
     * Draw a line of the specified width along the path described by the points in the given array,
     * stored as interleaved x and y coordinates.
     */
    public final void drawPolyline(int[] intlPoints, int numPoints, int lineWidth) {
        int dx = 0;
        int dy = 0;
        // Saved so the painter's colour is restored after drawing.
        int realStrokeColor = graphics.graphics.getColor();
        graphics.setColor(strokeColor);
        int clipWidth = graphics.graphics.getClipWidth();
        int clipHeight = graphics.graphics.getClipHeight();
        boolean oldVisible = false;
        for (int i = 1; i < numPoints; i++) {
            int v0 = 2 * i;
            int x0 = intlPoints[v0 - 2];
            int y0 = intlPoints[v0 - 1];
            int x1 = intlPoints[v0];
            int y1 = intlPoints[v0 + 1];
            int dx1 = x0 - x1;
            int dy1 = y0 - y1;
            // A vertical segment gets a purely horizontal offset. Otherwise the offset (dx, dy)
            // comes from (-dy1, dx1), divided by the segment length through FixedPoint and scaled
            // by lineWidth.
            if (dx1 == 0) {
                dx = lineWidth;
                dy = 0;
            } else {
                long ldx1 = FixedPoint.fromInt(dx1);
                long ldy1 = FixedPoint.fromInt(dy1);
                long l1 = ((long) dx1) * ((long) dx1) + ((long) dy1) * ((long) dy1);
                long lsqrt = FixedPoint.quickSqrt(l1);
                long dxl = FixedPoint.divide(ldy1, lsqrt) * lineWidth;
                long dyl = FixedPoint.divide(ldx1, lsqrt) * lineWidth;
                dx = -FixedPoint.toInt(dxl);
                dy = +FixedPoint.toInt(dyl);
            }
            {
                // Copied before the corners are overwritten. On the first segment they hold
                // earlier values, which is why i > 1 guards their use.
                prevXs[0] = xs[2];
                prevXs[1] = xs[3];
                prevYs[0] = ys[2];
                prevYs[1] = ys[3];
            }
            // Corners straddle each point by half the offset: x0 50 with dx 10 gives 45 and 55.
            xs[0] = x0 - dx / 2;
            xs[1] = xs[0] + dx;
            xs[2] = x1 - dx / 2;
            xs[3] = xs[2] + dx;
            ys[0] = y0 - dy / 2;
            ys[1] = ys[0] + dy;
            ys[2] = y1 - dy / 2;
            ys[3] = ys[2] + dy;
            // Corners are computed before this test, so a skipped segment still supplies the joint
            // corners for the next one.
            if (Math.max(x0, x1) < 0 || Math.min(x0, x1) > clipWidth
             || Math.max(y0, y1) < 0 || Math.min(y0, y1) > clipHeight) {
                oldVisible = false;
                continue;
            }
            oldVisible = true;
            drawTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
            drawTriangle(xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
            if (i > 1) {
                // The two joint triangles fill the gap between the previous end edge and this
                // start edge.
                drawTriangle(xs[0], ys[0], xs[1], ys[1], prevXs[0], prevYs[0]);
                drawTriangle(xs[1], ys[1], xs[0], ys[0], prevXs[1], prevYs[1]);
            } else {
                // Start cap apex lies half a width back along the segment's axis from the first
                // point.
                int totalDx = x0 + dy / 2;
                int totalDy = y0 - dx / 2;
                drawTriangle(xs[0], ys[0], xs[1], ys[1], totalDx, totalDy);
            }
        }
        // The end cap is drawn only if the last segment was drawn, with its apex beyond the final
        // point.
        if (oldVisible) {
            int totalDx = intlPoints[2 * (numPoints - 1)] - dy / 2;
            int totalDy = intlPoints[2 * (numPoints - 1) + 1] + dx / 2;
            drawTriangle(xs[2], ys[2], xs[3], ys[3], totalDx, totalDy);
        }
        graphics.setColor(realStrokeColor);
    }

    /**
     * Draw a filled triangle with the specified vertices and the current colour.
     */
    protected final void drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        graphics.graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    public TrackRenderer() {}

    /**
     * Parse the specified line as an NMEA sentence and update the corresponding fix.
     * @param line the complete line including '$GP' at the start.
     * @return {@code true} if this was a standard NMEA sentence.
     */
    public static boolean parseNmeaSentence(String line) {
        if (line.startsWith("$GPRMC")) {
            try {
                String[] parts = StringUtil.split(line, ',');
                // RMC fields: 2 is status, 3-4 latitude and hemisphere, 5-6 longitude and
                // hemisphere, 7 speed in knots and 8 bearing.
                String status = parts[2];
                String latCoord = parts[3];
                String latSign = parts[4];
                String lonCoord = parts[5];
                String lonSign = parts[6];
                String speedKnots = parts[7];
                String bearingDegrees = parts[8];
                double latitude = 0.0;
                double longitude = 0.0;
                // Stays -2 for an empty speed field and becomes -1 for an unparsable one.
                double speedKph = -2.0;
                // If either coordinate is empty, both stay 0.0. NumberFormatException from
                // parseCoordinate drops the sentence.
                if (lonCoord.length() > 0 && latCoord.length() > 0) {
                    longitude = parseCoordinate(lonCoord, true);
                    // Any hemisphere other than E or N, including empty, negates the value.
                    if (!lonSign.equals("E")) {
                        longitude = -longitude;
                    }
                    latitude = parseCoordinate(latCoord, false);
                    if (!latSign.equals("N")) {
                        latitude = -latitude;
                    }
                }
                int bearing = 0;
                if (bearingDegrees.length() > 0) {
                    try {
                        // Bearing is truncated to whole degrees; empty gives 0 and unparsable
                        // gives 180.
                        bearing = (int) Double.parseDouble(bearingDegrees);
                    } catch (Exception ex) {
                        bearing = 180;
                    }
                }
                if (speedKnots.length() > 0) {
                    try {
                        // Convert knots to kph
                        speedKph = (int) (Double.parseDouble(speedKnots) * 1.852);
                    } catch (Exception ex) {
                        speedKph = -1.0;
                    }
                }
                // Only status A produces a fix; other RMC sentences are consumed silently and
                // still return true.
                if (status.equals("A")) {
                    GpsFix fix = new GpsFix(longitude, latitude, bearing, (float) speedKph,
                                            System.currentTimeMillis());
                    GpsProvider.getInstance().onFix(fix);
                }
            } catch (IndexOutOfBoundsException e) {
                // Ignore misformatted stuff
            } catch (NumberFormatException e) {
                // Ignore misformatted stuff
            }
        } else if (line.startsWith("$GPGSA")) {
            // Recognised, not parsed
        } else if (line.startsWith("$GPGGA")) {
            // Recognised, not parsed
        } else if (line.startsWith("$GPGSV")) {
            // Recognised, not parsed
        } else if (line.startsWith("$GPVTG")) {
            // Recognised, not parsed
        } else {
            // Unknown lines of six or more characters return false. Shorter lines fall through to
            // the $GP search.
            try {
                // Throws for lines shorter than a sentence type
                line.substring(0, 6);
                return false;
            } catch (IndexOutOfBoundsException ex) {
                // Ignore misformatted stuff
            }
        }
        // True for every recognised prefix, since those lines start with $GP.
        return line.indexOf("$GP") >= 0;
    }

    /**
     * Latitude is ddmm.mmmm and longitude dddmm.mmmm: "4807.038" gives 48 + 7.038/60, about
     * 48.1173. Too-short strings throw an IndexOutOfBoundsException, which the caller catches.
     */
    private static double parseCoordinate(String coord, boolean isLongitude) {
        int degrees;
        double minutes;
        if (isLongitude) {
            degrees = Integer.parseInt(coord.substring(0, 3));
            minutes = Double.parseDouble(coord.substring(3));
        } else {
            degrees = Integer.parseInt(coord.substring(0, 2));
            minutes = Double.parseDouble(coord.substring(2));
        }
        return degrees + (minutes / 60);
    }
}
