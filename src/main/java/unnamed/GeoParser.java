package unnamed;

/**
 * The DatasetOpener that GeoResources hands to its DatasetRegistry.
 */
public final class GeoParser implements DatasetOpener {

    public GeoParser() {
    }
}
