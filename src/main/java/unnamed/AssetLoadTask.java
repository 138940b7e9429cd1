/*
 * On run, reads the record named by the description from the target's data cache and passes the
 * bytes on to TileLoader.onRootData.
 */
package unnamed;

final class AssetLoadTask extends RunnableTask {
  public final void run() {    
    final byte[] result = TileLoader.getDataCache(this.target).loadRecord(this.description);
    TileLoader.onRootData(target, result, taskName, callback);
  }    
  
  AssetLoadTask(TileLoader target, String type, EventBridge data, String description) {
    super(target, type, data, description);
  }    
}
