package unnamed;

/**
 * Base class for projections that can compute coordinate bounds.
 *
 */
public abstract class BoundsTransform {

    /**
     * Projects the coordinates.
     */
    public abstract void project(final int[] source, final int[] destination);

    /**
     * Unprojects the coordinates.
     */
    public abstract void unproject(final int[] source, final int[] destination);


    /**
     * Fills the two passed arrays with two opposite corners.
     */
    public abstract void rotate(final int[] source, final int[] destination);

    /**
     * Computes the coordinate bounds of the four corners supplied by <code>rotate</code> after unprojecting them.
     * @param min minimum corner of the computed bounding rectangle
     * @param max maximum corner of the computed bounding rectangle
     */
    public final void computeBounds(final int[] min, final int[] max) {
        // Compute bounds using the first two corners
        final int[] corner1 = new int[2];
        final int[] corner2 = new int[2];

        // rotate runs twice and must yield the same corner pair both times; otherwise the two
        // passes bound corners of different rectangles.
        rotate(corner1, corner2);

        // Unprojects in place, so unproject must accept one array as both source and destination.
        unproject(corner1, corner1);
        unproject(corner2, corner2);

        min[0] = Math.min(corner1[0], corner2[0]);
        min[1] = Math.min(corner1[1], corner2[1]);
        max[0] = Math.max(corner1[0], corner2[0]);
        max[1] = Math.max(corner1[1], corner2[1]);

        // Compute bounds using the other two corners (y coordinates swapped)
        rotate(corner1, corner2);
        // Swapping y turns (x1,y1),(x2,y2) into (x1,y2),(x2,y1), the other diagonal, so min and
        // max end up covering all four corners.
        final int temp = corner1[1];
        corner1[1] = corner2[1];
        corner2[1] = temp;

        unproject(corner1, corner1);
        unproject(corner2, corner2);

        min[0] = Math.min(min[0], Math.min(corner1[0], corner2[0]));
        min[1] = Math.min(min[1], Math.min(corner1[1], corner2[1]));
        max[0] = Math.max(max[0], Math.max(corner1[0], corner2[0]));
        max[1] = Math.max(max[1], Math.max(corner1[1], corner2[1]));
    }
}
