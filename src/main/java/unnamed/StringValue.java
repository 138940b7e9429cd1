/*
 * Wraps a string as an ISObject. The boolean constructor stores "true" or "false", which toBool
 * reads back case-insensitively. The numeric conversions parse the text and throw
 * NumberFormatException when it is not a number.
 */
package unnamed;

public final class StringValue extends ISObject {
	public final String value;

	public StringValue( String val ) {
		this.value = val;
	}

	public StringValue( boolean value ) {
		this.value = value ? "true" : "false";
	}

	public final String toStringValue() {
		return this.value;
	}

	public final double toDouble() {
		return Double.parseDouble( this.value );
	}

	public final int toInt() {
		return Integer.parseInt( this.value );
	}

	public final boolean toBool() {
		return this.value.equalsIgnoreCase( "true" );
	}

	public final String toString() {
		return this.value;
	}

	/**
	 * Adds double quotes around the value, so abc becomes "abc".
	 */
	public final String toText() {
		return new StringBuffer().append( "\"" ).append( this.value ).append( "\"" ).toString();
	}

	protected final String toDebugString() {
		return "ISString";
	}
}
