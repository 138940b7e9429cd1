package unnamed;

// Data holder for an element shown on the map: its name, listener, data and extra data.
public final class MapElement {
    // Map element name.
    public String name;

    // The listener that receives events from the element.
    public ResultListener owner;

    // The data for the map element.
    public Object data;

    // Extra data about the map element.
    public Object extra;

    public String key;

    public int index;

    /**
     * key and index are not set here, so they stay null and 0.
     */
    MapElement(Object data, ResultListener l, Object extra, String id)
    {
        this.owner = l;
        this.data = data;
        this.extra = extra;
        this.name = id;
    }

    private MapElement()
    {
    }

    // Fast approximation of atan2(dy, dx).
    public static double atan2Approx(double dy, double dx) {
        // The 1e-10 keeps the denominators nonzero when dx and dy are both 0. The result is exact
        // at 0, pi/4, pi/2 and pi, for example dx = dy = 1 gives pi/4.
        double angle, absY = Math.abs(dy) + 1e-10;

        if (dx >= 0) {
            angle = Math.PI / 4 - (dx - absY) / (dx + absY) * Math.PI / 4;
        }
        else {
            angle = 3 * Math.PI / 4 - (dx + absY) / (absY - dx) * Math.PI / 4;
        }

        // The sign comes from dy. dy = 0 with dx < 0 gives about pi.
        if (dy < 0) {
            return -angle;
        }
        else {
            return angle;
        }
    }
}
