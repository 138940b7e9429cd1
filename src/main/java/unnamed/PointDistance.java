package unnamed;

/**
 * As part of finding the geographical objects that is nearby, this class
 * helps sorting out those that are closest.
 * 
 */
final class PointDistance implements Sortable {
    final AbstractPainter shape;
    private final int distance;

    PointDistance(AbstractPainter obj, int x, int y, int[] point) {
        shape = obj;
        obj.setCoordinates(point);
        // Manhattan distance: a point at (3,4) seen from (0,0) gives 7.
        distance = Math.abs(point[0] - x) + Math.abs(point[1] - y);
    }

    /**
     * Negative when this one is closer, so sorting puts the nearest first.
     */
    public final int compareTo(Sortable node) {
        return distance - ((PointDistance) node).distance;
    }
}
