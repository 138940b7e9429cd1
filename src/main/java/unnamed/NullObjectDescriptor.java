/*
 * Script object that describes itself with the fixed text "null object".
 */
package unnamed;

final class NullObjectDescriptor extends ScriptObject
{
  protected final String describe()
  {
    return "null object";
  }
}
