/*
 * Growable list of 2D points stored as interleaved x,y doubles. setSize must make room before
 * setPoint writes an index, and getFirstX/getFirstY read point 0.
 */
package unnamed;

public final class PointBuffer {
	private double[] coords;
	private int size;

	private static double[] EMPTY = new double[0];

	public PointBuffer() {
		coords = EMPTY;
		size = 0;
	}

	public final int getSize() {
		return size;
	}

	/**
	 * Grows the array to 1.5 times the requested size plus 2 points, keeping existing points;
	 * setSize(10) on an empty buffer allocates 17 points, or 34 doubles. Shrinking keeps the
	 * larger array.
	 */
	public final void setSize(int size) {
		if (size << 1 > coords.length) {
			int newSize = size * 3 / 2 + 2;
			if (newSize >= this.size && newSize << 1 > coords.length) {
				double[] newData = new double[newSize << 1];
				System.arraycopy(coords, 0, newData, 0, this.size << 1);
				coords = newData;
			}
		}
		this.size = size;
	}
	public final void setPoint(int index, double x, double y) {
		coords[index << 1] = x;
		coords[(index << 1) + 1] = y;
	}


	public final double getFirstX() {
		return coords[0];
	}

	public final double getFirstY() {
		return coords[1];
	}

}
