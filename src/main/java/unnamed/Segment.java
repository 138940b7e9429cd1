package unnamed;

/**
 * A segment of track points. It can generate alternative sequences of points and can link to other segments already on
 * the map.
 */
public final class Segment extends SortedNode {

    /**
     * Set if this segment has already been found to span a number of other segments. This is important when linking
     * segments!
     */
    private boolean visited = false;

    /**
     * The length^2 of the track's end points, store only for rating.
     */
    private int lengthSq;

    /**
     * The maximum derivation of track points from the track's end points, store only for rating.
     */
    private int maxDeviation;

    /**
     * The underlying track points.
     */
    private PointArray track;

    /**
     * Link to possible previous segment.
     */
    private Segment prev;

    /**
     * Link to possible next segment.
     */
    private Segment next;

    /**
     * Creates a new segment.
     *
     * @param track   the underlying track points
     * @param x       the reference length of the segment's label line
     * @param y       the accepted deviation
     * @param name    the name of the segment's map cell
     * @param size    the segment size
     * @param palette the index table
     */
    public Segment(PointArray track, short x, short y, String name, short size, IndexTable palette) {
        // x is the reference length and y the accepted deviation; render and accept use both as
        // thresholds and as divisors, so x must not be zero.
        this.track = track;
        this.x = x;
        this.y = y;
        this.label = name;
        this.size = size;
        this.kind = palette;
    }

    /**
     * @see SortedNode#reset
     */
    public final void reset() {
        // clear trackpoints
        track = null;

        // clear model group
        label = null;

        // clear links
        prev = null;
        // Only references are dropped; visited, lengthSq and maxDeviation keep their values.
        next = null;
    }

    /**
     * @see SortedNode#render
     */
    public final void render(CollisionGroup context) {
        // find starting point for expanding the segment
        // ---------------------------------------------

        // the minimum length for taking the segment's end points as text point is 90%
        int length = x * 9 / 10;
        // Example: x = 100 gives length 90 and desiredDistSq 8100, compared against squared
        // distances so no square root is needed.
        int desiredDistSq = length * length;

        // get the index of widest spanning points, needed to find the segment's label's start point
        int currentOuterPointsDistSq;
        // currentOuterPointIndex2 holds the largest squared step length seen so far, not an index;
        // only currentOuterPointIndex1 is used after the loop.
        int currentOuterPointIndex1 = 0;
        int currentOuterPointIndex2 = 0;

        // Finds the longest single step between neighbouring points and keeps its start index; the
        // track is expected to have at least two points, since index 1 is read next.
        for (int i = 1; i < track.getCount(); i++) {
            // get span for point with index i to i-1
            currentOuterPointsDistSq = pointDistanceSq(track, i - 1, i);

            // if this distance is higher than a previous one, store the pair of points
            if (currentOuterPointsDistSq > currentOuterPointIndex2) {
                // store the points
                currentOuterPointIndex1 = i - 1;
                // Strict comparison keeps the first of several equally long steps.
                currentOuterPointIndex2 = currentOuterPointsDistSq;
            }
        }

        // starting points for finding the segment's label's start point
        int pointIndex1 = currentOuterPointIndex1;
        int pointIndex2 = currentOuterPointIndex1 + 1;
        // Starting from the longest step, the loop widens the span one point to the right, then
        // one to the left, until it reaches desiredDistSq or both track ends; every pass either
        // moves an index or breaks, so it terminates.
        int spanLengthSq = pointDistanceSq(track, pointIndex1, pointIndex2);

        // repeat as long as we want to
        while (true) {
            // if we already ended up with enough distance, stop here
            if (spanLengthSq >= desiredDistSq) break;

            // if we are already as wide as possible, stop here
            if (pointIndex2 >= track.getCount() - 1 && pointIndex1 <= 0) break;

            // add a point on the right side
            if (pointIndex2 < track.getCount() - 1) {
                // increase index right side
                pointIndex2++;

                // use the new span in all following processing
                spanLengthSq = pointDistanceSq(track, pointIndex1, pointIndex2);
            }

            // if we already ended up with enough distance, stop here
            if (spanLengthSq >= desiredDistSq) break;

            // also try to continue on the left hand side as far as possible
            if (pointIndex1 <= 0) break;

            // add a point on the left side
            pointIndex1--;

            // use the new span in all following processing
            spanLengthSq = pointDistanceSq(track, pointIndex1, pointIndex2);
        }

        // store start point for the text to be drawn at
        // ---------------------------------------------

        // start point
        priority = track.getX(pointIndex1);
        // From here on priority/depth hold the label line's start x/y and sortKey/weight its end
        // x/y.
        depth = track.getY(pointIndex1);

        // end point
        sortKey = track.getX(pointIndex2);
        weight = track.getY(pointIndex2);

        // store maximum derivation
        // ------------------------

        // init maximum derivation (we use squared length to be more efficient)
        maxDeviation = 0;

        // iterate through all points to see which has the highest derivation
        for (int main = pointIndex1 + 1; main < pointIndex2; main++) {
            // Only the inner points strictly between the two span ends are tested.
            int pX = this.track.getX(main);
            int pY = this.track.getY(main);

            int X0 = this.track.getX(pointIndex1);
            int X1 = this.track.getX(pointIndex2);

            int Y0 = this.track.getY(pointIndex1);
            int Y1 = this.track.getY(pointIndex2);

            // normal of the line between the end points
            int pXn = (Y0 - Y1);
            // (Y0 - Y1, X1 - X0) is perpendicular to the line from start to end.
            int pYn = (X1 - X0);

            // squared length of the normal
            int normalLen = (pXn * pXn + pYn * pYn);

            // get maximum
            int curentMaxDeviation;
            // Coincident span ends give a zero normal, so the squared distance to the start point
            // is used instead.
            if (normalLen == 0) {
                curentMaxDeviation = (pX - X0) * (pX - X0) + (pY - Y0) * (pY - Y0);
            } else {
                // Squared perpendicular distance as (dot with normal)^2 / |normal|^2, truncated by
                // integer division. Example: ends (0,0) and (10,0), point (5,3): normal (0,10),
                // dot 30, 900 / 100 = 9.
                curentMaxDeviation = ((pX - X0) * pXn + (pY - Y0) * pYn) * ((pX - X0) * pXn + (pY - Y0) * pYn) / normalLen;
            }

            // check this against the previous maximum
            if (curentMaxDeviation > maxDeviation) maxDeviation = curentMaxDeviation;
        }

        // store the segment length
        // ------------------------

        // squared distance between the first and the last track point
        lengthSq = (track.getX(track.getCount() - 1) - track.getX(0)) * (track.getX(track.getCount() - 1) - track.getX(0));
        // lengthSq spans the whole track's first and last points, not the label span. The rating
        // that follows is lengthSq * 100 / x^2 (a span equal to x gives 100), minus 5 per unit of
        // squared deviation, minus that ratio again for each label end outside the context.
        lengthSq += (track.getY(track.getCount() - 1) - track.getY(0)) * (track.getY(track.getCount() - 1) - track.getY(0));

        // the weight of this element consists of the ratio between segment span and cell size and the maximum
        // derivation
        index = (lengthSq * 100) / (x * x) - 5 * maxDeviation;

        // if this segment has points outside the drawn bounding box, decrement its weight
        if (context.isOutside(priority, depth)) index -= (lengthSq * 100) / (x * x);

        // the same may apply to the other label's end
        if (context.isOutside(sortKey, weight)) index -= (lengthSq * 100) / (x * x);
    }

    /**
     * @see SortedNode#accept
     */
    public final boolean accept(int rowNum, CollisionGroup context) {
        // mark as visible while the segment is checked
        visible = true;

        // only map elements that (1) are long enough and (2) have a reasonable ratio between maximum derivation and
        // segment span
        if (lengthSq > (x * x) / 25 && maxDeviation * (x * x) / lengthSq <= y) {
            // long and straight segments are taken directly, others are chained with neighboring segments
            boolean linkFound;
            // The outer test already needs a span above x/5 (lengthSq > x^2/25); a span of at
            // least x with deviation below y is taken without linking.
            if (lengthSq >= (x * x) && maxDeviation < y) {
                linkFound = true;
            } else {
                // link moves these arrays in place; the fields take the new end points only if
                // linking succeeds.
                int[] start = new int[]{priority, depth};
                int[] end = new int[]{sortKey, weight};
                // This segment is both the first source, searched from its start, and the
                // fallback, searched from its end, so both label ends can be extended.
                linkFound = link(context, this, true, start, this, false, end);

                // take over the end points found by linking
                if (linkFound) {
                    priority = start[0];
                    depth = start[1];
                    sortKey = end[0];
                    weight = end[1];
                }
            }

            // fit the label line to the reference length
            if (linkFound) {
                int distX = sortKey - priority, distY = weight - depth;
                // The squared sum is computed in long so it cannot overflow int before the square
                // root.
                int length = FixedMath.toInt(FixedMath.quickSqrt((long) distX * distX + (long) distY * distY));

                // to fit into the given size we have to displace the lowest point to the left and the highest one to the right
                int delta = 100 * (length - x) / 2;

                // change the weights
                delta = delta / length;

                // start point
                priority += (distX * delta) / 100;
                // delta is the share of the span, in percent, that each end moves inward: half the
                // excess over x. Example: length 150, x 100 gives 2500 / 150 = 16, so each end
                // moves 16% of distX and distY. A line shorter than x gives a negative delta and
                // the ends move outward.
                depth += (distY * delta) / 100;

                // end point
                sortKey -= (distX * delta) / 100;
                // The end point moves by the same amount in the opposite direction.
                weight -= (distY * delta) / 100;

                // we don't move one of the ends to the wrong side
                if (sortKey < priority) {
                    // swap with a temporary variable:
                    int temp;

                    // swap x
                    temp = sortKey;
                    // Swapping keeps the start x at or below the end x, so the line always runs
                    // left to right.
                    sortKey = priority;
                    priority = temp;

                    // swap y
                    temp = weight;
                    weight = depth;
                    depth = temp;
                }

                // find the smallest divisor for which the scaled line passes the deviation test
                int X0 = priority, Y0 = depth, X1 = sortKey, Y1 = weight, maxAccepted = y, i = 1;
                int distnZ, maxDistnZ;

                // loop until we find an acceptable segment
                while (true) {
                    // get direction
                    distX = X1 - X0;
                    distY = Y1 - Y0;

                    // apply scale
                    distX = distX / i;
                    // distnZ is (dx*dy)^2 / (dx^2 + dy^2) after dividing the direction by i.
                    // Example: dx 30, dy 40, y 20: i = 1 gives 576 > 400, i = 2 gives 15 and 20,
                    // i.e. 144 <= 400, so the state becomes 2.
                    distY = distY / i;

                    // get (scaled) distance to point this segment
                    distnZ = distX * distX * distY * distY / (distX * distX + distY * distY);

                    // get maximum
                    maxDistnZ = maxAccepted * maxAccepted;

                    // if the scaled value is small enough, accept it
                    if (distnZ <= maxDistnZ) break;

                    // try the next divisor
                    i++;
                }

                // store processing step
                state = (byte) i;

                // is this segment placed at a meaningful location?
                if (context.overlaps(this)) return false;

                // well, we will use the segment, so change its visibility back to false - it should be invisible as long as
                // it's not linked in
                visible = false;

                // we can use the segment, mark its map cell in the draw context for finding unplaced segments
                context.markByName(rowNum + 1, label);

                // record the new item in the label context
                context.addPending(this);

                // and return that this segment was accepted
                return true;
            }
        }

        // the segment was not accepted
        return false;
    }

    /**
     * Extends the label line by walking along linked segments with the same label. If nothing is found the function
     * returns false.
     *
     * @param context    the draw context
     * @param source     the segment that is the link source
     * @param sourceNear true to search at the start of the source segment, false to search at its end
     * @param found      the end point that is moved along the linked segments, states the result when returning
     * @param ignore     if not null, the search continues with this segment when it ends here
     * @param ignoreNear the search side for the ignore segment
     * @param search     the other end point of the label line
     * @return true if a link was found, false otherwise
     */
    private boolean link(CollisionGroup context, Segment source, boolean sourceNear, int[] found, Segment ignore, boolean ignoreNear, int[] search) {
        // if there is no linked segment at our current search origin, we can stop here
        Segment possibleSegment;
        // prev and next hold links found earlier, so the scan over context.items runs only once
        // per segment end.
        if (sourceNear) {
            if (source.prev == null) {
                // get search origin
                int searchX = source.track.getX(0), searchY = source.track.getY(0);

                // no candidate yet
                possibleSegment = null;
                // A candidate must be an unvisited Segment, neither visible nor visible2, with the
                // same label and an end point exactly equal to the search point; the first match
                // in item order wins.
                for (int i = 0; i < context.items.count; i++) {
                    // skip all non segment elements in the group
                    if (!(context.items.elements[i] instanceof Segment)) continue;

                    // cast to segment
                    Segment compareSegment = (Segment) context.items.elements[i];

                    // do not use this segment
                    if (compareSegment == this) continue;

                    // do not use visited segments
                    if (compareSegment.visited) continue;

                    // do not use segments that were visible at the time this method was called
                    if (compareSegment.visible2) continue;

                    // do not use segments that were labeled in this call already
                    if (compareSegment.visible) continue;

                    // only segments with the same label
                    if (!compareSegment.label.equals(label)) continue;

                    // does this segment start or end at our search point
                    if ((compareSegment.track.getX(0) == searchX && compareSegment.track.getY(0) == searchY) || (compareSegment.track.getX(compareSegment.track.getCount() - 1) == searchX && compareSegment.track.getY(compareSegment.track.getCount() - 1) == searchY)) {
                        // store segment
                        possibleSegment = compareSegment;

                        // we found a linked segment, stop the loop
                        break;
                    }
                }

                // if we found possible segment, store the connection and conftinue searching
                if (possibleSegment != null) {
                    // set previous
                    source.prev = possibleSegment;

                    // link back from the found segment
                    if (possibleSegment.track.getX(0) == searchX && possibleSegment.track.getY(0) == searchY) {
                        // The back link is set on whichever end of the candidate touches the
                        // search point; later walks read the orientation from it.
                        possibleSegment.prev = source;
                    } else {
                        // Otherwise the candidate's last point touches, so its next link points
                        // back.
                        possibleSegment.next = source;
                    }
                }

                // we can only visit a segment if it has not been visited by someone else in our callee list
                if (possibleSegment != null && possibleSegment.visited) possibleSegment = null;
            } else {
                // set the possible next
                possibleSegment = source.prev.visited ? null : source.prev;
            }
        } else {
            // Mirror of the near-end case, searching from the source's last track point.
            if (source.next == null) {
                // get search origin
                int searchX = source.track.getX(source.track.getCount() - 1), searchY = source.track.getY(source.track.getCount() - 1);

                // no candidate yet
                possibleSegment = null;
                // Same scan and filters as for the near end.
                for (int i = 0; i < context.items.count; i++) {
                    // skip all non segment elements in the group
                    if (!(context.items.elements[i] instanceof Segment)) continue;

                    // cast to segment
                    Segment compareSegment = (Segment) context.items.elements[i];

                    // do not use this segment
                    if (compareSegment == this) continue;

                    // do not use visited segments
                    if (compareSegment.visited) continue;

                    // do not use segments that were visible at the time this method was called
                    if (compareSegment.visible2) continue;

                    // do not use segments that were labeled in this call already
                    if (compareSegment.visible) continue;

                    // only segments with the same label
                    if (!compareSegment.label.equals(label)) continue;

                    // does this segment start or end at our search point
                    if ((compareSegment.track.getX(0) == searchX && compareSegment.track.getY(0) == searchY) || (compareSegment.track.getX(compareSegment.track.getCount() - 1) == searchX && compareSegment.track.getY(compareSegment.track.getCount() - 1) == searchY)) {
                        // store segment
                        possibleSegment = compareSegment;

                        // we found a linked segment, stop the loop
                        break;
                    }
                }

                // if we found possible segment, store the connection and conftinue searching
                if (possibleSegment != null) {
                    // set next
                    source.next = possibleSegment;

                    // link back from the found segment
                    if (possibleSegment.track.getX(0) == searchX && possibleSegment.track.getY(0) == searchY) {
                        // The candidate's start touches the source's end.
                        possibleSegment.prev = source;
                    } else {
                        // The candidate's end touches the source's end.
                        possibleSegment.next = source;
                    }
                }

                // we can only visit a segment if it has not been visited by someone else in our callee list
                if (possibleSegment != null && possibleSegment.visited) possibleSegment = null;
            } else {
                // set the possible next
                possibleSegment = source.next.visited ? null : source.next;
            }
        }

        // if we don't have a possible segment, we return the original search
        if (possibleSegment == null) {
            // visit the other segment instead, if there is one
            boolean possibleResult = (ignore == null ? false : link(context, ignore, ignoreNear, search, null, true, found));

            // but never supply an alternative for a too short distance
            if (!possibleResult && distanceSq(found, search) >= (x * x) * 9 / 16) {
                // The fallback applies only when the ends are at least 3/4 x apart (9/16 x^2
                // squared). found then moves a quarter of the gap away from search. Example: x
                // 100, gap 80 (6400 >= 5625): found moves 20 outward.
                int deltaX = search[0] - found[0], deltaY = search[1] - found[1];

                // move the result point away from the other end
                found[0] -= deltaX / 4;
                found[1] -= deltaY / 4;

                // we found a start point for the search origin
                possibleResult = true;
            }

            // return if we can use the alternative result for our link (id any)
            return possibleResult;
        }

        // we need to know if the new source is connected at its near or far end
        boolean nearEnd = possibleSegment.prev == source;

        // the segment to continue the search with, cleared if its points leave the line
        Segment nextSource = possibleSegment;

        // nearEnd means the candidate's start touches the source, so its points are walked forward
        // from index 1, otherwise backward from count - 2; the shared point is skipped. lineLenRad
        // is (y/2)^2, e.g. 100 for y = 20.
        int i, curX = 0, curY = 0, count = possibleSegment.track.getCount(), lineLenRad = ((y) * (y)) / 4;

        // we found a candidate of further search, try to add its points
        if (nearEnd) {
            for (i = 1; i < count; i++) {
                // get next point to add
                curX = possibleSegment.track.getX(i);
                curY = possibleSegment.track.getY(i);

                // don't accept it if it is not in the near of the line
                int dist = ComponentManager.distanceSquaredToLine(curX, curY, priority, depth, sortKey, weight);
                // A point too far from the current label line ends this walk and clears
                // nextSource, so the search cannot continue beyond this segment.
                if (dist > lineLenRad) {
                    nextSource = null;
                    break;
                }

                // we may test this one
                found[0] = curX;
                // found moves before the length test, so on failure it keeps the last point that
                // stayed near the line.
                found[1] = curY;

                // we know a connected element, check if we are ready
                if (distanceSq(found, search) >= (x * x)) {
                    // we are done with our search
                    possibleSegment.visible = true;
                    // Done once the ends are at least x apart; visible keeps later scans from
                    // reusing this segment.
                    return true;
                }
            }
        } else {
            // Reverse walk for a candidate attached at its last point.
            for (i = count - 2; i >= 0; i--) {
                // get next point to add
                curX = possibleSegment.track.getX(i);
                curY = possibleSegment.track.getY(i);

                // don't accept it if it is not in the near of the line
                int dist = ComponentManager.distanceSquaredToLine(curX, curY, priority, depth, sortKey, weight);
                if (dist > lineLenRad) {
                    nextSource = null;
                    break;
                }

                // we may test this one
                found[0] = curX;
                found[1] = curY;

                // we know a connected element, check if we are ready
                if (distanceSq(found, search) >= (x * x)) {
                    // we are done with our search
                    possibleSegment.visible = true;
                    // Same success rule as the forward walk.
                    return true;
                }
            }
        }

        // check if we have a new source for visiting
        boolean visitNew =
                // (1a) either we have a new segment as source for searching
                nextSource != null
                        ||
                        // (1b) or we have an alternative we can use to jump back to the last segment
                        ignore != null;

        // mark segment as visited in any case, we aren't going to return to it for further searching in this visit
        possibleSegment.visited = true;

        // continue the search and reset the visited flag if it fails
        boolean replySuccess;
        // visited was set just above, so the recursion cannot come back into this segment.
        if (visitNew) {
            if (ignore == null) {
                // With no alternative pending, keep extending the same end from the next segment's
                // far side.
                replySuccess = link(context, nextSource, !nearEnd, found, null, ignoreNear, search);
            } else {
                // With an alternative pending, switch to extending the other end (found and search
                // swap), and keep nextSource, possibly null, as the new alternative; the two ends
                // alternate this way.
                replySuccess = link(context, ignore, ignoreNear, search, nextSource, !nearEnd, found);
            }
        } else {
            replySuccess = false;
        }

        // back at this place we accept the link only if the continued search succeeded
        if (replySuccess) {
            // visible is set only on success; on failure visited is cleared so other searches may
            // use the segment again.
            possibleSegment.visible = true;
        } else {
            // clear the visited flag
            possibleSegment.visited = false;
        }

        // return the result of the continued search
        return replySuccess;
    }

    /**
     * Calculates the squared distance between two points that are referenced in an integer array.
     *
     * @param pointA the first point array
     * @param pointB the second point array
     * @return the squared distance between the points
     */
    private static int distanceSq(int[] pointA, int[] pointB) {
        int dX = pointB[0] - pointA[0];
        int dY = pointB[1] - pointA[1];

        // Squared distance avoids a root; every caller compares against a squared threshold.
        return dX * dX + dY * dY;
    }

    /**
     * Utility method to calculate a square distance between two points.
     *
     * @param trackPoints the point set
     * @param indexA      the index of the first point
     * @param indexB      the index of the second point
     * @return the distance
     */
    private static final int pointDistanceSq(PointArray trackPoints, int indexA, int indexB) {
        // get both x and y differences
        int dX = trackPoints.getX(indexB), dY = trackPoints.getY(indexB);
        // The sign of the difference does not matter once it is squared.
        dX -= trackPoints.getX(indexA);
        dY -= trackPoints.getY(indexA);

        // return the distance
        return dX * dX + dY * dY;
    }

}
