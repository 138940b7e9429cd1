/*
 * Maps world points to destination points in two stages: each axis is scaled from the source
 * rectangle to the destination size, with y flipped, then the result is rotated about the
 * destination centre using cosine and sine scaled by 4096. configure must run before project or
 * unproject, and unproject applies the inverse rotation and then the inverse scale.
 */
package unnamed;

/**
 * A view transformation that scales and rotates points, using
 * 12-bit fixed-point arithmetic internally.
 * 
 */
public final class ViewportTransform extends BoundsTransform {

    /**
     * After configure, y1 holds the source's maximum y, asx and asy keep the destination size
     * before any halving, and radcos and radsin are scaled by 4096.
     */
    private int x1, y1, ax, sx, ay, sy, asx, asy, radcos, radsin, tx, ty;

    public ViewportTransform() {
        x1 = y1 = 0;
        ax = sx = 1;
        ay = sy = 1;
        asx = asy = 1;
        radcos = 1 << 12;
        radsin = 0;
        tx = ty = 0;
    }

    public final void configure(final int minx, final int miny,
            final int maxx, final int maxy, final int rotx, final int roty,
            int angle) {
        angle = -angle;

        int lower_x, lower_y;
        lower_x = minx;
        lower_y = miny;

        int upper_x, upper_y;
        upper_x = maxx;
        upper_y = maxy;

        int dest_width, dest_height;
        dest_width = rotx;
        dest_height = roty;

        final int source_width, source_height;
        source_width = upper_x - lower_x;
        source_height = upper_y - lower_y;

        // setup first stage scalar parameters
        x1 = lower_x;
        sx = dest_width;
        ax = source_width;

        sy = dest_height;
        ay = source_height;
        // Equals maxy, so project measures y downward from the top edge.
        y1 = ay + miny;

        // setup second stage rotation parameters
        asx = sx;
        asy = sy;

        try {
            // At angle 0, radcos is 4096 (1.0) and radsin is 0; on an exception, the previous
            // values stay in place.
            radcos = FixedMath.toInt((FixedMath.cos(FixedMath
                    .toRadians(angle)) << 12));
            radsin = FixedMath.toInt((FixedMath.sin(FixedMath
                    .toRadians(angle)) << 12));
        } catch (Exception err) {
            err.printStackTrace();
        }

        // At angle 0 with sx 200, tx = -100 + 100 = 0; otherwise the translation keeps the
        // destination centre fixed under rotation.
        tx = (( -radcos * sx / 2 - radsin * sy / 2) >> 12)
                + sx / 2;
        ty = (( radsin * sx / 2 - radcos * sy / 2) >> 12)
                + sy / 2;

        // prevent overflow in top-end view limits (>0x1FFFFFFF)
        while (ax * (long)sx > 0x1FFFFFFFL) {
            // Halving both keeps the ratio sx/ax; for example, ax 1,000,000 and sx 1000 become
            // 500,000 and 500.
            ax /= 2;
            sx /= 2;
        }

        while (ay * (long)sy > 0x1FFFFFFFL) {
            ay /= 2;
            sy /= 2;
        }

        // prevent arithmetic overflow
        if (ax == 0)
            ax = 1;
        // A zero source extent would make project divide by zero.
        if (ay == 0)
            ay = 1;
    }

    public final void project(final int[] source, final int[] output) {
        int fx;
        int fy;
        int fsx;
        int fsy;
        int ffx;
        int ffy;

        // Adding ax/2 rounds the scaled value; with ax 1000 and sx 200, an offset of 503 gives
        // 101.
        fx = ((source[0] - x1) * sx + ax / 2) / ax;
        fy = ((y1 - source[1]) * sy + ay / 2) / ay;

        fsx = radcos * fx + radsin * fy + 6;
        fsx >>= 12;
        ffx = fsx + tx;

        fsy = -radsin * fx + radcos * fy + 6;
        fsy >>= 12;
        ffy = fsy + ty;

        output[0] = ffx;
        output[1] = ffy;
    }

    public final void unproject(final int[] source, final int[] output) {
        int fx;
        int fy;
        int fsx;
        int fsy;
        int ffx;
        int ffy;

        // Uses the transposed rotation, then scales by ax/sx and flips y back from y1.
        fx = source[0] - tx;
        fy = source[1] - ty;

        fsx = radcos * fx - radsin * fy + 6;
        fsx >>= 12;
        ffx = fsx;

        fsy = radsin * fx + radcos * fy + 6;
        fsy >>= 12;
        ffy = fsy;

        fx = (ffx * ax + sx / 2) / sx;
        fx += x1;
        fy = (ffy * ay + sy / 2) / sy;
        fy = y1 - fy;

        output[0] = fx;
        output[1] = fy;
    }

    public final void rotate(final int[] source, final int[] output) {
        // The source contents are ignored; the output is the last destination cell, so rotx 640
        // gives 639.
        source[0] = 0;
        source[1] = 0;
        output[0] = asx - 1;
        output[1] = asy - 1;
    }

}
