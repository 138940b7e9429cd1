/*
 * Stores a map request's position and angle in current, with a previous array for change checks
 * and bounds built from the scaled map center and the current position.
 */
package unnamed;

public final class TileRequest {
  final MapComponent2 spec;
  final int[] previous;
  public final int[] current;
  final int[] bounds;

  final long timestamp;
  long lastUsed;
  long lastChecked;

  final MapRenderer owner;

  public TileRequest(MapRenderer owner, MapComponent2 spec,
		     int[] coords, int timestamp, byte flag) {
    this(owner, spec, coords, timestamp);
  }
  private TileRequest(MapRenderer owner, MapComponent2 spec,
		      int[] coords, int timestamp) {
    this.owner = owner;
    previous = new int[4];
    current = new int[4];
    bounds = new int[4];
    this.spec = spec;
    System.arraycopy(coords, 0, current, 0, current.length);
    // coords needs at least four entries. The angle is reduced to 0..359; for example, -450 % 360
    // is -90, which becomes 270.
    current[3] = normalizeDegrees(coords[3] % 360);
    final GeoMap map = this.spec.map;
    
    bounds[0] = MapRenderer.scaleCoord(owner, map.centerX);
    bounds[1] = MapRenderer.scaleCoord(owner, map.centerY);
    bounds[2] = current[0];
    bounds[3] = current[1];
    lastUsed = -1;
    this.timestamp = FixedPoint.fromInt(timestamp);
  }

  static int normalizeDegrees(int i) {
    // One addition of 360 is enough, because results of % 360 lie between -359 and 359.
    return (i < 0) ? (i + 360) : i;
  }
  final boolean isChanged(int i) {
    // previous starts as zeros, so every nonzero current entry counts as changed until previous is
    // written.
    return (previous[i] != current[i]);
  }
}
