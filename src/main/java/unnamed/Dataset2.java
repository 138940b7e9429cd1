package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A dataset read through a tile loader, holding its class table,
 * root cluster and load state.
 */
public final class Dataset2 {
    /** Logger used for error reporting */
    private static final Logger LOG = Logger.forName("prirotor.GeoDataset");

    /** Class id of the MetaData class */
    private short metaDataClassId = 41;

    /**
     * Class descriptors shared between datasets, keyed by class name.
     */
    private static final Hashtable classCache = new Hashtable();

    /**
     * The node cache for this dataset.
     */
    private final NodeCache nodeCache;

    /**
     * The tile loader that is backing this dataset
     */
    private final TileLoader2 tileLoader;

    /**
     * The name of the dataset
     */
    private final String name;

    /**
     * Lock used while waiting for the root to load
     */
    private final Object lock = new Object();

    /**
     * The classes declared in this dataset
     */
    final ObjectList classes;

    /**
     * The average scale over the first "tileDepth" levels
     */
    private double averageResolution;

    /**
     * The manager that owns this dataset.
     */
    private Dataset manager;

    /**
     * How many levels to prefetch when opening an iterator
     */
    private int prefetchDepth = 20;

    /**
     * Whether the usable level is limited by the class depth rather
     * than the range limit
     */
    private boolean resolutionLocked = true;

    /**
     * Load state: 0 loaded, 1 loading, 2 failed
     */
    private short loadState = 1;

    /**
     * Records the most recent loading error
     */
    private String errorMessage = "";

    /**
     * Dynamic root waiting to be attached
     */
    private Cluster pendingRoot;

    /**
     * The file major version
     */
    private short majorVersion;

    /**
     * The file minor version
     */
    private short minorVersion;

    /**
     * The root cluster of this dataset.
     */
    private Cluster root;

    /**
     * Flag bitmask
     */
    private int flags;

    /**
     * When set, tiles are not queried when opening iterators
     */
    private boolean pinned = false;

    /**
     * Load flags set by configure
     */
    private int loadFlags = 0;

    /** The maximum number of levels this dataset has defined */
    private int rangeLimit = 0;
    /**
     * The defaults describe two levels, both at scale 1/200000.
     */
    private int tileDepth = 2;
    private int[] scaleNumerators = {1, 1};
    private int[] scaleDenominators = {200000, 200000};

    /** The dataset has been closed */
    private boolean closed = false;

    /**
     * The number of dimensions in this dataset
     */
    private byte dimensions = 3;

    /** Class id of SubtileInfo */
    short coord2Offset = 24;

    /** Class id of DatasetInfo */
    short coord2Index = 47;

    /**
     * Class id of DatasetInfoItem, or -1 if there is none.
     */
    short coord2PathIndex = 0;

    /**
     * The number of bytes associated with this dataset which I have
     * added to the node cache size.
     */
    private int cacheBytes = 0;


    /**
     * Create a new dataset
     */
    Dataset2(String name, TileLoader2 loader, NodeCache cache, boolean layered) {
        TypeRegistry.init();
        tileLoader = loader;
        this.name = name;
        // With flags at 0, isLayered, isSparse and isRemoteDynamic all report false until
        // loadFromStream reads the header.
        flags = 0;
        classes = new ObjectList();
        nodeCache = cache;
    }

    /**
     * Get the name of the dataset represented by this object
     */
    public final String getName() {
        return name;
    }

    public final Dataset getManager() {
        return manager;
    }

    public final Cluster getRoot() {
        return root;
    }

    final Projection createCursor() {
        return isSparse() ? (Projection)(new TileDecoder()) :
                                   (Projection)(new PathNode());
    }

    /**
     * Record the fact that loading the dataset failed.
     * Notifies anything waiting for this dataset, too.
     */
    private final void setErrorState(final String msg) {
        // Runs under lock, the same lock waitForRoot holds while it tests loadState, so the notify
        // cannot fall between that test and the wait.
        synchronized (lock) {
            loadState = 2;
            errorMessage = msg;
            lock.notifyAll();
        }
    }

    /**
     * Wait until the Dataset2 is ready, or throw
     * an exception if the load fails.
     */
    final void validateOpen() {
        int status = waitForRoot();
        if (status != 0) {
            LOG.error("Can not open dataset " + name + ". " + errorMessage);
            throw new IllegalArgumentException("Can not open dataset " + name +
                ". " + errorMessage);
        }

        // TileNode2 roots compute their bounds. Any other root unlocks resolution, so openIterator
        // uses rangeLimit as the top level for non-sparse data.
        if (root instanceof TileNode2) {
            ((TileNode2)root).computeBounds();
        } else {
            resolutionLocked = false;
        }
    }

    /**
     * Request the root and wait until it has been loaded or failed.
     * @return 0 if success, 2 if error loading
     */
    private int waitForRoot() {
        // loadState is reset to 1 before the request. requestRoot may finish on this thread,
        // because the lock is reentrant, and set 0 or 2; then no wait happens. An interrupted wait
        // returns the current state, possibly still 1, and validateOpen treats that as a failure.
        synchronized (lock) {
            loadState = 1;

            // Request the root of the dataset. If it is already loaded,
            // this might set the root synchronously
            tileLoader.requestRoot(name, new EventBridge(this));

            if (this.loadState == 1) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    LOG.log("Interrupted while waiting for tileLoader.getRoot()", ex);
                }
            }
            return loadState;
        }
    }

    /**
     * Get the class associated with the specified index.
     * If the index is < 0, the class id is a "metaclass" id.
     * @param index the class id to retrieve (built-in or user-defined)
     * @return the class for the given id
     * @exception IndexOutOfBoundsException if the classId is invalid.
     */
    public final TypeDescriptor getClassByIndex(short index) {
        // Non-negative ids index this dataset's class table. Negative ids are built-in types from
        // TypeRegistry, and an unknown negative id throws IndexOutOfBoundsException.
        if (index >= 0) {
            return (TypeDescriptor)classes.elements[index];
        } else {
            TypeDescriptor classInfo = TypeRegistry.typeById(index);
            if (classInfo == null)
                throw new IndexOutOfBoundsException();
            return classInfo;
        }
    }

    /**
     * Look up a type by name within this dataset
     * @param name the name of the class
     * @return the corresponding TypeDescriptor
     * @exception IllegalArgumentException if the class is not found
     */
    public final TypeDescriptor getClassByName(String name) {
        TypeDescriptor type = findClass(name);
        if (type == null) {
            throw new IllegalArgumentException(name);
        }
        return type;
    }

    /**
     * Returns a filter on the class's "category" field that lets every category through, or null
     * when the class has no such field.
     */
    public final WrapperNode findFilter(String className) {
        try {
            return new CategoryFilter(getClassByName(className).indexOfField("category"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Look up a type by name within the dataset, returning the unique
     * id associated with that type
     * @param name the name of the class
     * @return the corresponding types unique id in this dataset
     */
    private short getClassId(String name) throws DataFormatException {
        // An unknown name surfaces as IllegalArgumentException from getClassByName.
        TypeDescriptor type = getClassByName(name);
        if (type == null) {
            throw new DataFormatException("Unknown class name " + name);
        }
        return type.typeCode;
    }

    /**
     * Class i receives typeCode i, and each pass adds exactly one entry to classes, which keeps
     * table index equal to id. Records are read at row i + 1. Column 0 holds the name, 2 the
     * parent id, 3 the field list, and 8 the child names. With a TileNode2 root, the first 48
     * classes are shared across datasets by name through classCache.
     */
    final void readClassTable(DataBlock reader) throws DataFormatException {
        for (int i = 0; i < reader.counts[0]; i++) {
            String className = DataObject.create(
                    reader, (short)0, root, (i + 1)).getString();
            TypeDescriptor readClass = null;
            boolean isShared = false;
            if (i <= 47 && root instanceof TileNode2) {
                readClass = (TypeDescriptor)classCache.get(className);

                // Verify that the cached class has the same number of
                // fields for the DatasetInfo and MetaData classes
                if (readClass != null && (i == coord2Index || i == metaDataClassId)) {
                    int count = DataObject.create(
                            reader, (short)3, root, i + 1).getSize();
                    int storedSlots = 0;
                    short idx = 0;
                    // Counts every nextSlot call up to and including the one returning
                    // Short.MAX_VALUE. This equals the number of slots visited when iterating from
                    // slot 0.
                    while (idx != Short.MAX_VALUE) {
                        idx = readClass.nextSlot(idx);
                        storedSlots++;
                    }
                    if (count != storedSlots) {
                        // Count mismatch - can't use the previously stored
                        // type version!
                        readClass = null;
                    }
                }

                if (readClass != null) {
                    // Re-use an old type with the same layout
                    classes.add(readClass);
                }
                isShared = true;
            }

            if (readClass == null) {
                readClass = new TypeDescriptor(className, (short)i);
                classes.add(readClass);

                // Expand superclass declaration
                short parentClass = DataObject.create(
                        reader, (short)2, root, (i + 1)).getShort();
                // Parent id 0 means no superclass. The parent's fields are added before this
                // class's own, and the parent must already be in the table.
                if (parentClass != 0) {
                    TypeDescriptor parent = getClassByIndex(parentClass);
                    for (short k = 0; k < parent.fieldCount(); k++) {
                        readClass.addField(parent.fields[k]);
                    }
                    readClass.elementType = parent;
                }

                // Expand attribute definitions
                DataObject fields = DataObject.create(reader, (short)3,
                                                      root, (i + 1));
                int fieldCount = fields.getSize();
                for (int j = 0; j < fieldCount; j++) {
                    DataObject field = fields.get(j);
                    final int nameLength = 0;
                    final int offset = 2;
                    final int pType = 3;
                    byte fieldType = (field.offsetBy(pType)).getByte();
                    String fieldName = field.offsetBy(nameLength).getString();
                    short classId = field.offsetBy(offset).getShort();
                    TypeDescriptor type;
                    // Major version 5 files store field class ids XORed with a fixed mask, which
                    // is removed before the lookup.
                    if (majorVersion == 5) {
                        classId ^= 0x153;
                    }
                    type = getClassByIndex(classId);

                    if (fieldType == 1) {
                        // A class reference: map it to an Any field, unless
                        // it points to AnyType
                        if (type.typeCode == -15) {  // AnyType
                            readClass.copyFieldsFrom(fieldName, TypeRegistry.typeById((short)-25));
                        } else {
                            int anyClass = 11;
                            readClass.addField(new AttributeEntry(
                                    fieldName, (short)anyClass,
                                    TypeRegistry.typeAt(anyClass),
                                    (byte)1, type));
                        }
                    } else {
                        // Add the fields defined in this class
                        readClass.copyFieldsFrom(fieldName, type);
                    }
                }

                // Expand child declarations.
                DataObject children = DataObject.create(
                        reader, (short)8, root, i + 1);
                int childCount = children.getSize();

                for (int j = 0; j < childCount; j++) {
                    String childName = children.get(j).getString();
                    readClass.attributes.add(childName);
                }

                // Cache the class so it can be shared next time
                if (isShared)   {
                    classCache.put(className, readClass);
                }
            }
        }
        // Free some memory
        reader.arrays = null;

        // Classes 1, 3 and 6 must exist, so the table needs at least 7 entries. Each later class
        // is flagged 4, 5 or 6 by the first of types 7, 8 or 10 it is assignable to.
        if (root instanceof TileNode2) {
            getClassByIndex((short)1).flags = 1;
            getClassByIndex((short)3).flags = 2;
            getClassByIndex((short)6).flags = 3;
            for (int i = 7; i < classes.size; i++) {
                if (getClassByIndex((short)i).isAssignableTo((short)7)) {
                    getClassByIndex((short)i).flags = 4;
                } else if (getClassByIndex((short)i).isAssignableTo((short)8)) {
                    getClassByIndex((short)i).flags = 5;
                } else if (getClassByIndex((short)i).isAssignableTo((short)10)) {
                    getClassByIndex((short)i).flags = 6;
                }
            }
        } else if (root instanceof TileNode) {
            // Locate certain commonly useful types
            coord2PathIndex = -1;
            // With a TileNode root, the special ids are found by name. Without DatasetInfoItem,
            // coord2PathIndex stays -1. Without DatasetInfo, coord2Index falls back to that value,
            // so getLevelCount returns 1 + (-1) = 0.
            if (findClass("DatasetInfoItem") != null) {
                coord2PathIndex = getClassId("DatasetInfoItem");
            }
            findClass("CoordinateSystem");
            TypeDescriptor metadata = findClass("MetaData");
            metaDataClassId = (metadata == null ? Short.MAX_VALUE : metadata.typeCode);
            TypeDescriptor info = findClass("DatasetInfo");
            coord2Index = (info == null ? coord2PathIndex : info.typeCode);
            TypeDescriptor subtile = findClass("SubtileInfo");
            if (subtile != null) {
                this.coord2Offset = subtile.typeCode;
            }

            // Tag all types for geometry fetching
            short COORD2_MAPPING = Short.MAX_VALUE;
            short COORD2PATH_MAPPING = Short.MAX_VALUE;
            short COORD2RING_MAPPING = Short.MAX_VALUE;
            // Types that are absent keep Short.MAX_VALUE, which the tagging loop below then cannot
            // match against a real type code.
            for (int i = 0, sz = classes.size; i < sz; i++) {
                TypeDescriptor type = getClassByIndex((short)i);
                if (type.name.equals("Coord2")) {
                    COORD2_MAPPING = type.typeCode;
                } else if (type.name.equals("Coord2Path")) {
                    COORD2PATH_MAPPING = type.typeCode;
                } else if (type.name.equals("Coord2Ring")) {
                    COORD2RING_MAPPING = type.typeCode;
                }
            }

            // Each class is tagged 7, 8 or 9 by its first slot holding a Coord2, Coord2Path or
            // Coord2Ring field. accessLevel records that slot. Classes with none of these keep
            // their flags.
            for (int i = 0; i < classes.size; i++) {
                TypeDescriptor x = getClassByIndex((short)i);
                for (short type = 0; type != Short.MAX_VALUE; type = x.nextSlot(type)) {
                    final TypeDescriptor f = x.getFieldType(type);
                    if (f.typeCode == COORD2_MAPPING) {
                        x.flags = 7;
                        x.accessLevel = type;
                        break;
                    } else if (f.typeCode == COORD2PATH_MAPPING) {
                        x.flags = 8;
                        x.accessLevel = type;
                        break;
                    } else if (f.typeCode == COORD2RING_MAPPING) {
                        x.flags = 9;
                        x.accessLevel = type;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tests bit 16 of the header flags. isSparse tests bit 25 and isRemoteDynamic bit 26.
     */
    final boolean isLayered() {
        return (((flags & 0x10000) != 0 )? true : false);
    }

    public final boolean isSparse() {
        return (((flags & 0x2000000) != 0 )? true : false);
    }

    private boolean isRemoteDynamic() {
        return (((flags & 0x4000000) != 0 )? true : false);
    }

    public final void loadDynamic(String[] paramNames, String[] paramValues,
                                     Object context, ResultListener listener)
            throws DataFormatException {
        // The old child 0 is detached before the request. The new root arrives through setRoot and
        // is attached on the next openIterator.
        if (!isRemoteDynamic() || !tileLoader.supportsDynamicData()) {
            throw new DataFormatException("Loading dynamic data only possible " +
                "for remote datasets made for dynamic data, " + name);
        }
        // Remove any previous dynamic content
        Cluster old = root.childAt((short)0);
        if (old != null) root.detachChild(old);

        FontRef pending = new FontRef(this);
        tileLoader.loadDynamicData(name, pending, paramNames,
            paramValues, context, listener);
    }

    private final synchronized void setPendingRoot(final Cluster root) {
        pendingRoot = root;
    }

    /**
     * Attaches the pending root as child 0 and clears it, so each dynamic result is attached only
     * once.
     */
    private synchronized void flushPendingRoot() {
        if (pendingRoot == null) {
            return;
        }

        ((TileNode)root).attachChild(pendingRoot, 0, null);
        pendingRoot = null;
    }

    public final int getLoadFlags() {
        return loadFlags;
    }

    /**
     * Return the number of resolution levels in this dataset including the root node
     */
    final short getLevelCount() {
        // With the default coord2Index of 47 this gives 48.
        return (short)(1 + coord2Index);
    }

    /**
     * The scale arrays are kept by reference. They must hold at least depth entries, since
     * loadFromStream averages getScale over levels 0 to depth - 1.
     */
    final void configure(int depth, int levels, int[] sx, int[] sy, int load) {
        tileDepth = depth;
        rangeLimit = levels;
        scaleNumerators = sx;
        scaleDenominators = sy;
        loadFlags = load;
    }

    /**
     * Update a stored value if the value changes.
     */
    static void writeIfChanged(final StorageBase store,
            final String recordkey, final String key,
            final String data) {
        // Write only if the data has changed...

        byte[] prevData = store.loadRecord(key);

        // The comparison ignores case, so a value that differs only in case is not rewritten. The
        // record under recordkey is removed before data is stored under key.
        boolean same;
        if (prevData == null) {
            same = false;
        } else {
            String oldValue = new String(prevData);
            same = oldValue.equalsIgnoreCase(data);
        }

        if (!same) {
            try {
                store.removeKey(recordkey);
                store.storeRecord(key, (byte)0, data.getBytes());
            } catch (IOException e) {
                LOG.log("Could not store record " + key, e);
            }
        }
    }

    /**
     * Look up a type by name within this dataset
     * @param name the name of the class
     * @return the corresponding TypeDescriptor, or null if not found
     */
    private TypeDescriptor findClass(String name) {
        // This dataset's classes take precedence over TypeRegistry types of the same name, and
        // empty slots are skipped.
        for (int i = 0; i < classes.size; i++) {
            if (classes.elements[i] != null && ((TypeDescriptor)classes.elements[i]).name.equals(name)) {
                return (TypeDescriptor)classes.elements[i];
            }
        }
        return TypeRegistry.findType(name);
    }

    final int getDepthLimit() {
        return rangeLimit;
    }
    public final int getTileDepth() {
        return tileDepth;
    }

    /**
     * Create and open an feature iterator on the tiles at the
     * given cursor level/cursor indices.
     * Will block until the tile at the level has loaded.
     */
    public final BaseCursor getIterator(final String className, final int[] position,
            int[] dimensions, int level) throws DataFormatException {
        // Polls openIterator until the cursor reaches the level. The counter restarts whenever the
        // cursor holds more children than ever before, so the 20000 ms limit counts only time
        // without progress. Sleeps start at 5 ms and become 50 ms once the counter passes 50. An
        // interrupted sleep ends the wait with a DataFormatException.
        int counter = 0;
        int maxChildren = 0;

        Shape geom = new Shape();
        BaseCursor cluster = null;

        int msWait = 5;
        while (true) {
            cluster = openIterator(className, position, dimensions,
                                   level, geom);
            if (cluster.isAtOrBefore(level)) {
                break;
            }
            // Check for forward progress, also make sure we don't
            // wait forever
            final TileCursor i = (TileCursor)cluster;
            if (i.children.size > maxChildren) {
                counter = 0;
                maxChildren = i.children.size;
            }
            if (counter > 20000) { // 20 seconds
                throw new DataFormatException("Timeout in getIterator (level=" +
                        cluster.index() + ")");
            }
            if (closed) {
                throw new DataFormatException("Dataset closed");
            }

            // Sleep for a little bit
            try {
                Thread.sleep(msWait);
                counter += msWait;
                if (counter > 50) {
                    msWait = 50;
                }
            } catch (InterruptedException e) { // thread interrupt
                Thread.currentThread().interrupt();
                throw new DataFormatException("Interrupted in getIterator");
            }
        }
        return cluster;
    }

    /**
     * Create and open an feature iterator on the tiles at the
     * given cursor level/cursor indices.
     * Will NOT block until the tile at the level has loaded.
     */
    public final BaseCursor openIterator(final String className,
            final int[] position,
        int[] dimensions, int level, Shape geom) throws DataFormatException {
        int queryLevel = level;
        short classId = getClassId(className);

        if (geom == null) geom = new Shape();

        // rangeLimit is the top level only for unlocked, non-sparse datasets; otherwise the
        // class's dimension is. Sparse datasets clamp the query level to this value.
        int maxLevel = !resolutionLocked && !isSparse() ? rangeLimit :
            (int)getClassByIndex(classId).dimension;

        if (isSparse() && level > maxLevel) {
            queryLevel = maxLevel;
        }

        boolean allLoaded = true;
        // Pinned and remote-dynamic datasets skip the tile query and count as fully loaded.
        if (!this.pinned && !isRemoteDynamic()) {
            TileNode top = (TileNode)getRoot();
            allLoaded = top.queryTiles(queryLevel, position, dimensions, geom);
        }

        if (isRemoteDynamic()) {
            flushPendingRoot();
        }

        ObjectList interpolated = new ObjectList();
        int maxLoaded = queryLevel;
        int[] loaded = new int[1];
        boolean inside = MultiLanguage.allInside(position, dimensions,
            ((TileNode)root).getMinIndex(), ((TileNode)root).getMaxIndex());

        // The tree is walked only when the query level is within maxLevel and the position lies
        // inside the root's index range. Otherwise the cursor is empty at the requested level.
        if (queryLevel <= maxLevel && inside) {
            int accessCount = nodeCache.getAccessCount();
            ((TileNode)root).computeProgress(interpolated, queryLevel, position,
                                       dimensions, prefetchDepth, nodeCache, loaded);

            // The depth of the first node found is used, unless nothing was found or a sparse
            // dataset is fully loaded. In those cases the requested level is used.
            maxLoaded = interpolated.size != 0 && (!allLoaded || !isSparse()) ?
                ((TileNode)interpolated.elements[0]).depth : level;

            // The trim count is the number of cache accesses during this walk, times 1.2, times 2
            // per level between the query depth and the loaded depth. For example, 10 accesses
            // with maxLoaded one level past queryLevel give 2 * 1.2 * 10 = 24.
            if (!isRemoteDynamic()) {
                allLoaded = allLoaded || loaded[0] == 100;
                // Trim in proportion to the number of nodes accessed
                nodeCache.trim((int)((1 << (maxLoaded - queryLevel)) * 1.2f *
                    (nodeCache.getAccessCount() - accessCount)));
            }
        }

        // The cursor level is never below the requested level.
        if (maxLoaded < level) {
            maxLoaded = level;
        }
        return new TileCursor(interpolated, classId, maxLoaded,
            this, position, dimensions, allLoaded, resolutionLocked);
    }

    public final double getScale(int level) {
        return ((double)scaleNumerators[level]) / ((double)scaleDenominators[level]);
    }

    /**
     * Returns the index of the highest set bit of the truncated scale / averageResolution ratio,
     * capped at 32. A ratio of 10 gives 3, and a ratio of 1 or less gives 0.
     */
    public final int getLevelForScale(double scale) {
        // Determine level
        int level = (int)(scale / averageResolution);
        int levels;
        for (levels = 0; levels < 32 && level >> levels > 1; levels++) {
        }

        return levels;
    }

    public final int getClassSize(String className) {
        return (int)getClassByName(className).dimension;
    }

    public final int getRangeLimit() {
        return rangeLimit;
    }

    public final int[] getMinIndex() {
        return ((TileNode)root).getMinIndex();
    }

    public final int[] getMaxIndex() {
        return ((TileNode)root).getMaxIndex();
    }

    /**
     * When pinned, tiles are not queried when opening iterators.
     */
    public final void setPinned(boolean p) {
        pinned = p;
    }

    /**
     * Takes back the bytes this dataset added to the cache limit, then evicts its nodes. The
     * closed flag makes a waiting getIterator fail.
     */
    public final void close() {
        if (cacheBytes > 0) {
            nodeCache.setMaxSize(nodeCache.getMaxSize() - cacheBytes);
        }

        release(false);
        this.closed = true;
        manager.removeTile(this);
    }

    final void setManager(Dataset t) {
        this.manager = t;
    }

    final TileLoader2 getTileLoader() {
        return tileLoader;
    }

    final NodeCache getNodeCache() {
        return nodeCache;
    }

    /**
     * Use a deeper prefetch when paging through a dataset.
     */
    public final void setPrefetchDepth() {
        prefetchDepth = 40;
    }

    public final void updateResolutionLock() {
        resolutionLocked = !isSparse();
    }

    public final byte getDimensions() {
        return dimensions;
    }

    /**
     * Always evicts this dataset's nodes. The loader is told only when rereadable is true.
     */
    public final void release(boolean rereadable) {
        nodeCache.evictDataset(this);
        if (!rereadable) return;

        tileLoader.setStatus(name);
    }

    /**
     * The limit changes by the difference from the previous value, so 100 then 150 raises maxSize
     * by 150 in total.
     */
    public final void setCacheBytes(final int bytes) {
        nodeCache.setMaxSize(nodeCache.getMaxSize() + bytes - cacheBytes);
        cacheBytes = bytes;
    }


    /**
     * Load the dataset header and root cluster from the specified source.
     */
    public static void loadFromStream(final Dataset2 dataset, final InputProvider bridge) {
        // Waiters are always notified in the finally block. Header and root errors go through
        // setErrorState. An unchecked exception leaves loadState as it was.
        try {
            try {
                BitReader r = new BitReader();
                // The 12 bytes hold a 32-bit magic word, 32-bit flags and two 16-bit versions.
                bridge.read(r, 12);

                int magicHdr = r.readUnsignedBits(32);
                if (magicHdr != 1702257010) {
                    throw new DataFormatException(
                        "Not a valid RAVE file!");
                }

                dataset.flags = r.readUnsignedBits(32);

                dataset.majorVersion = (short)r.readUnsignedBits(16);
                dataset.minorVersion = (short)r.readUnsignedBits(16);

                // Odd major versions above 1 are checked as the preceding
                // version
                int align = 8;
                // align / 4 is 2, so this tests for an odd major version. Majors 3 and 5 are
                // checked as 2 and 4, and 1 stays 1. Checked versions 1 to 4 pass, which admits
                // majors 1 to 5. A minor version of 32768 or more reads as negative and is
                // rejected.
                boolean needsAdjust = dataset.majorVersion > 1 &&
                    (dataset.majorVersion / (align / 4)) * (align / 4) != dataset.majorVersion;
                int versionCheck = needsAdjust ? dataset.majorVersion - 1 : dataset.majorVersion;
                if (versionCheck <= 0 || versionCheck > 4 || dataset.minorVersion < 0) {
                    throw new DataFormatException(
                        "Can not read this dataset version! Please upgrade " +
                        "to a newer version of the PriroTor Reader component.");
                }
            } catch (DataFormatException ex) {
                dataset.setErrorState(ex.getMessage());
                return;
            }

            // The root is created only once, so a reload reads into the existing root. Sparse
            // datasets get a TileNode root, others a TileNode2.
            if (dataset.root == null) {
                dataset.root = dataset.isSparse() ? new TileNode(dataset, null, (short)0) :
                    TileNode2.newRoot(dataset);
            }

            double totalDelta;
            int levels;
            try {
                dataset.root.load(dataset, bridge);
                totalDelta = 0;
                levels = 0;
            } catch (DataFormatException ex) {
                LOG.error("root cluster setup failed: " + ex.getMessage());
                dataset.setErrorState(ex.getMessage());
                return;
            }
            // averageResolution is the mean scale of the first tileDepth levels. The defaults give
            // (1/200000 + 1/200000) / 2 = 1/200000.
            for (; levels < dataset.tileDepth; levels++) {
                totalDelta += dataset.getScale(levels);
            }
            dataset.averageResolution = totalDelta / dataset.tileDepth;

            // Set before the finally block wakes the waiters, so they see success.
            dataset.loadState = 0;
        } finally {
            synchronized (dataset.lock) {
                dataset.lock.notifyAll();
            }
        }
    }

    /**
     * Notify the system that the current loading failed
     * @param msg a description of the problem
     */
    public static void setError(Dataset2 tile, final String msg){
        tile.setErrorState(msg);
    }

    /**
     * Record a dynamic root to attach when the next iterator is opened.
     *
     * @param tile the current dataset
     * @param root the new root to set.
     */
    public static void setRoot(Dataset2 tile, final Cluster root) {
        tile.setPendingRoot(root);
    }
}
