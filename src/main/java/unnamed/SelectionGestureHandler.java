package unnamed;

/**
 * Tap to select on the map: a tap (press and release without moving) on an object of the active
 * layer selects it; a tap on the object that is already selected asks the listener to show it.
 * Presses are not consumed, so the map still pans on a drag.
 */
final class SelectionGestureHandler extends NullInputHandler {

    public static final String SHOW_SELECTED_EVENT = "SelectionGestureHandler show selected event";

    /**
     * A pointer that moved this far or more is a drag, not a tap (MapPanController's shake
     * threshold).
     */
    private static final int TAP_SLOP = 20;

    private final MapProvider host;
    private final LayerManager layers;
    private final ResultListener listener;
    private int pressX = -1;
    private int pressY = -1;

    SelectionGestureHandler(MapProvider host, LayerManager layers, ResultListener listener) {
        this.host = host;
        this.layers = layers;
        this.listener = listener;
    }

    public final boolean onPointerPress(int x, int y) {
        pressX = x;
        pressY = y;
        return false;
    }

    public final boolean onPointerRelease(int x, int y) {
        final boolean tap = pressX != -1
                && Math.abs(x - pressX) < TAP_SLOP && Math.abs(y - pressY) < TAP_SLOP;
        pressX = -1;
        pressY = -1;
        if (!tap || layers.activeLayer == null) {
            return false;
        }
        final MapLayer layer = layers.activeLayer.source;
        if (layer.countObjectsAt(x, y) == 0) {
            return false;
        }
        // selectObjectAt is false when the tapped object was selected already
        if (!layer.selectObjectAt(x, y)) {
            listener.event(SHOW_SELECTED_EVENT, this, null, null);
        }
        host.getMap().layers.requestRepaint();
        return true;
    }
}
