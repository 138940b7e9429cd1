/*
 * Orders map targets by Manhattan distance between (x, y) and midpoints built from ax and ay,
 * after the target transforms or fills those arrays.
 */
package unnamed;

final class ProximityKey implements Sortable {
	final Object target;
	private final int distance;

	ProximityKey(MapObject mapObject, Object target, int x, int y, int[] ax, int[] ay) {
    	this.target = target;
    	if(target instanceof Projection) {
        	((Projection)target).transformInPlace(ax);
        	((Projection)target).transformInPlace(ay);
    	} else if (target instanceof MapLabel) {
    		((MapLabel)target).getBounds(ax, ay, mapObject.projection);
    	}
    	
    	distance = Math.abs((ax[0] + ay[0]) / 2 - x) + Math.abs((ax[1] + ay[1]) / 2 - y);
	}

	/**
	 * A negative result means this key is closer.
	 */
	public final int compareTo(Sortable other) {
		return distance - ((ProximityKey)other).distance;
	}
}
