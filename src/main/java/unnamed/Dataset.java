/*
 * Opens a tile dataset from a local file or an http source and tracks the tiles opened from it.
 * open builds the loader and adds the instance to a class-wide counter. release, which Route.close
 * also calls when a route owns its dataset, counts it back down and shuts the log session once the
 * count reaches zero. openTile creates a tile bound to this dataset and the shared node cache, and
 * keeps it in tiles until the tile calls removeTile. close closes the tracked tiles and then stops
 * the loader.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class Dataset
{
    private final StorageBase dataCache;
    private final TileLoader2 source;
    private final Vector tiles;
    private final NodeCache scheduler;
    /**
     * Number of datasets opened and not yet released, across the whole class; open and release
     * both change it under the class lock.
     */
    private static int openCount;
    /**
     * Drawn at random once per class load and handed to each remote loader.
     */
    private static final int sessionId;
    
    static {
        Dataset.openCount = 0;
        sessionId = new Random().nextInt();
    }
    
    public static synchronized void release() {
        // Shutdown runs whenever the count reaches zero or drops below it, so calls beyond the
        // matching opens trigger it again.
        if (--Dataset.openCount <= 0) {
            LogSession.shutdown();
        }
    }
    
    private Dataset(final StorageBase dataCache, final String s, final String s2, final ServiceHandle serviceHandle) throws DataFormatException {
        this.tiles = new Vector();
        this.scheduler = new NodeCache();
        this.dataCache = dataCache;
        int index;
        TileLoader2 source;
        if (!s.startsWith("http")) {
            // A '[' after the first character marks an offset suffix, so "maps.dat[12]" opens
            // maps.dat with an offset; a '[' at index 0 is not treated as a suffix.
            if ((index = s.indexOf(91)) > 0) {
                source = new FileTileLoader(s.substring(0, index), s2, parseByteOffset(s, index));
            }
            else {
                source = new FileTileLoader(s, s2);
            }
        }
        else {
            source = new RemoteTileLoader(s, s2, Dataset.sessionId, null, this.dataCache, false, serviceHandle.service);
        }
        this.source = source;
    }
    
    public static Dataset open(final String s, final String s2, StorageBase dataCache, final ServiceHandle serviceHandle) throws DataFormatException {
        TypeRegistry.init();
        if (dataCache == null) {
            dataCache = new StorageBase();
        }
        // The count goes up only after construction succeeds, so a DataFormatException from the
        // loader leaves it unchanged.
        final Dataset dataset = new Dataset(dataCache, s, s2, serviceHandle);
        synchronized (Dataset.class) {
            ++Dataset.openCount;
        }
        return dataset;
    }
    
    private static long parseByteOffset(final String s, final int beginIndex) {
        final String t = "0123456789";
        int i;
        for (i = beginIndex + 1; t.indexOf(s.charAt(i)) >= 0; ++i) {}
        // The digits after the bracket are scaled by 1024: for "maps.dat[12]" the loop stops at
        // ']', giving 12 << 10 = 12288.
        return Long.parseLong(s.substring(beginIndex + 1, i)) << 10;
    }
    
    public final void close() {
        while (this.tiles.size() != 0) {
            ((Dataset2) this.tiles.elementAt(0)).close();
        }
        this.source.stop();
    }
    
    public final String getSourceUrl() {
        return this.source.getSource().prefix;
    }
    
    public final Dataset2 openTile(final String s) {
        // A disposed source yields null instead of a tile.
        if (this.source.getSource().isDisposed()) {
            return null;
        }
        Dataset2.writeIfChanged(this.dataCache, this.source.getSource().qualify(s), this.source.getSource().qualify(new StringBuffer().append(s).append("_timestamp").toString()), this.source.getSource().getKind());
        final Dataset2 dataset2 = new Dataset2(s, this.source, this.scheduler, false);
        // Links the tile back to this dataset; removeTile is the only place that drops entries
        // from tiles, and the loop in close relies on it to empty the list.
        dataset2.setManager(this);
        dataset2.validateOpen();
        this.tiles.addElement(dataset2);
        return dataset2;
    }
    
    public final void trimCache() {
        this.scheduler.setMaxSize(100);
    }
    
    final void removeTile(final Dataset2 dataset2) {
        this.tiles.removeElement(dataset2);
    }
}
