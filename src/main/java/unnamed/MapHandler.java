package unnamed;

/**
 * Input handler and overlay of the map component. The handlers of a HandlerDispatcher get each
 * event from the one added last backwards, until one returns true; each draws over the map in
 * onRender.
 */
public interface MapHandler {
    boolean onKeyPress(int keyCode);

    boolean onKeyRelease(int keyCode);

    boolean onPointerPress(int x, int y);

    boolean onPointerRelease(int x, int y);

    boolean onPointerDrag(int x, int y);

    void onRender(GraphicsPainter g);
}
