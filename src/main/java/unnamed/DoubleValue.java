/*
 * Wraps a double as a script value with numeric, string and boolean conversions.
 */
package unnamed;

public class DoubleValue extends ScriptObject
{
   final double value;

   public DoubleValue( double val )
   {
      this.value = val;
   }

   public final double toDouble()
   {
      return this.value;
   }

   public final int toInt()
   {
      // The cast truncates toward zero, so -2.7 gives -2.
      return (int)this.value;
   }

   public String toStr()
   {
      return Double.toString( this.value );
   }

   public String asString()
   {
      String value;
      // values in exponent notation ('E') are quoted
      if( (value = toStr()).indexOf( 69 ) >= 0 )
      {
         // For example, 1.0E10 is returned as "1.0E10" in quotes, while 2.5 stays bare.
         return "\"" + value + "\"";
      }

      return value;
   }

   public final boolean toBoolean()
   {
      return this.value != 0.0D;
   }

   protected final String describe()
   {
      return "ISDouble";
   }
}
