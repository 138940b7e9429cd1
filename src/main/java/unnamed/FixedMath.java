package unnamed;

/** 
 *  Math functions using fixed point Integers. A fixed point number is simply an 
 *  integer with an implied multiplier. The bits of the integer are partitioned 
 *  into the integer and fractional part.  
 *  All of these functions assume a 24 bit fractional part.
 *  (All of these calculations are done using integer calculations no floating 
 *  point is used.)
 */
public final class FixedMath {
  
  // The multiplier for the 24 bits below the decimal point
  private static final long fMult = (1 << 24);
  /**
   * parse reads fMult, so fMult must stay declared above PI; parse keeps only 8 fractional digits,
   * so PI is exact to about 1e-7.
   */
  public static final long PI = parse("3.14159265358979323846");
  
  /**
   * The class holds only static functions and is never instantiated.
   */
  private FixedMath() {}

  /** Creates a Fixed point number from an integer 
   */ 
  public static long fromInt(int value) {
    return (((long) (value)) << 24);
  }

  /** Creates a Fixed point number from an long 
   */ 
  public static long fromLong(long value) {
      // Only |value| < 2^39 fits after the shift; larger values lose their top bits.
      return (value << 24);
  }
  
  /**
   * Parses a decimal string ('.' or ',' as separator) into a fixed point
   * number without using floating point numbers.
   */
  public static long parse(String num) {
    // Null or empty input gives 0, and so does a lone "-".
    if (num == null || num.length() == 0) return 0;
    long integer = 0, dec = 0;
    int mult = 10;
    boolean negative = false;
    boolean decimal = false;
    int index = 0;
    if (num.charAt(0) == '-') {
      negative = true;
      index += 1;
    }
    // The loop stops after 26 characters, or once 8 fractional digits are read (mult reaches 10^9
    // and mult/10 exceeds fMult), so later digits are ignored.
    while (index < num.length() && index <= 25 && (mult / 10) <= fMult) {
      if (num.charAt(index) == ',' || num.charAt(index) == '.') {
        decimal = true;
        index += 1;
        continue;
      }
      int digit;
      switch(num.charAt(index)) {
        case '0':
          digit = 0;
          break;
        case '1':
          digit = 1;
          break;
        case '2':
          digit = 2;
          break;
        case '3':
          digit = 3;
          break;
        case '4':
          digit = 4;
          break;
        case '5':
          digit = 5;
          break;
        case '6':
          digit = 6;
          break;
        case '7':
          digit = 7;
          break;
        case '8':
          digit = 8;
          break;
        case '9':
          digit = 9;
          break;
        default:
          // The first character that is not a digit or separator ends the parse, returning what
          // was read so far.
          if (negative) return -((integer<<24) + dec);
          return (integer<<24) + dec;
      }
      if (!decimal) {
        integer = integer * 10 + digit;
      } else {
        // Each digit's share is truncated on its own, e.g. "1.5" gives (5 << 24) / 10 = 8388608,
        // so the result is 25165824 (1.5 * 2^24).
        dec += ((long) ((digit << 24) / mult));
        mult *= 10;
      }
      index += 1;
    }
    if (negative) return -((integer<<24) + dec);
    return (integer<<24) + dec;
  }
  
  public static String toString2(long value) {
    String rv = "";
    
    if (value < 0) {
      rv += "-";
      value = -value;
    }
    rv += Long.toString(value >> 24);
    if ((value & 0x00ffffff) == 0) return rv; 
    rv += ".";
    // Multiplier this keeps track of how many trailing zeroes we could have.
    long mult = 10;
    value = value & 0x00ffffff;
    
    // At most 7 fractional digits are printed, each truncated rather than rounded; 1.5 prints as
    // "1.5".
    while (mult < fMult && value != 0) {
      value = value * 10;
      rv +=  Long.toString(value >> 24);
      mult *= 10;

      value = value & 0x00ffffff;
    }
    return rv;
  }

  /** interpolate linearly between a and b.
   * @param x a number between 0 and 1 
   * @param a number
   * @param b number
   * @return (1-x)*a + x*b
   */ 
  public static long interpolate(long x, long a, long b) {
    // x = 0 gives a and x = fMult (1.0) gives b.
    return (multiply(fMult - x, a) + multiply(x, b));
  }

  /** Interpolate cosinusoidally  
   * @param x a number between 0 and 1 
   * @param a number
   * @param b number
   */ 
  public static long cosineInterpolate(long x, long a, long b) {
    // Map x to between 0 and PI
    x = multiply(x, FixedMath.PI);
    // Make cos(0) -> 0, cos(PI) -> 2
    x = fMult - FixedMath.cos(x);
    // Map from 0 to 2 -> 0 to 1
    x /= 2;
    return (multiply(fMult - x, a) + multiply(x, b));
  }
  
  /** cubical interpolation
   * @param x a number between 0 and 1 
   * @param v0 number
   * @param v1 number
   * @param v2 number
   * @param v3 number 
   * @return interpoation 
   */ 
  public static long cubicInterpolate(long x, long v0, long v1, long v2, long v3) {
    long p = (v3 - v2) - (v0 - v1);
    long r = (v0 - v1) - p;
    long q = v2 - v0;

    // At x = 0 this yields v1, and at x = 1 it yields p + r + q + v1 = v2.
    return multiply(multiply(multiply(x, x), x), p) + multiply(multiply(x, x), r) + multiply(x, q) + v1; 
  }

  /** Fixed point sqrt. This is just a quick and dirty work in progress. Improve
   * 
   * @param fval
   * @return sqrt(fval)
   */
  public static long quickSqrt(long fval) {
    // fval is read as a plain integer, not fixed point, and the result is fixed point:
    // quickSqrt(16) returns 4 << 24.
    if (fval < 0) throw new IllegalArgumentException(fval+ " is invalid for quicksqrt()");
    
    long val = 1;
    int pos = 1;

    //Get an approximate.
    while ((val*val) < fval && pos < 31) {
      val = val << 1;
      pos++;
    }
    
    if ((val * val) == fval) return (val << 24);
    
    val = val >> 1;
    //The next bit has to be between pos - 3 and pos.
    pos = pos - 3;
    
    //If it equals the original then this is the lowerbound.
    // Keep adding bits as long as for the three highest bits 
    // xxx; val*val <fval. So for example 0xxx: then if the square of that is less than    // fval add the next bit. 
    // 
    long test = 0;
    while (pos >= 0) {
      test = val | (1 << pos);
      
      if ((test * test) == fval) return (test << 24);
      if (test * test < fval) val = test;
      pos--;
    }
    // Roots above 2^19 are returned without a fractional part.
    if (val > 512*1024) return (val << 24);
    
    //Do the rest...
    // find solve (x_0+e)**2 = fval
    long oval = val;
    long olval = ((val * val) << 24);
    long target = (fval << 24);
    //Now solve (x+e)**2 = fval
    //olval + 2valf + (val*val >> 24) = target
    long e = 0;
    // Finds the 24 fractional bits e, most significant first, keeping the largest e whose square
    // stays below the target.
    for (int i=23; i >= 0;i--) {
      long b = 1 << i;
      long te = e | b;
      long v = (olval + 2*te*oval + ((te*te)>>24));
      
      if (v < target) e = te;
    }
    return ((oval << 24) + e);
  }

  /** Fixed point sqrt.
   * 
   * @param fval
   * @return sqrt(fval), found bit by bit.
   */
  private static long sqrt2(long fval) {
    // Unlike quickSqrt, fval is fixed point here: the squares are shifted by 24 bits before they
    // are compared.
    if (fval < 0) throw new IllegalArgumentException(toString2(fval) + " is invalid for sqrt()");
    
    long val = 1;
    int pos = 1;

    //Get an approximate.
    while ((((val*val) << 24) < fval) && pos < 19) {
      val = val << 1;
      pos++;
    }
    if (((val * val) << 24) == fval) return (val << 24);
    
    val = val >> 1;
    //The next bit has to be between pos - 3 and pos.
    pos = pos - 3;
    
    //If it equals the original then this is the lowerbound.
    // Keep adding bits as long as for the three highest bits 
    // xxx; val*val <fval. So for example 0xxx: then if the square of that is less than    // fval add the next bit. 
    // 
    long test = 0;
    while (pos >= 0) {
      test = val | (1 << pos);
      
      if (((test * test) << 24) == fval) return (test << 24);
      if (((test * test) << 24) < fval) val = test;
      pos--;
    }
    
    //Do the rest...
    // find solve (x_0+e)**2 = fval
    long oval = val;
    long olval = ((val * val) << 24);
    //Now solve (x+e)**2 = fval
    //olval + 2valf + (val*val >> 24) = target
    long e = 0;
    for (int i=23; i >= 0;i--) {
      long b = 1 << i;
      long te = e | b;
      long v = (olval + 2*te*oval + ((te*te)>>24));
      
      if (v < fval) e = te;
    }
    return ((oval << 24) + e);
  }
      
  /** Fixed point division. Applies various heuristic to increase the accuracy.
   * @param fu0
   * @param fu1
   * @return fu0 / fu1
   */
  public static long divide(long fu0, long fu1) {
    if (fu1 == 0) throw new ArithmeticException("Divide by zero");
    // 549755813888 is 2^39, so fu0 << 24 cannot overflow. For example, divide(3 << 24, 2 << 24) =
    // (3 << 48) / (2 << 24) = 1.5 * 2^24.
    if (Math.abs(fu0) < 549755813888L && Math.abs(fu1) >= fMult) return ((fu0 << 24)/fu1);
    
    if (Math.abs(fu1) < fMult) {
    //Multiply by the reciprocal.
      return (multiply(fu0, ((fMult*fMult)/fu1)));
    }
    // For divisors of 2^24 (as a value) and above, only the integer part of fu1 is used.
    if (Math.abs(fu1) >= (fMult * fMult)) return (fu0/(fu1 >> 24));
    
    // Splits the result into a whole quotient d and a remainder r, so that each part can be
    // shifted without overflow.
    long d = fu0/fu1;
    long r = (fu0 - (d*fu1));
    if (Math.abs(r) < 549755813888L) return ((d << 24) + (r << 24)/fu1);
    return ((d << 24) + (r/(fu1>> 24)));
  }  

  /**
   * Arithmetic shift floors, so r0 and r1 stay in [0, 2^24) even for negatives. The l0*l1 term
   * overflows once |l0 * l1| reaches 2^39. For example, 1.5 * 2 gives (2 << 24) + 2^23 * 2 = 3 <<
   * 24.
   */
  private static long multiply(long fu0, long fu1) {
    //We assume that numbers are small enought to multiply
    long l0, r0, l1,r1;
    l0 = fu0 >> 24;
    r0 = fu0 - (l0 << 24);
    l1 = fu1 >> 24;
    r1 = fu1 - (l1 << 24);
    return ((l0*l1 << 24) + l0*r1 + r0*l1 + ((r0*r1) >> 24));
  }

  /** Fixed point log to the given base
   * @param base
   * @param val
   * @return
   */
  public static long log2(long base, long val) {
    if (val <= 0) {
        throw new IllegalArgumentException("val="+toString2(val)+ " is undefined for log()");
    }
    // base must be greater than 1.0.
    if (base <= fMult) {
        throw new IllegalArgumentException("base="+toString2(base)+ " is undefined for log()");
    }
    long res = 0;
    long i = 0;
    
    if (val >= fMult) {
      while (val >= base) {
        val = divide(val, base);
        i++;
      }
      if (val == 0) return (i << 24);
      //Assume the value f = 0 xxxx...
      for (long tmu = (1<<23);tmu > 0;tmu = (tmu >> 1)) {
        val = multiply(val,val);
        if (val >= base) {
          val = divide(val,base);
          res = res + tmu;
        }
      }
      return ((i << 24) + res);
    }
    //Now we deal with values less than 1 or f.  
    //We shift the number up
    val = multiply(val, base);
    while (val <= fMult) {
      val = multiply(val, base);
      i--;
    }
    
    if (val == 0) return (i << 24);
    
    //Assume the value f = 10 xxxx...
    for (long mu = (1<<23);mu>0;mu=(mu>>1)) {
      val = multiply(val, val);
      if (val >= base) {
        val = divide(val, base);
        res = res + mu;
      }
    }
    //Now add to i
    
    return ((i << 24) - (fMult - res - 1)); 
  }

  private static long powInt(long base, int exp) {
    if (base == 0) {
      if (exp > 0) return 0;
      throw new IllegalArgumentException("base == 0 and exp <= 0 is undefined.");
    }
    if (exp > 0) {
      return powIntRecursive(base, exp);
    }
    if (exp < 0) {
      return (divide(fMult,powIntRecursive(base, -exp)));
    }
    return fMult;
  }
  
  /**
   * exp must be at least 1; exp 0 would recurse without end. powInt guarantees this.
   */
  private static long powIntRecursive (long base, int exp) {
    if (exp == 1) return base;
    if ((exp & 1) == 0) {
      long t = powIntRecursive(base, exp/2);
      return multiply(t,t);
    } else { 
      return multiply(base,powIntRecursive(base, exp - 1));
    }
  }
  
  
  public static long pow(long x, long y) {
    if (x == 0 && y > 0) return 0;    
    // If this is an integer then we can use the result above
    if ((y & 0x00ffffff) == 0) return powInt(x, (int) (y >> 24));


    if (x == 0 && y <= 0) throw new IllegalArgumentException("base == 0 and exp <= 0 is undefined.");
    if (x < 0) throw new IllegalArgumentException("base < 0 and non-integer exp is undefined.");
    
    // 0xff000000 is an int literal, sign-extended to long, so the mask keeps every bit above the
    // fraction. integerExp is floor(y), and fracExp lies in [0, 1).
    long integerExp = ((y & 0xff000000) >> 24); 
    long fracExp = y - (y & 0xff000000);
    long exp = 8388608;
    long exp2 = 8388608;
    long et = sqrt2(x);
    // Starts from the exponent integerExp + 0.5 and then moves by halving steps toward the exact
    // value. pow(4.0, 0.5) returns 2.0 on the first comparison.
    long result = multiply(FixedMath.powInt(x, (int) integerExp), et);
    //Have x**(integerExp + exp); approach the fractional exponent by halving steps
    for (int i = 0; i < 24; i++) {
      exp2 = exp2 / 2;
      et = sqrt2(et);
      if (fracExp == exp) return result;
      if (fracExp < exp) {
        exp = (exp - exp2);
        result = divide(result, et);
      } else if (fracExp > exp) {
        exp = (exp + exp2);
        result = multiply(result, et);
      }
    }
    return result;
  }
        
  public static long square(long fu0) {
    return multiply(fu0, fu0);
  }
  
  public static long sin(long angle) {
    // Reduce the angle to -PI..PI and use a Taylor series expansion
    long m = ((angle) % (2 * PI));
    // Java's % keeps the sign of the dividend, so both signs are folded into -PI..PI.
    if (m < -PI) m = m + (2 * PI);
    if (m > PI) m = m - (2 * PI);
    
    long x = multiply(m, m);
    long valx = m;
    long sum = m;
    //Calculate the taylor expansion up to the 13th power.
    valx = multiply(valx, x);
    // Divides the fixed point term by plain integer factorials, so no multiply is needed.
    sum = sum - (valx / 6);
    valx = multiply(valx, x);
    sum = sum + (valx / 120);
    valx = multiply(valx, x);
    sum = sum - (valx / 5040);
    valx = multiply(valx, x);
    sum = sum + (valx / 362880);
    valx = multiply(valx, x);
    sum = sum - (valx / 39916800);
    valx = multiply(valx, x);
    sum = sum + (valx / 6227020800L);
    return sum;
  }

  /** cos
   */ 
  public static long cos(long angle) {
    long t = angle;
    t = t + (PI / 2);
    return sin(t);
  }

  /** tan
   */ 
  public static long tan(long angle) {
    // tan has period PI, so the angle is reduced to -PI/2..PI/2.
    long m = angle % PI;
    if (m < (-PI / 2)) m = m + PI;
    if (m > (PI / 2)) m = m - PI;
    // Beyond PI/4 the series converges slowly, so tan(m) = 1 / tan(+-PI/2 - m) is used.
    boolean invert = false;
    if (m > (PI / 4)) {
      m = (PI / 2) - m;
      invert = true;
    } else if (m < (-PI / 4)) {
      m = (-PI / 2) - m;
      invert = true;
    }
    
    long x = multiply(m, m);
    long valx = m;
    long sum = m; 
    valx = multiply(valx, x);
    sum = sum + (valx / 3);
    valx = multiply(valx, x);
    sum = sum + (2 * valx / 15);
    valx = multiply(valx, x);
    sum = sum + (17 * valx / 315);
    valx = multiply(valx, x);
    sum = sum + (62 * valx / 2835);
    valx = multiply(valx, x);
    sum = sum + (1382 * valx / 155925);
    valx = multiply(valx, x);
    sum = sum + (21844 * valx / 6081075);
    valx = multiply(valx, x);
    sum = sum + (929569 * valx / 638512875);
    valx = multiply(valx, x);
    sum = sum + (6404582 * valx / 10854718875L);
    if (invert) return divide(fMult, sum);
    return sum;

  }  
  
  /**
   * Calculate the arctan of x with a rational approximation.
   */
  
  private static final long ATAN_C1 = parse("-6.9888366207752135");
  private static final long ATAN_C2= parse("0,000000314559995508649281");
  private static final long ATAN_C3=parse("2.84446368839622429");
  private static final long ATAN_C4=parse("0.826399783297673451");
  private static final long ATAN_C5=parse("0.05030176425872175099");
  private static final long ATAN_C6=parse("0.1471039133652469065841349249");
  private static final long ATAN_C7=parse("0.644464067689154755092299698");


  private static long atan(long x) {
      boolean negative = false;
      boolean invert = false;
      if (x < 0) {
          x = -x;
          negative = true;
      }
      // The approximation covers only 0..1; larger x uses 1/x and PI/2 - atan(1/x).
      if (x > fMult) {
          invert = true;
          x = divide(fMult, x);
      }
      long t = multiply(x, x); // t = x*x
      
      long y = multiply(multiply(multiply((ATAN_C1 + x),(ATAN_C2 +x)),(multiply(ATAN_C4,x)+ (t + ATAN_C3))),ATAN_C5); 
      y = -divide(y,  fMult + multiply(ATAN_C6,x)+ multiply(ATAN_C7,t));      
      
      // For |x| > 1 atan(x) = PI/2 - atan(1/x)
      if (invert) {
          if (negative) return -(PI/2 - y);
          return PI/2 - y;
      }
      if (negative) return -y;
      return y;
  }

  /**
   * The first argument is x and the second is y. At the origin (y == 0, x == 0) the result is PI.
   */
  public static long atan2(long x, long y) {
      // We just need to deal with the four quadrant problem
      // The atan calculated above gives the angle to the x axis;
      
      if (y == 0) {
          if (x > 0) return 0;
          return PI;
      }
      if (x == 0) {
          if (y > 0) return PI/2;
          return -PI/2;
      }
      if (x < 0) {
          if (y > 0) {
              return PI + atan (divide(y,x));
          }
          //Angle is -180 < angle < -90 :> Result is -PI + atan(y/x)
          return atan(divide(y,x))-PI;
      }
      //x,y > 0 
      return atan(divide(y,x));
  }
  
  
  public static long toRadians(long angle) {
    // angle is fixed point degrees.
    return (multiply(angle, PI) / 180);
  }

  
  public static long toRadians(int angle) {
      // angle is plain integer degrees and the result is fixed point radians: 180 gives PI.
      return angle * PI/180;
  }
  
    public static long toDegrees(long angle) {
        return divide((angle * 180), PI);
    }
  
  public static int  toInt(long value) {    
    // Adding 2^23 (0.5) rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
    return ((int) ((value + 8388608) >> 24));
  }

  public static long roundToLong(long value) {
      return ((value + 8388608) >> 24);
  }

  /**
   * Reduce the precision of this fixed point number.
   *
   * @param value to truncate.
   * @return the value shifted down by 8 bits.
   */
  public static long reducePrecision(long value) {
    // This leaves 16 fractional bits.
    return (value>>8);
  }
  

}
