/*
 * Projects map coordinates to screen with a rotated, tilted perspective view, using integers with
 * rotation scaled by 4096 (12 bits). onConfigure derives cached factors from the inherited view
 * settings and must run before projecting. project runs a point through mapToPlane and then
 * perspectiveProject. projectImage does the same for a polyline, clipping it at a near limit
 * first. unproject inverts project, and projectBounds applies it to four screen corners to get a
 * map-space box.
 */
package unnamed;

public final class MapProjection extends Projection2 {

    private int unitX;
    /**
     * A power of two no larger than 4096, chosen by onConfigure.
     */
    private int zoomScale;
    private int zoomScaleY;
    private int unitY;
    /**
     * cosRot and sinRot hold the cosine and sine of the rotation times 4096.
     */
    private int cosRot;
    private int sinRot;
    private int originX3;
    private int originY3;
    private int horizon;
    /**
     * The defaults sinTilt 1 and cosTilt 0 make the perspective divisor a constant 1000, so the
     * scaling is uniform.
     */
    private float sinTilt;
    private float cosTilt;

    public MapProjection() {
        unitX = 1;
        zoomScale = 4096;
        zoomScaleY = 1;
        unitY = 1;
        cosRot = 4096;
        sinRot = 0;
        originX3 = 0;
        originY3 = 0;
        horizon = 0;
        sinTilt = 1.0f;
        cosTilt = 0.0f;
    }

    protected final void onConfigure() {
        unitX = (int)(scaleY / rangeX);
        unitY = (int)(scaleX / rangeY);
        // Zero results are clamped to 1, so later divisions by unitX and unitY never divide by
        // zero.
        if (unitX == 0) {
            unitX = 1;
        }
        if (unitY == 0) {
            unitY = 1;
        }
        originX3 = (int)(originX / rangeX);
        originY3 = (int)(originY / rangeY);
        // Converts degrees to radians.
        double v = tilt * 0.017453292519943295;
        sinTilt = (float)Math.sin(v);
        cosTilt = (float)Math.cos(v);
        zoomScale = 4096;
        // Halves until at most 10 × unitX; e.g. unitX 50 gives 4096→2048→1024→512→256.
        while (zoomScale > 10 * unitX) {
            zoomScale /= 2;
        }
        // The y scale follows the aspect ratio, e.g. 256 × 320 / 240 = 341.
        zoomScaleY = zoomScale * this.getHeight() / this.getWidth();
        // e.g. viewHeight 320 and tilt 45 give 160 + 90 = 250.
        horizon = (int)(viewHeight / 2 + (180.0 - tilt * 2.0));
        double rotDeg = -elevation * 0.017453292519943295;
        // Rotates by negative elevation; the >> 12 shifts later undo the 4096 scale.
        cosRot = (int)(Math.cos(rotDeg) * 4096.0);
        sinRot = (int)(Math.sin(rotDeg) * 4096.0);
    }

    // Scales and rotates map coordinates onto the ground plane (12-bit fixed point rotation).
    private void mapToPlane(final int[] array, final int[] array2) {
        // Adding half the divisor before dividing rounds to the nearest value for positive
        // numbers.
        int x = (array[0] - this.originX3) * this.zoomScale + unitX / 2;
        x /= unitX;
        int n = (array[1] - this.originY3) * this.zoomScaleY + unitY / 2;
        n /= unitY;
        array2[0] = (cosRot * x + sinRot * n >> 12);
        array2[1] = (-sinRot * x + cosRot * n >> 12);
    }

    // Applies the tilted perspective to a ground plane point, giving screen coordinates.
    private void perspectiveProject(final int[] array, final int[] array2) {
        int x = array[0];
        int n = (int)(array[1] * sinTilt);
        int u3;
        // The depth divisor is 1000 plus the foreshortened y; a non-positive depth is clamped to
        // 1, avoiding division by zero and a sign flip.
        if ((u3 = (int)(array[1] * cosTilt * viewWidth / zoomScale) + 1000) <= 0) {
            u3 = 1;
        }
        // e.g. viewWidth 240 and zoomScale 256 give 937, so at depth 1000 x is scaled by about
        // 0.94.
        final int x2 = 1000 * viewWidth / zoomScale;
        final int n2 = (x2 * x + u3 / 2) / u3;
        final int n3 = (x2 * n + u3 / 2) / u3;
        array2[0] = n2 + viewWidth / 2;
        array2[1] = horizon - n3;
    }

    public final void project(final int[] array, final int[] array2) {
        this.mapToPlane(array, array2);
        this.perspectiveProject(array2, array2);
    }

    // Projects a polyline, clipping the parts that lie behind the near limit and inserting intersection points.
    public final void projectImage(final PointArray pointArray) {
        // The near limit in plane y; e.g. zoomScaleY 341 gives -1070. Points with y below it are
        // clipped.
        final int n = -900 - zoomScaleY / 2;
        int n2 = 0;
        final int[] array = new int[2];
        int n3 = 0;
        int i = 0;
        // b marks that the previous point was clipped. n2 counts freed slots, so points are
        // compacted in place at i - n2. n3 and n4 keep the previous plane point.
        boolean b = true;
        int n4 = 0;
        while (i < pointArray.getCount()) {
            array[0] = pointArray.getX(i);
            array[1] = pointArray.getY(i);
            this.mapToPlane(array, array);
            final int n5 = array[0];
            final int n6 = array[1];
            boolean b2 = false;
            if (array[1] < n) {
                // On a visible-to-clipped step, the point is replaced by its crossing with the
                // limit and kept.
                if (!b) {
                    b = true;
                    interpolateToY(n3, n4, array, n);
                }
                else {
                    // A clipped point after a clipped point is dropped, freeing one slot.
                    ++n2;
                    b = true;
                    b2 = true;
                }
            }
            else {
                if (b && i > 0) {
                    // On a clipped-to-visible step the crossing needs a slot; with none free, the
                    // array grows by one and shifts right from i.
                    if (n2 == 0) {
                        final int size = pointArray.getCount();
                        pointArray.setCount(size + 1);
                        int j = size;
                        while (j > i) {
                            pointArray.setX(j, pointArray.getX(j - 1));
                            pointArray.setY(j, pointArray.getY(j - 1));
                            --j;
                        }
                        ++i;
                        ++n2;
                    }
                    final int[] array2 = { array[0], array[1] };
                    // The crossing lies between the previous and current points and is written
                    // just before the current point.
                    interpolateToY(n3, n4, array2, n);
                    pointArray.setX(i - n2, array2[0]);
                    pointArray.setY(i - n2, array2[1]);
                    --n2;
                }
                b = false;
            }
            if (!b2) {
                pointArray.setX(i - n2, array[0]);
                pointArray.setY(i - n2, array[1]);
            }
            // Saves the unclipped plane point for the next crossing.
            n3 = n5;
            n4 = n6;
            ++i;
        }
        if (n2 > 0) {
            pointArray.setCount(pointArray.getCount() - n2);
        }
        // The second pass applies perspective to the points that remain.
        for (int k = 0; k < pointArray.getCount(); ++k) {
            array[0] = pointArray.getX(k);
            array[1] = pointArray.getY(k);
            this.perspectiveProject(array, array);
            pointArray.setX(k, array[0]);
            pointArray.setY(k, array[1]);
        }
    }

    private static void interpolateToY(final double n, final double n2, final int[] array, final int n3) {
        // A segment with equal y has no single crossing, so the point is left unchanged, which
        // also avoids division by zero.
        if (array[1] == n2) {
            return;
        }
        // e.g. previous (0,-2000), current (100,0), limit -1000 gives x = 1000 × 100 / 2000 = 50.
        array[0] = (int)((n3 - n2) * (array[0] - n) / (array[1] - n2) + n);
        array[1] = n3;
    }

    public final void unproject(final int[] array, final int[] array2) {
        final int n = array[0] - viewWidth / 2;
        final int n2 = horizon - array[1];
        final double n3 = 1000 * viewWidth / zoomScale;
        // Solves the depth that maps to screen height n2; at the horizon the depth is 0.
        final double n4 = (n2 == 0) ? 0.0 : (1000.0 / (n3 / n2 - cosTilt / sinTilt * viewWidth / zoomScale));
        final int n5 = zoomScaleY * 5;
        double n6;
        int n7;
        // A depth beyond 5 × zoomScaleY, or a point beyond the vanishing line, is clamped to that
        // depth, and the matching screen height is recomputed.
        if (n4 > n5 || (n2 > 0 && n3 / n2 < cosTilt / sinTilt * viewWidth / zoomScale)) {
            n6 = n5;
            n7 = (int)(n3 / (1000.0 / n6 + cosTilt / sinTilt * viewWidth / zoomScale));
        }
        else {
            n6 = n4;
            n7 = n2;
        }
        double n8;
        if (n6 == 0.0) {
            n8 = n * zoomScale / viewWidth;
        }
        else {
            n8 = n6 / n7 * n;
        }
        final int n9 = (int)n8;
        // Dividing by sinTilt undoes the multiplication in perspectiveProject.
        final int n10 = (int)(n6 / sinTilt);
        // The inverse rotation (the transposed matrix), followed by undoing the zoom with
        // rounding.
        final int n11 = (cosRot * n9 - sinRot * n10 >> 12);
        final int n12 = (sinRot * n9 + cosRot * n10 >> 12);
        array2[0] = (n11 * unitX + zoomScale / 2) / zoomScale + originX3;
        array2[1] = (n12 * unitY + zoomScaleY / 2) / zoomScaleY + originY3;
    }

    public final void projectBounds(final int[] array) {
        final int[] array2 = new int[2];
        final int[] array3 = new int[2];
        this.unproject(new int[] { array[0], array[1] }, array2);
        this.unproject(new int[] { array[2], array[3] }, array3);
        // Perspective turns the screen rectangle into a trapezoid on the map, so all four corners
        // are unprojected and the box takes their min and max, in place as [minX, minY, maxX,
        // maxY].
        final int[] array4 = { Math.min(array2[0], array3[0]), Math.min(array2[1], array3[1]), Math.max(array2[0], array3[0]), Math.max(array2[1], array3[1]) };
        this.unproject(new int[] { array[0], array[3] }, array2);
        this.unproject(new int[] { array[2], array[1] }, array3);
        array[0] = Math.min(array4[0], Math.min(array2[0], array3[0]));
        array[1] = Math.min(array4[1], Math.min(array2[1], array3[1]));
        array[2] = Math.max(array4[2], Math.max(array2[0], array3[0]));
        array[3] = Math.max(array4[3], Math.max(array2[1], array3[1]));
    }
}
