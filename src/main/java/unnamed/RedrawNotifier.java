package unnamed;

/* This span doesn't display anything on its own. It is used to forward text-layout events that otherwise
 * wouldn't be noticed by any ViewGroup. 
 */
public final class RedrawNotifier extends ViewGroup {
	private final EventSink listener;
	public RedrawNotifier(EventSink listener) {
		this.listener = listener;
	}

    public final void layoutAt(short x, short y, short width, short height) {
    	// The region goes out as {x, y, width, height}. layout() sends null when no region is
    	// known.
    	listener.event(DataLoader.dataEvent, "redraw region event", null, new short[] { x, y, width, height });
    }

    public final void layout() {
    	listener.event(DataLoader.dataEvent, "redraw region event", null, null);
    }
}
