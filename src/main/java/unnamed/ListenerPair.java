package unnamed;

/**
 * Pairs two event listeners and notifies the second one whenever the first one receives an event.
 */
public final class ListenerPair implements EventSink {

    /**
     * Monitored listener.
     */
    private final EventSink first;

    /**
     * Update target.
     */
    private final EventSink second;

    /**
     * Monitored listener handle.
     */
    private final Object firstTag;

    /**
     * Update target handle.
     */
    private final Object secondTag;

    /**
     * Creates a pair for listener events.
     *
     * @param first     the monitored listener
     * @param second    the update target
     * @param firstTag  the monitored listener handle
     * @param secondTag the update target handle
     */
    public ListenerPair(EventSink first, EventSink second, Object firstTag, Object secondTag) {
        // Both sinks must be non-null, since event and error call them unconditionally. The first
        // always handles the call before the second, which gets DataLoader.dataEvent and the two
        // tags instead of the original parameters.
        this.first = first;
        this.second = second;
        this.firstTag = firstTag;
        this.secondTag = secondTag;
    }

    /**
     * @see EventSink#event
     */
    public final void event(Object eventId, Object param1, Object param2, Object param3) {
        // dispatch the event to the monitored listener
        first.event(eventId, param1, param2, param3);

        // update the update target
        second.event(DataLoader.dataEvent, firstTag, null, secondTag);
    }

    /**
     * @see EventSink#error
     */
    public final void error(Object eventId, Object param1, Object param2, String message) {
        // forward the error
        first.error(eventId, param1, param2, message);

        // also forward it to the update target
        second.error(eventId, firstTag, null, message);
    }

}
