/*
 * Abstract base declaring point transforms for single points, arrays, point buffers and buffers
 * into output lists.
 */
package unnamed;

public abstract class Projection extends DataObject {

  Projection() {
  }

  public abstract void transformInPlace(int[] points);

  public abstract void transformBuffer(PointArray buffer);

  public abstract void transformBufferIn(PointArray points, IntList output);

  public abstract void transformPoint(int[] source, int[] dest);
}
