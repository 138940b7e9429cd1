package unnamed;

import javax.microedition.lcdui.Display;

// Runs ResultListener.event() callbacks later, either on the display thread or on a single background ThreadPool (queue "DelayedCallback").
public class DelayedEventCall implements Runnable {
	
   // Event target and its four event arguments
  private final ResultListener target;
  private final Object arg0;
  private final Object arg2;
  private final Object arg1;
  private final Object arg3;

  // Single-threaded pool that queues and runs the delayed callbacks
  private static final ThreadPool CALLBACK_QUEUE = new ThreadPool(1, "DelayedCallback");
  // Enabled flag controls whether new delayed calls can be scheduled.
  private static volatile boolean enabled = true;

   // Disables delayed calls and closes the callback queue.
  public static void shutdown()
  {    
     // Synchronize on the class to prevent races while shutting down.
    synchronized (DelayedEventCall.class)
    {
      enabled = false;
      // Clearing the flag and closing the queue under the same class lock as schedule() means no
      // call can be submitted after the queue is closed.
      CALLBACK_QUEUE.jobQueue.close();

    }
    
  }
  
   // Schedule an event dispatch to run later on Display's callback thread.
  public static void postSerially(ResultListener target, Object arg0, Object arg1, Object arg2, Object arg3) {
    // This path never checks the enabled flag, so it still dispatches after shutdown(). The call
    // runs on the display's serial callback thread, not on the pool.
    Display.getDisplay(Session.getMidlet()).callSerially(new DelayedEventCall(target, arg0, arg1, arg2, arg3));
  }
  // Create and schedule a delayed call on the pooled background thread.
  public static void post(ResultListener target, Object arg0, Object arg1, Object arg2, Object arg3) {
    new DelayedEventCall(target, arg0, arg1, arg2, arg3).schedule();
  }
  
   // Schedule this delayed call for execution on the CALLBACK_QUEUE.
  public final void schedule()
  {

     // Synchronize to avoid races with shutdown and enable state
    synchronized (DelayedEventCall.class)
    {
      // If disabled, do not schedule the call
      if(!enabled)
        return;

      // Submit this Runnable to the callback queue.
      CALLBACK_QUEUE.submit(this);

    }
  }

  /**
   * Fields are stored as given. run() always passes them to event() in the order arg0, arg1, arg2,
   * arg3.
   */
  public DelayedEventCall(ResultListener target, Object arg0, Object arg1, Object arg2, Object arg3)
  {
    this.target = target;
    this.arg0 = arg0;
    this.arg2 = arg2;
    this.arg1 = arg1;
    this.arg3 = arg3;
  }

  /**
   * Any Throwable from the callback is logged together with arg0 and stops here. It never reaches
   * the pool thread or the display thread.
   */
  public void run() {
		
	// catch any exception
    try {
        // send the event
        target.event(arg0, arg1, arg2, arg3);
    }                
    catch (Throwable t) {
        // an exception has occurred, log the exception
        DebugCanvas.logException("Delayed callback failed, " + arg0, t);
    }
                
  }
}
