/*
 * Key callbacks are final while pointer callbacks and onRender can be overridden, so a subclass
 * can react to pointer input or draw without also handling keys.
 */
package unnamed;

/**
 * Returns false for every key and pointer input and ignores onRender.
 */
public class NullInputHandler implements MapHandler {
    public final boolean onKeyPress(int keyCode) {
        return false;
    }

    public final boolean onKeyRelease(int keyCode) {
        return false;
    }

    public void onRender(GraphicsPainter environment) {
    }

    public boolean onPointerPress(int x, int y) {
        return false;
    }

    public boolean onPointerDrag(int x, int y) {
        return false;
    }

    public boolean onPointerRelease(int x, int y) {
        return false;
    }
}
