/*
 * Bundles a service handle with a dataset registry and a data loader built on it, plus a label
 * layout made on first use. Only the no-argument constructor creates its own handle and so owns
 * it; createEmpty clears registry and cache and stops the handle only when owned. loadResource
 * turns backslashes into forward slashes before lookup.
 */
package unnamed;

/**
 * The GeoResources class provides access to all geographic resources.
 */
public final class GeoResources {  
  public final ServiceHandle store;
  
  final DatasetRegistry loader;

  public final DataLoader cache;     
  
  private LabelLayout geoData = null; 
  
  private final boolean ownsStore;
  
  public final void createEmpty () {
    loader.clear();   
    cache.flushAll();

    if (ownsStore) {
      store.stopAndJoin(false);
    }
  }
  
  public GeoResources(ServiceHandle template, StorageBase dispatcher) {
    this(template, dispatcher, false);
  }
  
  public GeoResources() {
    this(ServiceHandle.create(LogSession.getLevel(), "PriroTorResources"),
         null,
         true);
  }
  
  private GeoResources(ServiceHandle template, 
                       StorageBase dispatcher,
                       boolean ownsStore) {
    this.store = template;
    this.ownsStore = ownsStore;

    this.cache = new DataLoader(this.store, dispatcher);
    this.loader = new DatasetRegistry(new GeoParser(), this.store, dispatcher);    
  }  
      
  public final Dataset loadResource (String path, String id) throws DataFormatException {
    return loader.getDatabase(path.replace('\\', '/'), id);  
  }

  final LabelLayout update () {
    // Created on the first call and returned to every later caller, such as GeoMap's Labeler
    // parsing.
    if (geoData == null) { geoData = new LabelLayout(); }    
    return geoData;  
  }  
}
