/*
 * When run, calls the handler's event with the stored argument and three nulls, logging any
 * Throwable so the timer thread is not ended by it.
 */
package unnamed;

import java.util.TimerTask;

public final class TimerEventTask extends TimerTask {
  private final Object argument;
  private final ResultListener handler;
  
  public TimerEventTask(ResultListener handler, Object argument) {
    this.handler = handler;
    this.argument = argument;
  }

  public final void run() {
    try {
      handler.event(argument, null, null, null);
    } catch (Throwable ex) {
      DebugCanvas.logException("Error while executing TimerEvent: "
              + argument + ", " + "null" + ", " + "null" + ", " + "null", ex);
    }
  }
  
}
