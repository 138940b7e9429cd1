package unnamed;

/**
 * World-to-screen projection with scaling and rotation in 12-bit fixed point, where 4096 stands
 * for 1.0.
 */
public final class RotatedProjection extends Projection2
{
    private int offsetX;
    private int offsetY;
    private int scaleNum;
    private long scaleDen;
    private int scaleNumY;
    private long scaleDenY;
    private int cosine;
    private int sine;
    private int translateX;
    private int translateY;

    public RotatedProjection()
    {
        this.offsetX = 0;
        this.offsetY = 0;
        this.scaleNum = 1;
        this.scaleDen = 1L;
        this.scaleNumY = 1;
        this.scaleDenY = 1L;
        this.cosine = 4096; // fixed-point cos(rotation)
        this.sine = 0; // fixed-point sin(rotation)
        this.translateX = 0; // translation offset X
        this.translateY = 0; // translation offset Y
    }

    /**
     * Applies origin, zoom-range, and rotation parameters from this viewport's fields.
     */
    protected final void onConfigure()
    {
        final double centerX = originX / rangeX;
        final double centerY = originY / rangeY;
        final double effX = scaleY / rangeX;
        final double effY = scaleX / rangeY;
        final double cx = centerX - effX / 2.0;
        final double cy = centerY + effY / 2.0;
        this.offsetX = (int) cx;
        this.offsetY = (int) cy;
        this.scaleNum = this.getWidth();
        this.scaleDen = (int) effX;
        this.scaleNumY = this.getHeight();
        this.scaleDenY = (int) effY;
        // Converts elevation from degrees to radians. For example, 90 gives cosine 0 and sine
        // 4096.
        this.cosine = (int) (4096.0 * Math.cos(elevation * 0.017453292519943295));
        this.sine = (int) (4096.0 * Math.sin(elevation * 0.017453292519943295));
        // Rotates about the screen centre. With no rotation and width 240: (-4096*240/2 >> 12) +
        // 120 = 0.
        this.translateX = (-this.cosine * this.scaleNum / 2 - this.sine * this.scaleNumY / 2 >> 12) + this.scaleNum / 2;
        this.translateY = (this.sine * this.scaleNum / 2 - this.cosine * this.scaleNumY / 2 >> 12) + this.scaleNumY / 2;
        // guard against zero-width/height projection (division by zero)
        if (this.scaleDen == 0L) {
            this.scaleDen = 1L;
        }
        if (this.scaleDenY == 0L) {
            this.scaleDenY = 1L;
        }
        // Divides by scaleDen, so the zero guards above must come first.
        final double fracX = (Math.floor(cx) - cx) * scaleNum / scaleDen;
        final double fracY = (cy - Math.floor(cy)) * scaleNumY / scaleDenY;
        this.translateX += (int) (this.cosine * fracX + this.sine * fracY) >> 12;
        this.translateY += (int) (-this.sine * fracX + this.cosine * fracY) >> 12;
    }

    /**
     * Projects world coordinates (src) to screen coordinates (dst).
     *
     * @param src world coordinate pair [x, y]
     * @param dst output screen coordinate pair [x, y]
     */
    public final void project(int[] src, int[] dst)
    {
        final int px = src[0];
        final int py = src[1];
        // The long arithmetic avoids int overflow, and adding half the denominator rounds positive
        // values to nearest. Y is flipped so that larger world y moves up the screen.
        final int mx = (int) ((this.scaleNum * (long) (px - this.offsetX) + this.scaleDen / 2L) / this.scaleDen);
        final int my = (int) ((this.scaleNumY * (long) (this.offsetY - py) + this.scaleDenY / 2L) / this.scaleDenY);
        dst[0] = (this.cosine * mx + this.sine * my >> 12) + this.translateX;
        dst[1] = (-this.sine * mx + this.cosine * my >> 12) + this.translateY;
    }

    /**
     * Unprojects screen coordinates (src) to world coordinates (dst).
     *
     * @param src screen coordinate pair [x, y]
     * @param dst output world coordinate pair [x, y]
     */
    public final void unproject(int[] src, int[] dst)
    {
        final int px = src[0];
        final int py = src[1];
        final int mx = px - this.translateX;
        final int my = py - this.translateY;
        // Inverse rotation, using the transposed matrix of project.
        final int nx = this.cosine * mx - this.sine * my >> 12;
        final int ny = this.sine * mx + this.cosine * my >> 12;
        dst[0] = (int) (nx * this.scaleDen / this.scaleNum) + this.offsetX;
        dst[1] = this.offsetY - (int) ((ny * this.scaleDenY + this.scaleNumY / 2) / this.scaleNumY);
    }

    /**
     * Projects all points of the array to screen space in place.
     *
     * @param src array of world coordinate points
     */
    public final void projectImage(PointArray src)
    {
        // Overwrites src in place. Only the first two values of each point are changed, so a
        // stride of 3 leaves the third value untouched.
        final int[] data = src.getData();
        final int stride = src.getDimension();
        final int count = src.getCount() * stride;
        for (int i = 0; i < count; i += stride) {
            final int px = data[i];
            final int py = data[i + 1];
            final int mx = (int) ((this.scaleNum * (long) (px - this.offsetX) + this.scaleDen / 2L) / this.scaleDen);
            final int my = (int) ((this.scaleNumY * (long) (this.offsetY - py) + this.scaleDenY / 2L) / this.scaleDenY);
            data[i] = (this.cosine * mx + this.sine * my >> 12) + this.translateX;
            data[i + 1] = (-this.sine * mx + this.cosine * my >> 12) + this.translateY;
        }
    }
}
