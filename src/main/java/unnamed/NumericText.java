/*
 * Formats a double as plain decimal text without exponent notation, truncating to at most five
 * fraction digits. Trailing zeros are dropped, but the digit right after the point is always kept.
 * Infinities and NaN keep Double.toString's text.
 */
package unnamed;

public final class NumericText extends DoubleValue {

    public NumericText(double value) {
        super(value);
    }

    public final String toStr() {
        return asString();
    }

    public final String asString() {
        String full = Double.toString(value);
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return full;
        }
        int exp = full.indexOf('E');
        if (exp >= 0) {
            // d.dddEn is written out plainly: 1.25E7 gives 12500000.0 and 1.5E-4 gives 0.00015.
            int shift = Integer.parseInt(full.substring(exp + 1));
            int sign = full.charAt(0) == '-' ? 1 : 0;
            StringBuffer digits = new StringBuffer(full.substring(sign, sign + 1));
            digits.append(full.substring(sign + 2, exp));
            for (int i = shift; i < 0; i++) {
                digits.insert(0, '0');
            }
            while (digits.length() < shift + 2) {
                digits.append('0');
            }
            digits.insert(shift < 0 ? 1 : shift + 1, '.');
            full = full.substring(0, sign) + digits.toString();
        }
        int dot = full.indexOf('.');
        // Example: 12.300001 is cut to 12.30000 and then trimmed to 12.3, while 2.0 stays 2.0.
        int stop = Math.min(dot + 5 + 1, full.length());
        while (stop - 1 > dot + 1 && full.charAt(stop - 1) == '0') {
            stop--;
        }
        return full.substring(0, stop);
    }
}
