/*
 * Read-only window onto an int array with no bounds check of its own: with offset 3, get(0) reads
 * element 3.
 */
package unnamed;

public final class IntArrayView {
	private final int[] data;
	private final int offset;
	public final int length;

	public IntArrayView( int[] data, int offset, int length ) {
		this.length = length;
		this.data = data;
		this.offset = offset;
	}

	public final int get( int index ) {
		return this.data[index + this.offset];
	}
}
