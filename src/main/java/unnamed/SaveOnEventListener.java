package unnamed;

import java.util.Hashtable;

/**
 * Hands one analytics event, with its parameters, to the analytics agent when it is called.
 */
final class SaveOnEventListener implements ResultListener {

    private final String name;

    private final Hashtable params;

    SaveOnEventListener(String name, Hashtable params) {
        this.name = name;
        this.params = params;
    }

    public final void event(Object sender, Object tag, Object eventId, Object info) {
        AnalyticsAgent.logEvent(name, params);
    }

    public final void error(Object sender, Object tag, Object errorId, String message) {
    }
}
