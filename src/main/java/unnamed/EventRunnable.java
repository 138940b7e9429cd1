package unnamed;

/**
 * Utility class wrapping an <code>ResultListener</code> in a <code>Runnable</code>.
 *
 */
final class EventRunnable implements Runnable {

    /**
     * The <code>ResultListener</code> notified on <code>run()</code>-
     */
    private final ResultListener listener;

    /**
     * Argument passed to the event <code>run()</code>-method.
     */
    private final Object arg1;

    /**
     * Argument passed to the event <code>run()</code>-method.
     */
    private final Object arg2;

    /**
     * Argument passed to the event <code>run()</code>-method.
     */
    private final Object arg3;

    /**
     * Argument passed to the event <code>run()</code>-method.
     */
    private final Object arg4;

    /**
     * Stores the event listener and the arguments for a later event <code>run()</code>-method call.
     */
    EventRunnable(final ResultListener listener, final Object arg1, final Object arg2, final Object arg3,
                  final Object arg4) {
        // Nothing is checked here; a null listener only fails when run is called.
        this.listener = listener;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    // implementation of the Runnable interface
    public final void run() {
        // The same four captured arguments go to the listener on every run, so running twice
        // delivers the event twice.
        listener.event(arg1, arg2, arg3, arg4);
    }
}
