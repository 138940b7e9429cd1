/*
 * Mutable holder of row range, label, flag, depth, offset, length and mode; enabled starts false,
 * mode 0.
 */
package unnamed;

public class LayoutParams {
  public short startRow;
  public short endRow;
  public String label;
  public boolean enabled = false;
  public short depth;
  public int offset;
  public int length;
  public short mode = 0;
}
