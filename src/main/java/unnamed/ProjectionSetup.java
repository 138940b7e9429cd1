package unnamed;

/**
 * Combines map creation and projection setup into one utility base class.
 *
 */
public abstract class ProjectionSetup {

    /**
     * Creates map with the projection to be applied.
     */
    protected abstract GeoMap createProjection();

    /**
     * Sets the projection on the passed map.
     */
    protected abstract void applyProjection(final GeoMap map);

    /**
     * Creates the map projection and applies it.
     */
    public final GeoMap createAndApply() {
        final GeoMap map = createProjection();
        // Apply always follows create on the same map, so applyProjection can check values
        // createProjection set.
        applyProjection(map);
        return map;
    }
}
