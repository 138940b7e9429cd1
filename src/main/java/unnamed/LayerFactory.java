package unnamed;

/**
 * Builds a map layer for a configuration element &lt;Layer factory="class name" .../&gt;; the
 * class is loaded by name and needs a public no-argument constructor.
 */
public interface LayerFactory {
    MapObject create(XmlNode config, GeoResources geo) throws DataFormatException, ConfigException, SkipLayerException;
}
