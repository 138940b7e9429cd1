package unnamed;

/**
 * Position source exposing a readiness flag and the last position.
 */
public abstract class LocationProvider2 extends WrapperNode {
    public abstract boolean isReady();

    public abstract LayoutParams getLastPosition();

    protected LocationProvider2(BaseCursor cursor) {
        super(cursor);
    }
}
