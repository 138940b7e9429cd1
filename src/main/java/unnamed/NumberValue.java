package unnamed;

public class NumberValue extends ISObject {

	// Store the numeric value.
	final double value;

	public NumberValue(double d) {
        // the numeric double value set to "value"
		value = d;
	}

	// Convert to double.
	public final double toDouble() {
		return value;
	}

	// Convert to int.
	public final int toInt() {
		// The cast truncates toward zero, for example -2.7 gives -2. NaN gives 0, and out-of-range
		// values clamp to the int bounds.
		return (int)value;
	}

	// Convert to string.
	public String toStringValue() {
        // format the number to a string and return
        return Double.toString(value);
	}

	// Convert to text; values in scientific notation are quoted.
	public String toText() {
		String s;

		/* If the text representation is a scientific value,
         * enclose it in quotes. */
		if ((s = toStringValue()).indexOf('E') >= 0) {
			// Double.toString switches to E notation below 1e-3 or from 1e7 up. For example, 1.0E7
			// is written as "1.0E7" with the quotes.
			return new StringBuffer().append("\"").append(s).append("\"").toString();
		}
		return s;
	}

	// Return whether the value is true (nonzero).
	public final boolean toBool() {
		// NaN is not equal to 0, so NaN counts as true.
		return value != 0;
	}

	// Identify the type of ISObject.
	protected final String toDebugString() {
		return "ISDouble";
	}
}
