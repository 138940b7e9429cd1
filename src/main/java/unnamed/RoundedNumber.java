package unnamed;

public final class RoundedNumber extends NumberValue {

    public RoundedNumber(double value) {
        super(value);
    }

    public String toStringValue() {
        return toText();
    }

    public String toText() {
        return Double.toString(round5(value));
    }

    // rounds to five decimal places
    public static double round5(double d) {
        // mult ends at 100000.
        int mult = 1;
        for (int i = 0 ; i < 5 ; i++) {
            mult *= 10;
        }
        // 1.234567 becomes floor(123457.2) / 1e5 = 1.23457. The rounding stays in double, so large
        // values are not limited by an int range.
        return Math.floor(d * mult + 0.5) / mult;
    }

}
