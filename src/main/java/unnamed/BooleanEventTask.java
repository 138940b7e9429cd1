/*
 * Forwards the stored Boolean to the listener as a geodata event on reset, doing nothing when no
 * listener is set.
 */
package unnamed;

final class BooleanEventTask extends Extent {
    EventSink listener;
    Boolean value;

    public final void reset() {
        if (listener == null) {
            return;
        }
        listener.event(TileLoader.geodataEvent, null, null, value);
    }
}
