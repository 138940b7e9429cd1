/*
 * Builds a MapComponent for a MapProvider as a background task. It loads the config and builds a
 * GeoMap. Under the provider's lock, it stores a component sized to the canvas, gives it a
 * MapBinding, registers that binding as the script variable "map" and notifies waiters. On failure
 * it logs the error and still notifies.
 */
package unnamed;

final class MapLoader implements Runnable
{
    private final MapProvider source;
    
    MapLoader(final MapProvider source) {
        this.source = source;
    }
    
    public final void run() {
        try {
            final XmlNode config = MapProvider.loadConfig();
            final GeoMap geoMap = new GeoMap(config, this.source.settings);
            // The map is assigned and waiters are notified under the same lock, so a woken waiter
            // sees the map already set.
            synchronized (this.source.lock) {
                this.source.map = new MapComponent(ServerClient.instance, geoMap, GuiCanvas.getInstance().getWidth(), GuiCanvas.getCanvasInstance().getHeight(), this.source.name);
                this.source.map.x = 0;
                this.source.map.y = 0;
                final ScriptRunner context = ScriptRunner.getInstance();
                MapComponent map = this.source.map;
                if (map.overlay == null) {
                    // The binding is created once per component and reused afterwards.
                    map.overlay = new MapBinding(map);
                }
                context.defineVariable("map", map.overlay);
                this.source.lock.notifyAll();
            }
        }
        catch (Exception ex) {
            DebugCanvas.logException("map could not be loaded", ex);
            // Wakes the waiting getMap, which then reports the failure.
            synchronized (this.source.lock) {
                this.source.lock.notifyAll();
            }
        }
    }
}
