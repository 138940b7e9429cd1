package unnamed;

/**
 * This helper contains a set of coordinates.
 *
 */
public class Extent {

    /**
     * Left position.
     */
    short left;

    /**
     * Top position.
     */
    short top;

    /**
     * Array storing the x coordinates of the extent.
     */
    int[] xs;

    /**
     * Array storing the y coordinates of the extent.
     */
    int[] ys;

    /**
     * Does nothing in this class.
     */
    public void reset() {
    }
}
