package unnamed;

import java.util.TimerTask;

/**
 * A timer task that sets the {@link BusyIndicator#dirty} flag in a busy 
 * indicator when executed and then notifies the canvas.
 */
final class TimerFlagTask extends TimerTask {
    /** The busy indicator to change. */
    private final BusyIndicator owner;

    /**
     * Create a new timer flag task.
     * 
     * @param owner The busy indicator that should be flagged as dirty
     * when the task is executed.
     */
    TimerFlagTask(BusyIndicator owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Everything is caught: an exception escaping a java.util.Timer task would end the timer
        // thread and cancel its other tasks.
        try {
            owner.dirty = true;
            GuiCanvas.getInstance().requestRepaint();
        } catch (Throwable e) {
            DebugCanvas.logException("Error while executing timer task", e);
        }
    }
}
