/*
 * Script object that describes itself with the fixed text "no object".
 */
package unnamed;

final class NoObjectDescriptor extends ScriptObject
{
  protected final String describe()
  {
    return "no object";
  }
}
