/*
 * Passes a Boolean value to a listener as a geodata event; after clear() dispatch does nothing.
 */
package unnamed;

final class BooleanEvent extends Shape {
    ResultListener listener;
    Boolean value;

    final void clear() {
        listener = null;
        value = null;
    }

    public final void dispatch() {
        if (listener == null) return;
        listener.event(TileLoader.geodataEvent, null, null, value);
    }
}
