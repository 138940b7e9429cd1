package unnamed;

/**
 * Label filter over a cursor: while isReady holds, getLastPosition gives the next label to draw.
 */
public abstract class LocationProvider2 extends WrapperNode {
    public abstract boolean isReady();

    public abstract LayoutParams getLastPosition();

    protected LocationProvider2(BaseCursor cursor) {
        super(cursor);
    }
}
