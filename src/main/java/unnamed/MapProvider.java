/*
 * Holds a named map together with its viewport state, and loads map configuration. getMap submits
 * a MapLoader to the settings' service and blocks on lock until woken, throwing if the map field
 * is still null by then. Configuration comes from a local binary file when local maps are enabled,
 * otherwise or on failure from a server URL built from the session settings.
 */
package unnamed;

import java.io.IOException;

public final class MapProvider {

    final String name;
    final GeoResources settings;
    final Object lock = new Object();
    public MapComponent map = null;

    private boolean ready = false;
    private double centerLat;
    private double centerLon;

    public MapProvider(String name, GeoResources settings) {
        this.name = name;
        this.settings = settings;
    }

    /**
     * Repaints only when readiness or either coordinate changed; the call to getMap may create the
     * map first.
     */
    public final void setViewport(boolean ready, double lat, double lon) {
        boolean changed = !((ready == this.ready)
                && (centerLat == lat)
                && (centerLon == lon));

        this.ready = ready;
        this.centerLat = lat;
        this.centerLon = lon;

        if (changed) {
            getMap().canvas.repaint();
        }
    }

    public final void clearSelections() {
        GeoMap geoMap = getMap().layers.map;
        for (int i = 0; i < geoMap.layers.size(); i++) {
            // Resets the flag on every layer of the map, creating the map first if needed.
            geoMap.getLayer(i).synchronous = false;
        }
    }

    public final MapComponent getMap() {
        if (map == null) {
            synchronized (lock) {
                settings.store.service.submit(new MapLoader(this));
                try {
                    // Waits until lock is notified; an interrupt becomes a RuntimeException.
                    lock.wait();
                    if (map == null) {
                        throw new RuntimeException("map creation failed");
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException("failed to initialize map");
                }
            }
        }
        return map;
    }

    static XmlNode loadConfig()
            throws IOException, ConfigException {
        // A failure to read the local configuration is logged and the remote configuration is
        // tried instead; remote failures propagate.
        if (Session.isUseLocalMaps()) {
            // try to load the local configuration
            try {
                return BinaryConfig.load(new StringBuffer().append("file:///").append(Session.getLocalMapsDir()).append("config/locago.ibc").toString());
            } catch (Exception ex) {
                // failure to read local configuration is non-fatal
                Logger.forName("MapProvider").log("failed to load local config, trying remote", ex);
                // fall through to remote request
            }
        }
        return fetchRemoteConfig();
    }

    private static XmlNode fetchRemoteConfig()
            throws IOException, ConfigException {
        return BinaryConfig.load(UrlBuilder.fromBase(AppScriptHandler.getLocagoPath("DatabaseConfiguration"))
                .param("mapDb", ServerClient.instance
                        .mapSettings.getInt("mapDb", 1) == 1 ? "osm" : "ta")
                .param("midletVersion", Session.getMidletVersion())
                .param("downloadSource", Session.getDownloadSource())
                .toString());
    }

    public final void loadGeography() {
        PropSet config = PlatformUtils.loadSettings("geography", new PropSet());
        // Reads the map field directly instead of calling getMap, so the map must already exist.
        for (int i = 0; i < map.layers.map.layers.size(); i++) {
            MapObject layer = map.layers.map.getLayer(i);
            try {
                ISObject enabled;
                // Layers without a stored entry keep their visibility; an exception on one layer
                // skips only that layer.
                if ((enabled = config.lookup(layer.name, null, ISObject.getNullObject()))
                        != ISObject.getNullObject()) {
                    layer.setVisible(enabled.toBool());
                }
            } catch (Exception ex) {
            }
        }
    }
}
