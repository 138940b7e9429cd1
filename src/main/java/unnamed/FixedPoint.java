/*
 * Signed fixed-point arithmetic on long values whose low 24 bits hold the fraction, so ONE is 2^24
 * and 1.5 is stored as 25165824. Blending, cubic interpolation, square roots, logarithms, powers
 * of two and the arctangent are built on two primitives. multiply splits operands into whole and
 * fraction parts so that no 48-bit-shifted product is formed, and divide picks a shifting strategy
 * from the operand magnitudes. PI and the arctan coefficients are read from decimal strings by
 * parse during class initialization, and format turns values back into decimal text for exception
 * messages.
 */
package unnamed;

/**
 * Fixed point arithmetic on longs with 24 fractional bits.
 */
public final class FixedPoint
{
    private FixedPoint()
    {
    }

    /**
     * The cast to long comes before the shift; a 32-bit shift would lose high bits for any value
     * of 128 or more, since 128 << 24 is already 2^31.
     */
    public static long fromInt(final int the)
    {
        return (long) the << FIXED_POINT_BITS;
    }

    /**
     * The result fits only while the argument's magnitude stays below 2^39; larger values lose
     * high bits in the shift.
     */
    public static long fromLong(final long the)
    {
        return the << FIXED_POINT_BITS;
    }

    /**
     * Rounds to the nearest whole number by adding one half before the arithmetic shift, so ties
     * go toward positive infinity: 1.5 gives 2 and -1.5 gives -1.
     */
    public static int toInt(final long the)
    {
        return (int) ((the + ROUND_VALUE) >> FIXED_POINT_BITS);
    }

    /**
     * Reads an optional minus sign followed by decimal digits with a point or comma separator. The
     * sign is applied to the whole magnitude at the end, and null or empty input gives 0.
     */
    private static final long parse(final String str)
    {
        long value = 0;
        long fracValue = 0;
        // While the k-th fraction digit is added, decimal_position is 10^k, so each digit
        // contributes its own truncated share (digit << 24) / 10^k; for "0.5" that is (5 << 24) /
        // 10 = 8388608, exactly one half.
        int decimal_position = 10;

        boolean isFraction = false;
        boolean isNegative = false;
        int i = 0;
        final char decimal_separator = ',';

        if (null == str || 0 == str.length())
        {
            return 0;
        }

        if (str.charAt(0) == '-')
        {
            isNegative = true;
            i++;
        }

        // Reading stops after 26 characters, the sign included, or once 10^k would exceed the
        // scale factor, which allows at most eight fraction digits; further digits are ignored,
        // not rounded.
        while ((i < str.length()) && (i <= 25) && ((decimal_position / 10) <= FIXED_POINT_SCALEFACTOR))
        {
            // Both '.' and ',' switch to fraction mode; a second separator is skipped, not
            // rejected.
            if (str.charAt(i) == decimal_separator || str.charAt(i) == '.')
            {
                isFraction = true;
                i++;
                continue;
            }

            int decimal = 0;
            switch (str.charAt(i))
            {
            case '0':
                decimal = 0;
                break;
            case '1':
                decimal = 1;
                break;
            case '2':
                decimal = 2;
                break;
            case '3':
                decimal = 3;
                break;
            case '4':
                decimal = 4;
                break;
            case '5':
                decimal = 5;
                break;
            case '6':
                decimal = 6;
                break;
            case '7':
                decimal = 7;
                break;
            case '8':
                decimal = 8;
                break;
            case '9':
                decimal = 9;
                break;

            // Any other character ends parsing and returns what has been accumulated so far, so
            // "12abc" parses as 12 * ONE.
            default:
                if (isNegative)
                {
                    return -((value << FIXED_POINT_BITS) + fracValue);
                }
                return ((value << FIXED_POINT_BITS) + fracValue);
            }

            if (!isFraction)
            {
                // Whole digits accumulate as a plain integer that is shifted into place only at
                // the end.
                value = value * 10 + decimal;
            }
            else
            {
                // The int shift is wide enough here, because 9 << 24 is still below 2^31.
                fracValue += (decimal << FIXED_POINT_BITS) / decimal_position;
                decimal_position *= 10;
            }
            i++;
        }

        if (isNegative)
        {
            return -((value << FIXED_POINT_BITS) + fracValue);
        }
        return ((value << FIXED_POINT_BITS) + fracValue);
    }

    /**
     * Writes the sign, the whole part and, when the fraction is non-zero, up to seven decimal
     * digits. Each digit is the whole part left after multiplying the remaining fraction by ten,
     * so digits are truncated, not rounded, and output stops early once the fraction reaches zero;
     * ONE / 2 becomes "0.5".
     */
    private static final String format(final long the)
    {
        String result = "";
        int decimal = 10;
        long tmpValue = the;

        if (the < 0)
        {
            result += "-";
            // The magnitude is formatted so that the whole part comes from a positive shift;
            // shifting a negative value would round toward negative infinity.
            tmpValue = -the;
        }

        result += Long.toString(tmpValue >> FIXED_POINT_BITS);

        if ((tmpValue & FRACTION_BITMASK) == 0)
        {
            return result;
        }

        result += ".";
        tmpValue &= FRACTION_BITMASK;

        while ((decimal < FIXED_POINT_SCALEFACTOR) && (tmpValue != 0))
        {
            tmpValue *= 10;
            decimal *= 10;
            result += Long.toString(tmpValue >> FIXED_POINT_BITS);
            tmpValue &= FRACTION_BITMASK;
        }

        return result;
    }

    /**
     * The decimal point in fixed point notation.
     */
    private static final int FIXED_POINT_BITS = 24;

    /**
     * The one value.
     */
    private static final long ONE = 1L << FIXED_POINT_BITS;

    /**
     * Read from text during class initialization, so only the first eight fraction digits take
     * effect.
     */
    private static long PI = parse("3.14159265358979323846");

    /**
     * Coefficients for arctan()
     */
    private static final long ATAN_COEF_B = parse("-6.9888366207752135");

    /**
     * The comma is accepted as a decimal separator. Of the eight fraction digits read, the 3
     * contributes (3 << 24) / 10^7 = 5 and the 1 contributes 0, so this coefficient is 5 units of
     * the last bit.
     */
    private static final long ATAN_COEF_C = parse("0,000000314559995508649281");

    private static final long ATAN_COEF_D = parse("2.84446368839622429");

    private static final long ATAN_COEF_E = parse("0.826399783297673451");

    private static final long ATAN_COEF_F = parse("0.05030176425872175099");

    private static final long ATAN_COEF_G = parse("0.1471039133652469065841349249");

    private static final long ATAN_COEF_H = parse("0.644464067689154755092299698");

    /**
     * Linear interpolation with value1 as the fixed-point weight: 0 returns startValue, ONE
     * returns endValue and ONE / 2 returns the midpoint.
     */
    public static final long blend(final long value1, final long startValue, final long endValue)
    {
        return multiply(ONE - value1, startValue) + multiply(value1, endValue);
    }

    /**
     * Eases between startValue and endValue with the weight (1 - cos(t*PI)) / 2, computed as
     * sin(t*PI + PI/2). A t of 0 gives startValue, ONE gives endValue and ONE / 2 gives the
     * midpoint, and the slope is zero at both ends.
     */
    public static final long blendSine(final long value1, final long startValue, final long endValue)
    {
        long value = value1;
        // Java's % keeps the sign of the dividend, so the remainder lies strictly between -2*PI
        // and 2*PI, and the two corrections bring it into [-PI, PI]. For t = ONE the angle is
        // 3*PI/2, which is folded to -PI/2 and gives a sine of -1.
        value = (multiply(value, PI) + PI / 2) % (2 * PI);

        if (value < -PI)
        {
            value += (2 * PI);
        }

        if (value > PI)
        {
            value -= (2 * PI);
        }

        // sine from its Taylor series
        final long yy = multiply(value, value);

        // tmp carries the odd powers x^3, x^5 and so on up to x^11, and the last line adds the
        // x^13 term; each term is divided by its factorial as a plain long, which leaves the
        // fixed-point scale unchanged.
        long tmp = multiply(value, yy);
        value -= tmp / 6;

        tmp = multiply(tmp, yy);
        value += tmp / 120;

        tmp = multiply(tmp, yy);
        value -= tmp / 5040;

        tmp = multiply(tmp, yy);
        value += tmp / 362880;

        tmp = multiply(tmp, yy);
        value -= tmp / 39916800;

        value += multiply(tmp, yy) / 6227020800L;

        // Maps a sine of 1 to weight 0 and a sine of -1 to weight ONE.
        value = (ONE - value) / 2;
        return multiply(ONE - value, startValue) + multiply(value, endValue);
    }

    /**
     * Cubic interpolation.
     *
     * @param v is the interpolating value, 0 <= v <= 1.
     */
    public static final long cubicInterpolate(final long v, final long p01, final long p02, final long p11, final long p12)
    {
        // These are the coefficients of a cubic that runs from p02 at v = 0 to p11 at v = ONE,
        // with p01 and p12 as the outer neighbours that shape the slopes. At v = ONE the sum a3 +
        // a2 + a1 + a0 reduces to exactly p11.
        final long a3 = p12 - p11 - p01 + p02;
        final long a0 = p02;
        final long a1 = p11 - p01;
        final long a2 = p01 - p02 - a3;

        final long v2 = multiply(v, v);
        final long v3 = multiply(v2, v);

        return multiply(a3, v3) + multiply(a2, v2) + multiply(a1, v) + a0;
    }

    /**
     * Square root of an integer value, returned in fixed point; no large divides needed.
     */
    public static final long quickSqrt(final long val)
    {
        // The input is a plain integer, not a fixed-point value, and the result is in fixed point.
        // Negative input throws, and 0 yields 0 because no fraction bit is ever kept.
        if (val < 0)
        {
            throw new IllegalArgumentException(val + " is invalid for quicksqrt()");
        }

        long x = 1;
        int bits = 1;
        // Finds the smallest power of two x whose square reaches val; bits then equals log2(x) +
        // 1, capped at 31.
        while ((x * x) < val && bits < 31)
        {
            bits++;
            x = x << 1;
        }

        // Check for perfect square
        if (x * x == val)
        {
            return x << FIXED_POINT_BITS;
        }

        // Binary search for the whole part. guess starts at x / 2, whose top bit is bits - 2, so
        // the first bit tried is bits - 3; a bit is kept while the square stays below val, and an
        // exact square returns at once. For val = 9, x is 4, guess is 2, and trying 3 hits 9
        // exactly.
        long min = x >> 1;
        long guess = min;
        long guess2;
        long testGuess;

        bits -= 3;

        while (bits >= 0)
        {
            testGuess = guess | (1 << bits);
            guess2 = testGuess;

            long sq = guess2 * guess2;

            if (sq == val)
            {
                return testGuess << FIXED_POINT_BITS;
            }
            else if (sq < val)
            {
                guess = testGuess;    // min value
            }
            bits--;
        }

        // Result will be a multiple of 1/SCALEFACTOR
        // Please note, low numbers won't use all the below bits
        if (guess > 524288) // roughly where range is exceeded when adding on later bits
        {
            return guess << FIXED_POINT_BITS;
        }
        else
        {
            guess2 = guess * guess;
        }

        // The fraction bits are set one at a time from bit 23 down. (guess + e/ONE)^2, scaled by
        // ONE, expands to guess^2 * ONE + 2 * guess * e + e^2 / ONE, and a bit stays only while
        // that is still below val scaled by ONE. For val = 2 this gives about 1.41421 * ONE.
        long guess2_20_bit = guess2 << FIXED_POINT_BITS;
        long estimate = 0;
        long lastguess;

        long value20_bit = val << FIXED_POINT_BITS;

        for (int i = 23; i >= 0; i--)
        {
            lastguess = estimate;
            estimate = lastguess | (1 << i);

            long estimate2_20_bit = guess2_20_bit
                + 2 * guess * estimate + ((estimate * estimate) >> FIXED_POINT_BITS);

            if (estimate2_20_bit >= value20_bit)
            {
                estimate = lastguess;
            }
        }

        return (guess << FIXED_POINT_BITS) + estimate;
    }

    /**
     * Uses the same bit-by-bit search as quickSqrt, but val is already fixed point, so squares are
     * shifted by 24 bits before comparing and the whole-part search stops at 19 bits. sqrt2(4 *
     * ONE) returns 2 * ONE at once, and sqrt2(2 * ONE) gives about 1.41421 * ONE.
     */
    private static final long sqrt2(final long val)
    {
        if (val < 0)
        {
            throw new IllegalArgumentException(format(val) + " is invalid for sqrt()");
        }

        long x = 1;
        int bits = 1;
        while ((((x * x)) << FIXED_POINT_BITS) < val && bits < 19)
        {
            bits++;
            x = x << 1;
        }

        // Check for perfect square
        if (x * x << FIXED_POINT_BITS == val)
        {
            return x << FIXED_POINT_BITS;
        }

        long min = x >> 1;
        long guess = min;
        long testGuess;

        bits -= 3;

        while (bits >= 0)
        {
            testGuess = guess | (1 << bits);

            if (testGuess * testGuess << FIXED_POINT_BITS == val)
            {
                return testGuess << FIXED_POINT_BITS;
            }
            else if (testGuess * testGuess << FIXED_POINT_BITS < val)
            {
                guess = testGuess;    // min value
            }
            bits--;
        }

        // Result will be a multiple of 1/SCALEFACTOR
        // Please note, low numbers won't use all the below bits
        long guess2 = guess * guess << FIXED_POINT_BITS;
        long estimate = 0;
        long lastguess;

        // val is itself the scaled target here, so the fraction loop compares against it directly
        // instead of shifting it again.
        for (int i = FIXED_POINT_BITS - 1; i >= 0; i--)
        {
            lastguess = estimate;
            estimate = lastguess | (1 << i);

            long estimate2 = guess2
                + 2 * guess * estimate + ((estimate * estimate) >> FIXED_POINT_BITS);

            if (estimate2 >= val)
            {
                estimate = lastguess;
            }
        }
        return (guess << FIXED_POINT_BITS) + estimate;
    }

    /**
     * Returns x / y in fixed point, that is (x << 24) / y, choosing a path by magnitude so that
     * the shifted dividend does not overflow; a y of zero throws ArithmeticException.
     */
    public static final long divide(final long x, final long y)
    {
        if (0 == y)
        {
            throw new ArithmeticException("Divide by zero");
        }

        // A dividend below 2^39 can be shifted by 24 bits and stay below 2^63, and a divisor of at
        // least ONE keeps the quotient no larger than |x|. divide(3 * ONE, 2 * ONE) computes (3 <<
        // 48) / (2 << 24), which is 1.5 * ONE.
        if ((Math.abs(x) < (1L << 39)) && (Math.abs(y) >= (1L << FIXED_POINT_BITS)))
        {
            return (x << FIXED_POINT_BITS) / y;
        }
        else if (Math.abs(y) < (1L << FIXED_POINT_BITS))
        {
            // For |y| below ONE, x is multiplied by the fixed-point reciprocal ONE * ONE / y,
            // which is truncated before the multiply.
            return multiply(x, (1L << (FIXED_POINT_BITS + FIXED_POINT_BITS)) / y);
        }
        else if (Math.abs(y) >= (1L << (FIXED_POINT_BITS + FIXED_POINT_BITS)))
        {
            // A divisor of 2^48 or more has its fraction bits dropped, leaving an integer that
            // divides x straight into fixed point.
            return x / (y >> FIXED_POINT_BITS);
        }
        else
        {
            // Here quotient holds the truncated integer quotient. The remainder is smaller than
            // |y|, which is below 2^48.
            final long quotient = x / y;
            // Splitting x into quotient * y + remainder means only the remainder needs the 24-bit
            // shift. When even the remainder is too large to shift, y's fraction bits are dropped
            // for that part.
            final long remainder = x - y * quotient;

            if (Math.abs(remainder) < (1L << 39)) // we are now safe
            {
                return (quotient << FIXED_POINT_BITS) + (remainder << FIXED_POINT_BITS) / y;
            }
            else
            {
                return (quotient << FIXED_POINT_BITS) + remainder / (y >> FIXED_POINT_BITS);
            }
        }
    }

    /**
     * Splits each operand into a floored whole part and a fraction in [0, ONE), then sums the four
     * partial products; only the fraction-by-fraction term, which is below 2^48, is shifted back.
     * For -1.5 * 2, x has whole part -2 and fraction ONE / 2, giving (-4 << 24) + 2 * (ONE / 2) =
     * -3 * ONE.
     */
    private static final long multiply(final long x, final long y)
    {
        final long xwhole = x >> FIXED_POINT_BITS;
        final long xfrac = x - (xwhole << FIXED_POINT_BITS);
        final long ywhole = y >> FIXED_POINT_BITS;
        final long yfrac = y - (ywhole << FIXED_POINT_BITS);

        return (xwhole * ywhole << FIXED_POINT_BITS) + xwhole * yfrac + xfrac * ywhole + ((xfrac * yfrac) >> FIXED_POINT_BITS);
    }

    /**
     * Returns logarithm with base base.
     */
    public static final long log2(final long base, final long val)
    {
        // Computes the logarithm of val to the given base, not only base two, with both in fixed
        // point. val must be positive and base must be above ONE, or IllegalArgumentException is
        // thrown.
        if (val <= 0)
        {
            throw new IllegalArgumentException("val=" + format(val) + " is undefined for log()");
        }

        if (base <= FIXED_POINT_SCALEFACTOR)
        {
            throw new IllegalArgumentException("base=" + format(base) + " is undefined for log()");
        }

        if (val >= FIXED_POINT_SCALEFACTOR)
        {
            // Do the easy case first (The result is positive)

            int result = 0;
            long div = val;

            // Counts how many times base divides into val to get the whole part of the result; div
            // ends below base.
            while (div >= base)
            {
                div = divide(div, base);
                result++;
            }

            if (div == 0)
            {
                return ((long) result) << FIXED_POINT_BITS;
            }

            // Result will be a multiple of 1/SCALEFACTOR
            // Please note, low numbers won't use all the below bits
            long res2 = 0;

            long testBit = ONE / 2;

            // Squaring div doubles its logarithm, so whether the square reaches base decides the
            // next binary digit of the fraction, from ONE / 2 downward. Dividing by base keeps div
            // below base for the next round. For base 2 * ONE and val 8 * ONE, div becomes ONE
            // after three divisions, no bit is set, and the result is 3 * ONE.
            while (testBit > 0)
            {
                div = multiply(div, div);

                if (div >= base)
                {
                    div = divide(div, base);
                    res2 += testBit;
                }
                testBit /= 2;
            }

            return (((long) result) << FIXED_POINT_BITS) + res2;
        }
        else
        {
            // Need to compute an approximation to a negative number from
            // log()'s "strange" point-of-view
            int result = 0;
            // For val below ONE, val is multiplied by base until it exceeds ONE. result counts
            // each multiplication after the first as minus one, and the fraction of log(newVal) is
            // then found by the same squaring loop.
            long newVal = multiply(val, base);

            while (newVal <= FIXED_POINT_SCALEFACTOR)
            {
                newVal = multiply(newVal, base);
                result--;
            }

            if (newVal == 0)
            {
                // This check probably isn't needed
                return ((long) result) << FIXED_POINT_BITS;
            }

            // Result will be a multiple of 1/SCALEFACTOR
            // Please note, low numbers won't use all the below bits
            long res = 0;

            long testBit = ONE / 2;

            while (testBit > 0)
            {
                newVal = multiply(newVal, newVal);

                if (newVal >= base)
                {
                    newVal = divide(newVal, base);

                    res += testBit;
                }
                testBit /= 2;
            }

            // Turns the fraction bits into the amount subtracted from result, so the return value
            // is result - 1 + (res + 1) / ONE. For base 2 and val 0.5, newVal reaches 2 after one
            // extra multiplication (result -1) and every fraction bit is set (res = ONE - 1), so
            // res becomes 0 and the result is exactly -ONE.
            res = FIXED_POINT_SCALEFACTOR - res - 1;

            return (((long) result) << FIXED_POINT_BITS) - res;
        }
    }

    /**
     * Computes 2^exp for an integer exponent.
     *
     * @param exp
     * @return 2^exp
     */
    private static final long powInt(final int exp)
    {
        final long base = 2 * ONE;

        if (base == 0)
        {
            if (exp > 0)
            {
                return 0;
            }
            throw new IllegalArgumentException("base == 0 and exp <= 0 is undefined.");
        }

        // A negative exponent takes the reciprocal of the positive power, so -3 gives divide(ONE,
        // 8 * ONE) = ONE / 8. Results fit a long only for exponents up to 38, since 2^39 * ONE
        // reaches 2^63.
        if (exp > 0)
        {
            return pow(base, exp);
        }

        if (exp < 0)
        {
            return divide(ONE, pow(base, -exp));
        }

        //  exp == 0
        return ONE;
    }

    /**
     * Exponentiation by squaring, which needs exp of at least 1: an exp of 0 is even and halves to
     * 0, so it never reaches the base case. pow(b, 5) is b * pow(b, 4), and pow(b, 4) squares
     * pow(b, 2).
     */
    private static final long pow(final long base, final int exp)
    {
        if (exp == 1)
        {
            return base;
        }

        if ((exp & 1) == 0) // even
        {
            final long tmp = pow(base, exp / 2);
            return multiply(tmp, tmp);
        }

        // odd
        return multiply(base, pow(base, exp - 1));
    }

    /**
     * Computes 2^x.
     * @param exp
     * @return base^exp, where base = 2
     */
    public static final long exp(final long exp)
    {
        // Raises 2 to a fixed-point exponent. Whole exponents go straight to powInt; otherwise the
        // exponent is split into floor and fraction, and the fraction's power is found by
        // bisection with successive square roots of two.
        final long base = 2 * ONE;

        if (base == 0 && exp > 0)
        {
            return 0;
        }

        if ((exp & FRACTION_BITMASK) == 0)
        {
            return powInt((int) (exp >> FIXED_POINT_BITS));
        }

        if (base == 0 && exp <= 0)
        {
            throw new IllegalArgumentException("base == 0 and exp <= 0 is undefined.");
        }

        if (base < 0)
        {
            throw new IllegalArgumentException("base < 0 and non-integer exp is undefined.");
        }

        // ~FRACTION_BITMASK is an int that widens to a long with all high bits set, so expPart is
        // the floor of exp and fracPart lies in [0, ONE); for exp = -0.5 these are -1 and 0.5.
        final long expPart = exp & ~FRACTION_BITMASK;
        final long fracPart = exp - expPart;

        long res = powInt((int) (expPart >> FIXED_POINT_BITS));

        // Bisect the fractional part, stepping with repeated square roots of the base
        long half = 1 << (FIXED_POINT_BITS - 1);
        // half is the exponent fraction that result currently represents, starting at 0.5 with
        // result = 2^floor * sqrt(2). Each round takes the next root (2^(1/4), 2^(1/8), and so on)
        // and moves half and result up or down together until half equals fracPart. For a fraction
        // of 0.75, the first round raises half to 0.75 and result to 2^0.75, and the next round
        // returns it.
        long testPower = 1 << (FIXED_POINT_BITS - 1);
        long basePwr = sqrt2(base);
        long result = multiply(res, basePwr);

        for (int i = 0; i < FIXED_POINT_BITS; i++)
        {
            testPower /= 2;
            basePwr = sqrt2(basePwr);

            if (fracPart == half)
            {
                return result;
            }

            if (fracPart < half)
            {
                half -= testPower;
                result = divide(result, basePwr);
            }
            else if (fracPart > half)
            {
                half += testPower;
                result = multiply(result, basePwr);
            }
        }

        return result;
    }

    /**
     * Returns the square of a FP value.
     */
    public static final long square(final long the)
    {
        return multiply(the, the);

    }

    /**
     * Arctangent in radians of a fixed-point value. Negative input uses atan(-a) = -atan(a), and
     * input above ONE uses atan(a) = PI/2 - atan(1/a), so the rational approximation is only
     * evaluated on [0, ONE].
     */
    private static final long arctan(final long ain1)
    {
        long ain = ain1;

        boolean isFrac = false;
        boolean isNeg = false;

        if (ain < 0)
        {
            isNeg = true;
            ain = -ain;
        }

        if (ain > ONE)
        {
            isFrac = true;
            ain = FixedPoint.divide(ONE, ain);
        }

        // Evaluates -F * (B + a)(C + a)(D + E*a + a^2) / (1 + G*a + H*a^2) from the parsed
        // coefficients.
        final long mag5 = (multiply(ATAN_COEF_B + ain, ATAN_COEF_C + ain));
        final long mag6 = (ATAN_COEF_D + multiply(ATAN_COEF_E, ain) + multiply(ain, ain));
        final long mag7 = multiply(multiply(mag5, mag6), ATAN_COEF_F);
        final long mag8 = (ONE + multiply(ATAN_COEF_G, ain) + multiply(ATAN_COEF_H, multiply(ain, ain)));
        final long mag9 = -FixedPoint.divide(mag7, mag8);

        if (isFrac)
        {
            if (isNeg)
            {
                return -(PI / 2 - mag9);
            }

            return PI / 2 - mag9;
        }

        if (isNeg)
        {
            return -mag9;
        }

        return mag9;
    }

    /**
     * Two argument arctangent.
     */
    public static final long atan2(final long y, final long x)
    {
        // Returns atan(x / y) with quadrant correction: the angle from the positive y axis turning
        // toward positive x, in (-PI, PI]. Positive x with zero y gives PI / 2, zero x with
        // negative y gives PI, and both zero also return PI.
        if (x == 0)
        {
            if (y > 0)
            {
                return 0;
            }
            else
            {
                return PI;
            }
        }

        if (y == 0)
        {
            if (x > 0)
            {
                return PI / 2;
            }
            else
            {
                return -PI / 2;
            }
        }

        if (y < 0)
        {
            if (x > 0)
            {
                // With y negative the quotient x / y points the opposite way, so PI is added or
                // subtracted to land in the half that matches the sign of x.
                return arctan(FixedPoint.divide(x, y)) + PI;
            }

            return arctan(FixedPoint.divide(x, y)) - PI;
        }

        return arctan(FixedPoint.divide(x, y));
    }

    public static final long toDegrees(final long the)
    {
        // Multiplies by 180 as a plain integer before the single fixed-point divide by PI; the
        // product fits only while |the| stays below about 2^55.
        return divide(the * 180, PI);
    }

    private static final int FRACTION_BITMASK = (1 << FIXED_POINT_BITS) - 1;

    /**
     * These are constant expressions, so they are already set when the static fields declared
     * earlier call parse during class initialization.
     */
    private static final int FIXED_POINT_SCALEFACTOR = 1 << FIXED_POINT_BITS;

    private static final long ROUND_VALUE = 1 << (FIXED_POINT_BITS - 1);
}
