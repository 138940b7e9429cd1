package unnamed;

/**
 * Returns false for every key and pointer input and ignores onEvent.
 */
public class NullInputHandler implements Environment {
    public final boolean consumeKeyPress(int keyCode) {
        return false;
    }

    public final boolean consumeKeyRelease(int keyCode) {
        return false;
    }

    public void onEvent(GraphicsPainter environment) {
    }

    public boolean consumePointerPress(int x, int y) {
        return false;
    }

    public boolean consumePointerDrag(int x, int y) {
        return false;
    }

    public boolean consumePointerRelease(int x, int y) {
        return false;
    }
}
