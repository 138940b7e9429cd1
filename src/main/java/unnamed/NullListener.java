/*
 * Listener that accepts events and errors and discards both without doing anything.
 */
package unnamed;

final class NullListener implements ResultListener, EventSink
{
  public final void event( Object sender, Object action, Object actionData, Object object )
  {
  }

  public final void error( Object sender, Object action, Object actionData, String errMessage )
  {
  }
}
