/*
 * Layer factory that builds a ServerImageSource map object from a layer's XML node and the shared
 * geographic resources.
 */
package prirotor.map;

import unnamed.DataFormatException;
import unnamed.ServerImageSource;
import unnamed.ConfigException;
import unnamed.LayerFactory;
import unnamed.MapObject;
import unnamed.SkipLayerException;
import unnamed.GeoResources;
import unnamed.XmlNode;

public class GetImageSymbolLayerFactory implements LayerFactory {

    /**
     * Create the layer from its components
     */
    public MapObject create(XmlNode app,
                            GeoResources geo)
                            throws DataFormatException,
                                   ConfigException, SkipLayerException {
        // Each call constructs a new source; nothing is cached between calls.
        return new ServerImageSource(app, geo);
    }

}
