package unnamed;

public final class NumericText extends DoubleValue {

    public NumericText(double value) {
        super(value);
    }

    public final String toStr() {
        return asString();
    }

    /**
     * Keeps up to 5 decimals, truncated, and trims trailing zeros down to one digit. 3.14159265
     * gives "3.14159" and 2.0 gives "2.0".
     */
    public final String asString() {
        String full = Double.toString(value);
        int dot = full.indexOf('.');
        int stop = Math.min(dot + 5 + 1, full.length());
        while (stop - 1 > dot + 1 && full.charAt(stop - 1) == '0') {
            stop--;
        }
        return full.substring(0, stop);
    }
}
