/*
 * Wraps a fixed int as an ISObject and returns it as double, int, decimal text or boolean, where
 * any nonzero value is true. toString adds an "ISint:" prefix, so 7 gives "ISint:7".
 */
package unnamed;

public final class IntValue extends ISObject {
	private final int value;

	public IntValue( int value ) {
		this.value = value;
	}

	public final double toDouble() {
		return this.value;
	}

	public final int toInt() {
		return this.value;
	}

	public final String toStringValue() {
		return Integer.toString( this.value );
	}

	public final boolean toBool() {
		return this.value != 0;
	}

	public final String toString() {
		return new StringBuffer().append( "ISint:" ).append( Integer.toString( this.value ) ).toString();
	}

	protected final String toDebugString() {
		return "ISInteger";
	}
}
