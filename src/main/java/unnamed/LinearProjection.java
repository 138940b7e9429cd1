/*
 * Maps map coordinates to screen pixels and back, with a linear scale on each axis and the y axis
 * flipped. onConfigure derives the offsets and ratios that project, unproject and projectImage
 * then use.
 */
package unnamed;

public final class LinearProjection extends Projection2 {
  private int x2 = 0;
  private int y2 = 0;
  private int k1x = 1;
  private long k2x = 1L;
  private int k1y = 1;
  private long k2y = 1L;
  private int dx;
  private int dy;

  protected final void onConfigure() {
    double centerX = this.originX / this.rangeX;
    double centerY = this.originY / this.rangeY;
    // Follows the field names as written: the x span comes from scaleY and the y span from scaleX.
    double scaleX1 = this.scaleY / this.rangeX;
    double scaleY1 = this.scaleX / this.rangeY;
    centerX -= scaleX1 / 2.0D;
    centerY += scaleY1 / 2.0D;
    // Example: originX 1000, rangeX 10 and scaleY 200 give centerX 100 and scaleX1 20, so x2 is
    // 90; with width 320, toScreenX(95) gives 5 * 320 / 20 = 80.
    this.x2 = (int)centerX;
    this.k1x = this.getWidth();
    this.k2x = (long)((int)scaleX1);
    this.k1y = this.getHeight();
    this.k2y = (long)((int)scaleY1);
    this.y2 = (int)centerY;
    // The zero guards keep the later divisions from dividing by zero.
    if (this.k2x == 0L) {
      this.k2x = 1L;
    }

    if (this.k2y == 0L) {
      this.k2y = 1L;
    }

    if (this.k1x == 0) {
      this.k1x = 1;
    }

    if (this.k1y == 0) {
      this.k1y = 1;
    }

    // The fractional part lost when centerX and centerY were truncated to int is carried as a
    // pixel offset.
    this.dx = (int)((Math.floor(centerX) - centerX) * this.k1x / this.k2x);
    this.dy = (int)((centerY - Math.floor(centerY)) * this.k1y / this.k2y);
  }

  public final void project(int[] input, int[] output) {
    output[0] = this.toScreenX(input[0]);
    output[1] = this.toScreenY(input[1]);
  }

  public final void unproject(int[] input, int[] output) {
    output[0] = (int)((input[0] - this.dx) * this.k2x / this.k1x) + this.x2;
    output[1] = this.y2 - (int)((input[1] - this.dy) * this.k2y / this.k1y);
  }

  public final void projectImage(PointArray image) {
    int[] values = image.getData();
    int dimension = image.getDimension();
    int total = image.getCount() * dimension;

    // Points are interleaved; only the first two components of each are transformed in place.
    for(int i = 0; i < total; i += dimension) {
      values[i] = this.toScreenX(values[i]);
      values[i + 1] = this.toScreenY(values[i + 1]);
    }
  }

  private final int toScreenX(int x) {
    return (int)((long)(x - this.x2) * this.k1x / this.k2x) + this.dx;
  }

  private final int toScreenY(int y) {
    return (int)((long)(this.y2 - y) * this.k1y / this.k2y) + this.dy;
  }
}
