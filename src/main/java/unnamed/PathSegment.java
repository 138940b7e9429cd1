package unnamed;

/**
 * Label placement along a path, joined with neighbouring segments that share the same key.
 */
public final class PathSegment extends SceneItem {
    /**
     * x and width hold the start point's x and y, y and height the end point's x and y; the
     * inherited names are used that way throughout.
     */
    private PointArray path;
    /**
     * Marks segments already walked by resolveJunction; propagateLocked clears it.
     */
    private boolean traversed = false;
    private int segmentLengthSquared;
    private int maxDeviation;
    // Neighbouring segments joined at each end
    private PathSegment prevSegment;
    private PathSegment nextSegment;
    // Label centre and angle in tenths of a degree, set when the label is placed
    private int labelX;
    private int labelY;
    private short angle;

    /**
     * Arguments go into inherited fields under other names: length becomes startRow, width endRow,
     * colour the label and angle the depth.
     */
    public PathSegment(PointArray path, short length, short width, String colour, short angle,
                       Anchor placement) {
        this.path = path;
        this.startRow = length;
        this.endRow = width;
        this.label = colour;
        this.depth = angle;
        this.style = placement;
    }

    /**
     * Needs at least two path points. The window grows from the longest edge until its chord
     * reaches 90% of startRow: startRow 100 needs 90, squared 8100.
     */
    public final void draw(LabelLayout layout) {
        int desiredLength = this.startRow * 9 / 10;
        int desiredLengthSquared = desiredLength * desiredLength;

        // Step 1: find maximum length section directly between nodes
        int[] vals = new int[2];
        int maxValSquared = 0;
        int maxValIndex = 0;
        for (int i = 1; i < path.getCount(); i++) {
            int val = pointDistanceSquared(path, i - 1, i);
            if (val > maxValSquared) {
                maxValIndex = i - 1;
                maxValSquared = val;
            }
        }

        int start = maxValIndex;
        int end = maxValIndex + 1;
        int length = pointDistanceSquared(path, start, end);
        // Extends the end, then the start, stopping once long enough or the whole path is covered;
        // length is the straight chord, not the distance along the path.
        while (length < desiredLengthSquared && (end < path.getCount() - 1 || start > 0)) {
            if (end < path.getCount() - 1) {
                end++;
                length = pointDistanceSquared(path, start, end);
            }
            if (length >= desiredLengthSquared || start == 0) {
                break;
            }
            start--;
            length = pointDistanceSquared(path, start, end);
        }
        vals[0] = start;
        vals[1] = end;

        start = vals[0];
        end = vals[1];
        x = path.getX(vals[0]);
        width = path.getY(vals[0]);
        y = path.getX(vals[1]);
        height = path.getY(vals[1]);
        // For fixed placement the endpoints swap so the start is never right of the end.
        if (style.isFixed() && y < x) {
            int old = y;
            y = x;
            x = old;

            old = height;
            height = width;
            width = old;
        }

        // Calculate maximum deviation from straight line
        maxDeviation = 0;
        // Squared perpendicular distance from the chord, (n·p)² / |n|²: chord (0,0) to (10,0) and
        // point (5,3) give 900 / 100 = 9. A zero-length chord falls back to distance from the
        // start.
        for (int i = start + 1; i < end; i++) {
            int px = path.getX(i);
            int py = path.getY(i);
            int x0 = path.getX(start);
            int y0 = path.getY(start);
            int x1 = path.getX(end);
            int y1 = path.getY(end);
            int dx = -(y1 - y0);
            int dy = x1 - x0;
            int dist = dx * dx + dy * dy;
            px -= x0;
            py -= y0;
            if (dist == 0) {
                dist = px * px + py * py;
            } else {
                int nume = dx * px + dy * py;
                dist = nume * nume / dist;
            }
            if (dist > maxDeviation) {
                maxDeviation = dist;
            }
        }
        // Measured from the path's first to last point, not over the chosen window.
        int dx = path.getX(path.getCount() - 1) - path.getX(0);
        int dy = path.getY(path.getCount() - 1) - path.getY(0);
        segmentLengthSquared = dx * dx + dy * dy;
        // Length 50 against startRow 100 scores 25. Outside the view the score drops to -5 *
        // maxDeviation.
        int fixRatio = this.startRow > 0
                ? 100 * segmentLengthSquared / (this.startRow * this.startRow) : 0;
        depth2 = fixRatio - 5 * maxDeviation;
        if (layout.viewOptimization && (layout.isOutside(x, width) || layout.isOutside(y, height))) {
            depth2 -= fixRatio;
        }
    }

    public final boolean handleEvent(int fixedIndex, LabelLayout layout, int eventType) {
        if (eventType == -1) {
            return false;
        }
        int desiredLengthSquared = startRow * startRow;
        // Paths whose endpoints are at most 2 units apart never get a label.
        if (segmentLengthSquared <= 4) {
            // Degenerate case
            return false;
        }
        boolean ok;
        // Otherwise the label tries to extend through joined neighbours; the endpoints change only
        // on success.
        if (segmentLengthSquared >= desiredLengthSquared && maxDeviation < endRow) {
            // The direct path is OK
            ok = true;
        } else {
            int[] a = new int[] { x, width };
            int[] b = new int[] { y, height };
            ok = resolveJunction(layout, this, true, a, this, false, b);
            if (ok) {
                x = a[0];
                width = a[1];
                y = b[0];
                height = b[1];
            }
        }
        if (!ok) {
            return false;
        }
        // Truncate the segment to fit the desired length
        int dx = y - x;
        int dy = height - width;
        int len = (int) Math.sqrt((dx * dx) + (dy * dy));
        if (len == 0) {
            len = 1;
        }
        // Each end moves inward by half the excess: len 120 with startRow 100 gives 8%, 9 units
        // per end, leaving 102. A shorter segment gets a negative value and is stretched.
        int percentageChange = 100 * (len - startRow) / 2 / len;
        x += (dx * percentageChange) / 100;
        width += (dy * percentageChange) / 100;
        y -= (dx * percentageChange) / 100;
        height -= (dy * percentageChange) / 100;
        if (style.isFixed() && y < x) {
            int old = y;
            y = x;
            x = old;

            old = height;
            height = width;
            width = old;
        }
        // The angle below converts radians with 572.96 = 1800 / π, so π / 2 becomes 900.
        labelX = (x + y) / 2;
        labelY = (width + height) / 2;
        // Angle in tenths of a degree
        angle = (short) (MapElement.atan2Approx(width - height, y - x) * 572.9577951308232);
        // Reject segments that reach outside the view
        if (layout.strictlyInside) {
            int top = Math.min(width, height);
            int bottom = Math.max(width, height);
            int left = Math.min(x, y);
            int right = Math.max(x, y);
            if (layout.isOutsideRect(left - (endRow / 2), top - (endRow / 2), right + (endRow / 2),
                                     bottom + (endRow / 2))) {
                // A rejected segment is marked (enabled) so resolveJunction will not use it as a neighbour.
                propagateLocked(false);
                enabled = true;
                return false;
            }
        }
        // layout.tryMode must be at least 2, or this divides by zero.
        int searchRadius = endRow / (layout.tryMode / 2);
        {
            // Increase the divisor until the segment's spread fits within the search radius
            int v;
            {
                int x0 = x;
                int y0 = width;
                int x1 = y;
                int y1 = height;
                int dx2 = x1 - x0;
                int dy2 = y1 - y0;
                int r2 = searchRadius * searchRadius;
                // Smallest divisor where the reduced term fits the radius: dx2 = dy2 = 20 with
                // radius 5 stops at v = 3, since 36 * 36 / 72 = 18 ≤ 25.
                v = 1;
                while ((dy2 / v) * (dy2 / v) * (dx2 / v) * (dx2 / v)
                        / ((dx2 / v) * (dx2 / v) + (dy2 / v) * (dy2 / v)) > r2) {
                    v++;
                }
            }
            visibility = (byte) v;
        }

        // On success the joined chain is marked (enabled) so neighbours it used are not labelled
        // again, while this segment stays unmarked; on overlap the chain is released. Both paths
        // clear traversed.
        if (!layout.overlapsAny(this)) {
            propagateLocked(true);
            enabled = false;

            layout.hideDuplicates(fixedIndex, label);
            layout.placeLabel(this);
            return true;
        }
        propagateLocked(false);
        return false;
    }

    /**
     * Follows prev links recursively and next links in a loop, only through segments still marked
     * traversed; clearing the mark first prevents cycling back.
     */
    private void propagateLocked(boolean flag) {
        PathSegment x = this;
        while (true) {
            x.traversed = false;
            x.enabled = flag;
            if (x.prevSegment != null && x.prevSegment.traversed) {
                x.prevSegment.propagateLocked(flag);
            }
            if (x.nextSegment != null && x.nextSegment.traversed) {
                x = x.nextSegment;
                continue;
            }
            break;
        }
    }

    /**
     * Moves the x end outward along a same-key neighbour until the span to the y end reaches
     * startRow; when x cannot extend, the roles pass to y. A true end flag means the path's first
     * point and prevSegment, false the last point and nextSegment. The position arrays are updated
     * in place.
     */
    private boolean resolveJunction(LabelLayout layout, PathSegment x, boolean xFixedEndOfSegment,
                                    int[] xFixedEndOfSegmentPosition, PathSegment y,
                                    boolean yFixedEndOfSegment, int[] yFixedEndOfSegmentPosition) {
        PathSegment x2;
        search: {
            int x0, y0;
            if (xFixedEndOfSegment) {
                if (x.prevSegment != null) {
                    x2 = x.prevSegment;
                    if (x2.enabled || x2.traversed) {
                        x2 = null;
                    }
                    break search;
                }
                x0 = x.path.getX(0);
                y0 = x.path.getY(0);
            } else {
                if (x.nextSegment != null) {
                    x2 = x.nextSegment;
                    if (x2.enabled || x2.traversed) {
                        x2 = null;
                    }
                    break search;
                }
                x0 = x.path.getX(x.path.getCount() - 1);
                y0 = x.path.getY(x.path.getCount() - 1);
            }
            // Find a free segment with the same key that starts or ends at this end point
            x2 = null;
            for (int i = 0; i < layout.labelCount; i++) {
                Object o = layout.visibleLabels.elements[i];
                if (!(o instanceof PathSegment)) {
                    continue;
                }
                PathSegment candidateSegment = (PathSegment) layout.visibleLabels.elements[i];
                if (candidateSegment == this) {
                    continue;
                }
                if (!candidateSegment.traversed && !candidateSegment.selected
                        && !candidateSegment.enabled && candidateSegment.label.equals(this.label)
                        && (((candidateSegment.path.getX(0) == x0
                                    && candidateSegment.path.getY(0) == y0)
                                || (candidateSegment.path.getX(
                                    candidateSegment.path.getCount() - 1) == x0
                                    && candidateSegment.path.getY(
                                        candidateSegment.path.getCount() - 1) == y0)))) {
                    x2 = candidateSegment;
                    break;
                }
            }
            // Links are made both ways so later calls reuse them without searching.
            if (x2 != null) {
                if (xFixedEndOfSegment) {
                    x.prevSegment = x2;
                } else {
                    x.nextSegment = x2;
                }
                if (x2.path.getX(0) == x0 && x2.path.getY(0) == y0) {
                    x2.prevSegment = x;
                } else {
                    x2.nextSegment = x;
                }
            }
        }
        if (x2 == null || x2.enabled || x2.traversed) {
            x2 = null;
        }
        if (x2 == null) {
            boolean allowed;
            if (y == null) {
                allowed = false;
            } else {
                allowed = resolveJunction(layout, y, yFixedEndOfSegment, yFixedEndOfSegmentPosition,
                                          null, true, xFixedEndOfSegmentPosition);
            }
            // Otherwise pull this end back by a quarter if the segment is long enough
            if (!allowed && squaredDistance(xFixedEndOfSegmentPosition, yFixedEndOfSegmentPosition)
                    >= (startRow * startRow << 1) / 16) {
                // The threshold is startRow² / 8, about 35 apart for startRow 100. This end then
                // moves a quarter of the span further from the other: 0 and 100 become -25 and
                // 100.
                int dx = yFixedEndOfSegmentPosition[0] - xFixedEndOfSegmentPosition[0];
                int dy = yFixedEndOfSegmentPosition[1] - xFixedEndOfSegmentPosition[1];
                xFixedEndOfSegmentPosition[0] -= dx / 4;
                xFixedEndOfSegmentPosition[1] -= dy / 4;
                allowed = true;
            }
            return allowed;
        }
        PathSegment exitSegment = x2;
        // A neighbour whose start touches x is walked forward from its second point, otherwise
        // backward from its second-to-last.
        boolean joined = x2.prevSegment == x;
        int len2 = x2.path.getCount();
        int SPACING_SQUARED = endRow * endRow;
        // Each vertex must stay within half the spacing (endRow) of this segment's chord; the walk stops at
        // the first that strays and succeeds once the span reaches startRow.
        int STEP = SPACING_SQUARED / 4;
        if (joined) {
            for (int i = 1; i < len2; i++) {
                int x2x = x2.path.getX(i);
                int y2y = x2.path.getY(i);

                // Distance to the original segment
                int dist = DatasetRegistry.segmentDistanceSquared(x2x, y2y, this.x, width, this.y,
                                                                  height);
                if (dist > STEP) {
                    exitSegment = null;
                    break;
                }

                xFixedEndOfSegmentPosition[0] = x2.path.getX(i);
                xFixedEndOfSegmentPosition[1] = x2.path.getY(i);
                if (squaredDistance(xFixedEndOfSegmentPosition, yFixedEndOfSegmentPosition)
                        >= startRow * startRow) {
                    return true;
                }
            }
        } else {
            for (int i = len2 - 2; i >= 0; i--) {
                int x2x = x2.path.getX(i);
                int y2y = x2.path.getY(i);
                // Distance to the original segment
                int dist = DatasetRegistry.segmentDistanceSquared(x2x, y2y, this.x, width, this.y,
                                                                  height);
                if (dist > STEP) {
                    exitSegment = null;
                    break;
                }
                xFixedEndOfSegmentPosition[0] = x2.path.getX(i);
                xFixedEndOfSegmentPosition[1] = x2.path.getY(i);
                if (squaredDistance(xFixedEndOfSegmentPosition, yFixedEndOfSegmentPosition)
                        >= startRow * startRow) {
                    return true;
                }
            }
        }
        // Having walked all of x2 without enough length, continue from its far end, or hand over
        // to the y side with x2's far end as its fallback.
        boolean allowed = exitSegment != null || y != null;
        x2.traversed = true;
        if (allowed) {
            if (y == null) {
                allowed = resolveJunction(layout, exitSegment, !joined, xFixedEndOfSegmentPosition,
                                          null, yFixedEndOfSegment, yFixedEndOfSegmentPosition);
            } else {
                allowed = resolveJunction(layout, y, yFixedEndOfSegment, yFixedEndOfSegmentPosition,
                                          exitSegment, !joined, xFixedEndOfSegmentPosition);
            }
        }
        return allowed;
    }

    /**
     * Int arithmetic: the sum of squares must stay below 2³¹.
     */
    private static int squaredDistance(int[] a, int[] b) {
        int dx = b[0] - a[0];
        int dy = b[1] - a[1];
        return dx * dx + dy * dy;
    }

    private static final int pointDistanceSquared(PointArray arr, int ind0, int ind1) {
        int x1 = arr.getX(ind1);
        int y1 = arr.getY(ind1);
        int x0 = arr.getX(ind0);
        int y0 = arr.getY(ind0);
        int dx = x0 - x1;
        int dy = y0 - y1;
        return dx * dx + dy * dy;
    }
}
