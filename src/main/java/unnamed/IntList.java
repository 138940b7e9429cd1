/*
 * Growable int list over a public array. When the array is full, add grows it to size*3/2+4, so
 * capacities run 0, 4, 10, 19.
 */
package unnamed;

public final class IntList {
	public int[] data;
	public int size;

	public IntList() {
		this.data = new int[0];
		this.size = 0;
	}

	public final void ensureCapacity( int minCapacity ) {
		if( minCapacity > this.data.length ) {
			final int[] oldData = this.data;
			this.data = new int[minCapacity];
			if( this.size > 0 ) {
				final int count = minCapacity > this.size ? this.size : minCapacity;
				System.arraycopy( oldData, 0, this.data, 0, count );
			}
		}
		// Size becomes minCapacity even when nothing grows, so add reads its index before calling
		// this and sets size afterwards.
		this.size = minCapacity;
	}

	public final boolean add( int value ) {
		final int index = this.size;
		if( index == this.data.length ) {
			ensureCapacity( this.size * 3 / 2 + 4 );
		}
		this.data[index] = value;
		this.size = index + 1;
		return true;
	}
}
