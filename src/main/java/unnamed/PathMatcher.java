/*
 * Wraps a cursor and searches its entries for geometry within a tolerance of a fixed target
 * coordinate. moveTo pulls entries from the inner cursor into one reusable Projection, and the
 * inner key's flags choose the test: Manhattan distance for points, squared distance to the
 * nearest segment for lines, or containment for polygons, with holes for one kind. Each pass of
 * the outer loop stops at its first hit. In first-hit mode that hit is copied out at once; in
 * best-hit mode passes repeat until one finds nothing, keeping the smallest value seen.
 */
package unnamed;

/**
 * wrapper used to test coordinate along iterator's path
 */
public final class PathMatcher extends WrapperNode {

    /**
     * Private copy of the target, so later changes to the caller's array have no effect.
     */
    private final int[] targetOffsets;

    private final int threshold;

    /**
     * When true, the threshold is multiplied by two to the power of the inner cursor's index.
     */
    private final boolean relative;

    private final boolean findBest;

    /**
     * The byte argument is not used; relative scaling and best-hit matching stay off.
     */
    public PathMatcher(BaseCursor iterator, int[] targetOffsets, int threshold, byte ignore) {
        this(iterator, targetOffsets, threshold);
    }

    public PathMatcher(BaseCursor iterator, int[] targetOffsets, int threshold) {
        this(iterator, targetOffsets, threshold, false, false);
    }

    public PathMatcher(BaseCursor node, int[] targetOffsets, int t, boolean relative, boolean findBest) {
        super(node);

        this.targetOffsets = new int[targetOffsets.length];
        System.arraycopy(
            targetOffsets,
            0,
            this.targetOffsets,
            0,
            targetOffsets.length);

        this.threshold = t;
        this.relative = relative;
        this.findBest = findBest;
    }

    /**
     * With relative set, threshold 10 and inner index 3, the tolerance is 10 * 8 = 80, computed
     * once before any entry is read; the result says whether any entry matched.
     */
    public final boolean moveTo(Projection projection) throws DataFormatException {

        // get threshold for current zoom level
        int zoomedThreshold =
            relative ? this.threshold * (1 << this.inner.index()) : this.threshold;

        // loop through objects
        int bestHit = Integer.MAX_VALUE;
        // One projection is reused for every entry: the inner moveTo fills it and the transform
        // calls read it.
        Projection mp = this.inner.getEntry();

        // Each pass resumes the inner cursor where the last one stopped, so best-hit mode ends
        // only after a pass that finds nothing.
        zoomLoop:
        while (true) {

            // test coordinates matching this cursor's index
            int zoomHit = Integer.MAX_VALUE;
            // Flag values not listed fall to the default, which never hits.
            switch (this.inner.getKey().flags) {

                case 1:
                case 4:
                case 7: {

                    // manhattan distance to single points
                    int[] point = new int[this.inner.getStore().getTileDepth()];
                    // Hits when the summed absolute components, the first two offset by the
                    // target, reach at most one and a half times the tolerance: tolerance 10
                    // allows 15, and tolerance 5 allows 7 after integer division.
                    while (this.inner.moveTo(mp)) {
                        mp.transformInPlace(point);
                        point[0] -= this.targetOffsets[0];
                        point[1] -= this.targetOffsets[1];

                        int distance = 0;
                        for (int j = 0; j < point.length; j++) {
                            distance += Math.abs(point[j]);
                        }

                        if (distance <= zoomedThreshold * 3 / 2) {
                            zoomHit = distance;
                            break;
                        }
                    }

                    break;
                }

                case 2:
                case 5:
                case 8: {

                    // squared distance to the nearest line segment
                    int[] target = this.targetOffsets;
                    PointArray line = new PointArray();
                    while (this.inner.moveTo(mp)) {
                        mp.transformBuffer(line);

                        if (line.getCount() <= 0) {
                            continue;
                        }

                        int lineHit = Integer.MAX_VALUE;

                        // test bounding box first
                        int[] min = new int[target.length];
                        int[] max = new int[target.length];
                        // If the target is outside the line's bounding box widened by the
                        // tolerance, no segment can be close enough, so the segment loop is
                        // skipped.
                        line.computeBounds(min, max);

                        boolean inBounds = true;
                        for (int k = 0; k < target.length; k++) {
                            if (target[k] < min[k] - zoomedThreshold
                                || target[k] > max[k] + zoomedThreshold) {
                                inBounds = false;
                                break;
                            }
                        }

                        if (inBounds) {
                            int[] start = new int[target.length];
                            int[] end = new int[target.length];

                            // A line with one point has no segments and cannot hit.
                            for (int j = 1; j < line.getCount(); j++) {
                                line.getPoint(j - 1, start);
                                line.getPoint(j, end);

                                // skip segments whose box is out of reach
                                boolean nearSegment = true;
                                for (int k = 0; k < target.length; k++) {
                                    if (target[k] < Math.min(start[k], end[k]) - zoomedThreshold
                                        || target[k] > Math.max(start[k], end[k]) + zoomedThreshold) {
                                        nearSegment = false;
                                        break;
                                    }
                                }

                                if (!nearSegment) {
                                    continue;
                                }

                                int[] direction = DatasetRegistry.subtract(end, start);
                                int[] offset = DatasetRegistry.subtract(target, start);

                                // dot at most zero puts the nearest point at start, dot at least
                                // the squared length puts it at end, otherwise it lies between
                                // them.
                                int dot = 0;
                                for (int k = 0; k < offset.length; k++) {
                                    dot += offset[k] * direction[k];
                                }

                                int lengthSquared = DatasetRegistry.squaredLength(direction);
                                int distance;
                                if (dot <= 0) {
                                    distance = DatasetRegistry.squaredLength(DatasetRegistry.subtract(target, start));
                                } else if (dot >= lengthSquared) {
                                    distance = DatasetRegistry.squaredLength(DatasetRegistry.subtract(target, end));
                                } else {
                                    // scale down to avoid overflow
                                    while (Math.abs(dot) > 36863) {
                                        // Halving both keeps their ratio roughly intact: dot
                                        // 100000 with lengthSquared 200000 becomes 25000 and
                                        // 50000, still one half. lengthSquared stops halving at 2
                                        // or below, so it never reaches zero.
                                        dot /= 2;
                                        if (Math.abs(lengthSquared) > 2) {
                                            lengthSquared /= 2;
                                        }
                                    }
                                    // The nearest point is start plus direction scaled by dot over
                                    // lengthSquared; its squared distance to the target is the hit
                                    // value.
                                    distance =
                                        DatasetRegistry.squaredLength(
                                            DatasetRegistry.subtract(
                                                target,
                                                DatasetRegistry.add(
                                                    start,
                                                    DatasetRegistry.divide(
                                                        DatasetRegistry.scale(direction, dot),
                                                        lengthSquared))));
                                }

                                // Distances here are squared, so the tolerance is squared too:
                                // tolerance 8 accepts up to 64.
                                if (distance <= zoomedThreshold * zoomedThreshold) {
                                    lineHit = distance;
                                    break;
                                }
                            }
                        }

                        if (lineHit < Integer.MAX_VALUE) {
                            zoomHit = lineHit;
                            break;
                        }
                    }

                    break;
                }

                case 3:
                case 9: {

                    // point inside polygon
                    PointArray polygon = new PointArray();
                    while (this.inner.moveTo(mp)) {
                        mp.transformBuffer(polygon);

                        // A containing polygon scores 0, which no later hit can beat.
                        if (polygon.getCount() > 0
                            && polygon.containsPoint(this.targetOffsets)) {
                            zoomHit = 0;
                            break;
                        }
                    }

                    break;
                }

                case 6: {

                    PointArray pa = new PointArray();
                    IntList ia = new IntList();

                    while (this.inner.moveTo(mp)) {

                        // ia receives ring end indices into pa: for ia = [5, 9] the outer ring is
                        // points 0 to 4 and the hole is points 5 to 8.
                        mp.transformBufferIn(pa, ia);

                        if (ia.size <= 0) {
                            continue;
                        }

                        // get outer polyline
                        PointArray polyline = new PointArray();
                        pa.copyPointsTo(0, ia.data[0], polyline);

                        if (!polyline.containsPoint(this.targetOffsets)) {
                            continue;
                        }

                        // the point must not lie in any of the inner polylines
                        boolean inHole = false;
                        // A target inside any hole cancels the hit for this entry.
                        for (int j = 1; j < ia.size; j++) {
                            pa.copyPointsTo(
                                ia.data[j - 1],
                                ia.data[j] - ia.data[j - 1],
                                polyline);
                            if (polyline.containsPoint(this.targetOffsets)) {
                                inHole = true;
                                break;
                            }
                        }

                        // exit once we find a valid hit
                        if (!inHole) {
                            zoomHit = 0;
                            break;
                        }

                    }

                    break;
                }

                // other geometry types never match
                default:
                    zoomHit = Integer.MAX_VALUE;
            }


            // no more hits
            if (zoomHit == Integer.MAX_VALUE) {
                // A pass with no hit ends the search in both modes.
                break zoomLoop;
            }

            // we only care about hit, not distance
            if (!this.findBest) {
                projection.copyFrom(mp);
                return true;
            } else if (zoomHit < bestHit) {
                // update best hit
                bestHit = zoomHit;
                // Only a strictly smaller value replaces the stored entry, so ties keep the
                // earlier one.
                projection.copyFrom(mp);
            }

        } // end zoom-level loop

        // we only care about hit, not distance
        if (this.findBest && bestHit < Integer.MAX_VALUE) {
            return true;
        } else {
            return false;
        }

    }

}
