package unnamed;

/**
 * Base class for projections. configure stores the parameters, then calls onConfigure so
 * subclasses can derive their values.
 */
abstract public class Projection2 {
    public double originX = 0d;
    public double originY = 0d;

    public double scaleX = 0d;
    public double scaleY = 0d;

    protected int viewWidth = 100;
    protected int viewHeight = 100;

    private double unitsPerPixel;

    public double rangeX;
    public double rangeY;

    double elevation;
    public double tilt = 90;

    /**
     * Projects array of points.
     *
     * @param input - input points array (x, y).
     * @param output - output points array (x, y).
     */
    public abstract void project(int[] input, int[] output);

    /**
     * Unproject array of points.
     *
     * @param input - input points array (x, y).
     * @param output - output points array (x, y).
     */
    public abstract void unproject(int[] input, int[] output);

    public final void getViewport(int[] vp) {
        vp[0] = 0;
        vp[1] = 0;
        vp[2] = viewWidth;
        vp[3] = viewHeight;
    }

    public final int getWidth() {
        return viewWidth;
    }

    public final int getHeight() {
        return viewHeight;
    }

    public final int getResolution() {
        return (int)(scaleX / (unitsPerPixel * viewHeight));
    }

    /**
     * Takes sy before sx. A zero scale falls back to 1/range, and a zero width or height becomes
     * 1.
     */
    public final void configure(double ox, double oy, double sy, double sx, int w, int h, double rx, double ry, double el, double tilt, double mapUnitSize) {
        originX = ox;
        originY = oy;
        scaleX = sx == 0.0 ? 1.0 / rx : sx;
        scaleY = sy == 0.0 ? 1.0 / ry : sy;
        viewWidth = w == 0 ? 1 : w;
        viewHeight = h == 0 ? 1 : h;
        unitsPerPixel = mapUnitSize;
        rangeX = rx;
        rangeY = ry;
        elevation = el;
        this.tilt = tilt;

        // call subclass handler
        onConfigure();
    }

    protected abstract void onConfigure();

    /**
     * Projects all points of the array in place.
     *
     * @param im - points to project.
     */
    public void projectImage(final PointArray im) {
        // Projects only the first two coordinates of each point. Any further coordinates within
        // the stride are left as they are.
        final int data[] = im.getData();
        final int stride = im.getDimension();
        final int n = im.getCount() * stride;

        final int pt[] = new int[2];

        for (int i = 0; i < n; i += stride) {
            pt[0] = data[i];
            pt[1] = data[i + 1];

            this.project(pt, pt);

            data[i] = pt[0];
            data[i + 1] = pt[1];
        }
    }

    /**
     * Unprojects screen bounds in place.
     *
     * @param bs - bounds (x1, y1, x2, y2).
     */
    public void projectBounds(int[] bs) {
        // Unprojects all four corners of a screen rectangle and takes their bounding box. Under
        // rotation or tilt, the two ends of one diagonal need not be the extremes.
        int[] pt1 = new int[2];
        int[] pt2 = new int[2];
        int[] box = new int[4];

        // first diagonal.
        unproject(new int[] {
            bs[0], bs[1]
        }, pt1);

        unproject(new int[] {
            bs[2], bs[3]
        }, pt2);

        box[0] = Math.min(pt1[0], pt2[0]);
        box[1] = Math.min(pt1[1], pt2[1]);
        box[2] = Math.max(pt1[0], pt2[0]);
        box[3] = Math.max(pt1[1], pt2[1]);

        // second diagonal.
        unproject(new int[] {
            bs[0], bs[3]
        }, pt1);

        unproject(new int[] {
            bs[2], bs[1]
        }, pt2);

        bs[0] = Math.min(box[0], Math.min(pt1[0], pt2[0]));
        bs[1] = Math.min(box[1], Math.min(pt1[1], pt2[1]));
        bs[2] = Math.max(box[2], Math.max(pt1[0], pt2[0]));
        bs[3] = Math.max(box[3], Math.max(pt1[1], pt2[1]));
    }
}
