/*
 * Holds one static listener and passes it the shared eventToken with null arguments; both methods
 * synchronize on the class.
 */
package unnamed;

public final class EventBus {
    public static final Object eventToken = new Object();
    private static ResultListener listener;

    public static synchronized void setListener(ResultListener eventListener) {
        listener = eventListener;
    }

    public static synchronized void fireEvent() {
        ResultListener targetListener = listener;
        if (targetListener != null) {
            targetListener.event(eventToken, null, null, null);
        }
    }
}
