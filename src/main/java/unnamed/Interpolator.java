package unnamed;

/**
 * Reads point and polyline geometry of the current record.
 *
 */
public final class Interpolator extends AbstractPainter {

    /**
     * Writes the geometry of the current record into the given point
     * array and stores its point count as the only entry of the list.
     *
     * @param style   the point array
     * @param limits  the list receiving the point count
     */
    public final void setStyleFor(final PointArray style,
                                  final IntList limits) {
        // The point count is read back after setStyle has filled the array.
        setStyle(style);

        limits.ensureCapacity(1);
        int topLimit = style.getCount();
        limits.data[0] = topLimit;
    }

    /**
     * Builds the geometry of the current record and passes the given
     * coordinate vectors to its bounds computation.
     *
     * @param eastVector   the easting vector
     * @param northVector  the northing vector
     */
    public final void setCoordinatePairs(final int[] eastVector,
                                         final int[] northVector) {
        // The geometry goes into a temporary array used only to compute bounds with the given
        // vectors.
        PointArray listener = new PointArray();
        setStyle(listener);
        listener.computeBounds(eastVector, northVector);
    }

    /**
     * Writes the geometry of the current record into the given
     * point array.
     *
     * @param style   the point array
     */
    public final void setStyle(final PointArray style) {
        style.setDimension(2);

        TypeDescriptor td = getDescriptor();

        // limit indexes the easting field, and the northing field follows at limit + 1.
        short limit = td.getLimit();
        switch (td.getFlags()) {
            case 7 :
                // Geometry is a single geographic point.
                style.setCount(1);
                style.setX(0, valueAt(limit));
                style.setY(0, valueAt((short) (limit + 1)));
                break;

            case 8 :
            case 9 : {
                    // Geometry is a sequence of geographic points.
                    int base = baseAt(limit);
                    int peak = countAt(limit);
                    style.setCount(peak);

                    int[] easts = (int[]) arrayAt(limit);
                    int[] norths = (int[]) arrayAt((short) (limit + 1));
                    for (int i = 0; i < peak; ++i) {
                        style.setX(i, easts[i + base]);
                        style.setY(i, norths[i + base]);
                    }
                    break;
                }

            // Only flags 7, 8 and 9 describe geometry; any other type fails.
            default : throw new RuntimeFailure();
        }
    }

    /**
     * Copies the middle point of the geometry for the current
     * record into the provided coordinate pair array.
     *
     * @param coordinate   an array to be filled with the coordinates
     *                     of the middle point
     */
    public final void setCoordinates(final int[] coordinate) {
        TypeDescriptor td = getDescriptor();

        short limit = td.getLimit();
        switch (td.getFlags()) {
            case 7:
                // Geometry is a single geographic point.
                coordinate[0] = valueAt(limit);
                coordinate[1] = valueAt((short) (limit + 1));
                break;
            case 8 :
            case 9 : {
                    // The middle point is at index count / 2. Example: base 10, count 5 gives
                    // index 12. With count 4 it also gives 12, the later of the two middle points.
                    int peakIndex = baseAt(limit) + countAt(limit) / 2;
                    coordinate[0] = ((int[]) arrayAt(limit))[peakIndex];
                    coordinate[1] = ((int[]) arrayAt((short) (limit + 1)))[peakIndex];
                    break;
                }

            default:
                throw new RuntimeFailure();

        }
    }
}
