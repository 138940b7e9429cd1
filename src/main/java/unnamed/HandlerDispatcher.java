package unnamed;

// Map layer container that dispatches key and pointer events to its registered handlers.
public final class HandlerDispatcher extends MapComponent2 {
    // Constructor
    public HandlerDispatcher(GeoMap map, ResultListener listener)
    {
        super(map, listener);
    }

    /**
     * Duplicates are ignored, so a handler sees each event at most once.
     */
    public final void addHandler(MapHandler listener) {
        // if the handler is not already in the list of listeners
        if(!listeners.contains(listener))
        {
            // add the handler to the list
            listeners.addElement(listener);
        }
    }

    /**
     * Removing a handler that is not registered leaves the list as it is.
     */
    public final void removeHandler(Object listener) {
        listeners.removeElement(listener);
    }    

    // The dispatch methods walk the handlers from the most recently added one
    // backwards and stop at the first handler that consumes the event.
    public final void dispatchKeyPress(int keyCode) {
        // The handler added last gets the first chance. With no handlers, nothing happens.
        for(int i = listeners.size() - 1; i >= 0 && !((MapHandler)listeners.elementAt(i)).onKeyPress(keyCode); --i);
    }
    
    public final void dispatchKeyRelease(int keyCode) {
        for(int i = listeners.size() - 1; i >= 0 && !((MapHandler)listeners.elementAt(i)).onKeyRelease(keyCode); --i);
    }

    public final void dispatchPointerPress(int x, int y)
    {
        for(int i = listeners.size() - 1; i >= 0 && !((MapHandler)listeners.elementAt(i)).onPointerPress(x, y); --i);
    }

    public final void dispatchPointerRelease(int x, int y) {
        int i = listeners.size() - 1;

        // If no handler consumes the release, it is dropped without notice.
        for(; i >= 0 && !((MapHandler)listeners.elementAt(i)).onPointerRelease(x, y); --i);
    }

    public final void dispatchPointerDrag(int x, int y)
    {
        for(int i = listeners.size() - 1; i >= 0 && !((MapHandler)listeners.elementAt(i)).onPointerDrag(x, y); --i);
    }    
}
