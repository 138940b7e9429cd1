package unnamed;

/**
 * Listener wrapper that stays registered with the canvas until an event or
 * error has been delivered.
 */
public final class EventGuard implements ResultListener {
    private ResultListener delegate;

    /**
     * Registers this guard and wraps the given listener.
     *
     * @param listener object that needs to be guarded.
     */
    public EventGuard(ResultListener listener) {
        // The guard registers with the canvas as soon as it is created. It is removed after the
        // first event or error, and later calls are still forwarded.
        GuiCanvas.getInstance().addRepaintRequest(this);
        this.delegate = listener;
    }

    /**
     * Forwards the event to the wrapped listener and unregisters this guard.
     *
     * @param tag  text tag describing the event that is raised.
     * @param out0 optional event object 0.
     * @param out1 optional event object 1.
     * @param out2 optional event object 2.
     */
    public final void event(Object tag, Object out0, Object out1,
                            Object out2) {
        try {
            delegate.event(tag, out0, out1, out2);
        } finally {
            // Runs in finally so the guard is unregistered even when the wrapped listener throws.
            GuiCanvas.getInstance().removeRepaintRequest(this);
        }
    }

    /**
     * Forwards the error to the wrapped listener and unregisters this guard.
     *
     * @param out0  optional event object 0.
     * @param out1  optional event object 1.
     * @param out2  optional event object 2.
     * @param error error to be reported to the listener.
     */
    public final void error(Object out0, Object out1, Object out2,
                            String error) {
        try {
            delegate.error(out0, out1, out2, error);
        } finally {
            GuiCanvas.getInstance().removeRepaintRequest(this);
        }
    }
}
