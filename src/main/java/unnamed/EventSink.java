/*
 * Receives error reports and general events, each with source objects and arguments.
 */
package unnamed;

public interface EventSink
{
    public void error(Object eventSource, Object objectSource, Object error, String errorMessage);

    public void event(Object eventSource, Object objectSource, Object error, Object arg3);
}
