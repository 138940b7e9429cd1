package unnamed;

/**
 * Stores a database and node instances.
 * 
 */
public final class LookupTable {

    /** Read-only vector of open type databases. */
    private final ObjectList types;
    /** Read-only vector of open type database node entries. */
    public final ObjectList entries;
    /**
     * Parallel to entries: the key at index i belongs to the entry at index i, so both are always
     * added together.
     */
    public final ObjectList keys;
    private CollisionGroup cacheStore;

    public LookupTable() {
        types = new ObjectList();
        entries = new ObjectList();
        keys = new ObjectList();
        cacheStore = null;
    }

    public final GeoDataset findOrCreateEntry(GeoDatabase database,
            String type, String address) {
        // find out if this node could have been referenced before
        for (int i = entries.size - 1; i >= 0; --i) {
            // Searches newest first, so the latest entry wins on duplicates. A match needs the
            // same database instance and an equal address; type is not compared.
            final GeoDataset node = (GeoDataset)entries.items[i];
            final String key = (String)keys.items[i];
            if (node.header == database && address.equals(key))
                return (GeoDataset)entries.items[i];
        }

        // create the reference
        GeoDataset node = database.openDataset(type);
        entries.add(node);
        keys.add(address);
        
        return node;
    }

    public final GeoDatabase findOrCreateType(String type, String name)
            throws ServiceException {
        // find out if we already have the type instantiated
        for (int i = 0; i < types.size; i++) {
            final GeoDatabase database = (GeoDatabase)types.items[i];
            // Matches on type only; name is used just when opening a new database.
            if (database.getName().equals(type)) {
                return (GeoDatabase)types.items[i];
            }
        }

        // create the type database
        GeoDatabase database = new GeoDatabase();
        // If open throws, the database is not added to the list.
        database.open(type, name);
        types.add(database);
        
        return database;
    }

    final CollisionGroup getCacheStore() {
        if (cacheStore == null) {
            cacheStore = new CollisionGroup();
        }

        return cacheStore;
    }

}
