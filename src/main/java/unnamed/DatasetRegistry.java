/*
 * Caches opened Dataset objects by database name and path, and the Dataset2 objects opened from
 * them by dataset name, so repeated lookups reuse one object. Databases and datasets come either
 * from XML config nodes (addDatabase, addDataset) or on demand through getDataset. A dataset name
 * already used by another database's dataset is stored under "name:sourceUrl" instead. Optional
 * datasets that fail to open are recorded in aliases, so later lookups return null instead of
 * failing. Every method that touches the tables is synchronized on the registry; the static
 * integer geometry helpers at the end share no state with it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Map between database names and database connections to avoid opening more
 * than necessary.
 */

public final class DatasetRegistry {
    /**
     * Passed to Dataset.open for every database this registry opens.
     */
    private ServiceHandle storage;
    /**
     * Database name or path mapped to its Dataset; addDatabase stores the same Dataset under both.
     */
    private Hashtable databases = new Hashtable();
    /**
     * Dataset name, or "name:sourceUrl" when the plain name is taken by a dataset of another
     * database, mapped to its Dataset2.
     */
    private Hashtable datasets = new Hashtable();
    /**
     * Optional datasets that failed to open, mapped to the database they were tried on; read by
     * isMissing.
     */
    private Hashtable aliases = new Hashtable();

    private StorageBase options;
    /**
     * Cache size applied to each dataset opened by openDataset; a cacheSize attribute in
     * addDataset overrides it afterwards.
     */
    private int cacheSize = 500;

    public DatasetRegistry(DatasetOpener opener, ServiceHandle storage, StorageBase options) {
        Preconditions.checkNotNull(opener, "datasetOpener");
        // A null options argument falls back to a new StorageBase, so options is never null when
        // Dataset.open is called.
        this.options = (options != null ? options : new StorageBase());
        this.storage = storage;
    }

    private synchronized int getCacheSize() {
        return cacheSize;
    }

    /**
     * Close all cached databases and forget them and their datasets.
     */
    public final synchronized void clear() {
        // Each database is closed before the tables are emptied; aliases is not cleared, so
        // datasets marked missing stay missing.
        final Enumeration e = databases.elements();
        while (e.hasMoreElements()) ((Dataset)e.nextElement()).close();

        databases.clear();
        datasets.clear();
    }

    /**
     * Get a cached database, opening it if it is not cached yet.
     *
     * @param name     Name of database to get.
     * @param password Password for database, may be <code>null</code>.
     * @return Database.
     * @throws DataFormatException if database could not be opened.
     */
    public final synchronized Dataset getDatabase(String name, String password) throws DataFormatException {
        // A cached database is returned on a name match alone; the password is only used when it
        // must be opened.
        Dataset database = (Dataset)databases.get(name);
        if (database != null) return database;

        return openDatabase(name, password);
    }

    /**
     * If Dataset.open throws, nothing is put in the cache.
     */
    private synchronized Dataset openDatabase(String name, String password) throws DataFormatException {
        Dataset database = createDatabase(name, password);
        databases.put(name, database);
        return database;
    }

    private synchronized Dataset createDatabase(String name, String password) throws DataFormatException {
        return Dataset.open(name, password, options, storage);
    }

    /**
     * The name attribute defaults to the path. A duplicate name is rejected, but an existing entry
     * under the same path is replaced.
     */
    public final synchronized void addDatabase(XmlNode node) throws DataFormatException, ConfigException {
        final String path = node.getStringOr("database", null);
        if (path == null) throw new ConfigException("missing database attribute in GeoDatabase element");

        final String name = node.getStringOr("name", path);
        if (databases.containsKey(name)) throw new ConfigException("Database name must be unique!");

        // The key attribute is used as the database password.
        final String key = node.getStringOr("key", null);
        final Dataset database = createDatabase(path, key);
        databases.put(name, database);
        databases.put(path, database);
    }

    public final synchronized Dataset2 getDataset(String database, String password, String dataset) throws DataFormatException {
        // With no database name, only already cached or missing-marked datasets can be returned.
        if (database == null || database.equals("")) return getCachedDataset(dataset);

        final Dataset databaseManager = getDatabase(database, password);
        return lookupDataset(databaseManager, dataset);
    }

    /**
     * Looks for a cached dataset whose key equals name ignoring case and that belongs to this
     * database; otherwise opens the dataset and stores it under name without the cache settings
     * openDataset applies.
     */
    public final synchronized Dataset2 getDatasetOf(Dataset databaseManager, String name, String dataset) {
        if (name == null) throw new NullArgumentException("id");

        for (Enumeration e = datasets.keys(); e.hasMoreElements();) {
            final String key = (String)e.nextElement();
            if (!key.equalsIgnoreCase(name)) continue;

            final Dataset2 loadManager = (Dataset2)datasets.get(key);
            if (loadManager.getManager() == databaseManager) return loadManager;
        }

        final Dataset2 loadManager = databaseManager.openTile(dataset);
        datasets.put(name, loadManager);
        return loadManager;
    }

    private synchronized Dataset2 getCachedDataset(String dataset) {
        final Dataset2 loadManager = (Dataset2)datasets.get(dataset);
        if (loadManager != null) return loadManager;

        // A null manager makes isMissing accept a missing mark recorded for any database.
        if (isMissing(dataset, (Dataset)null)) return null;

        throw new IllegalArgumentException(new StringBuffer().append("No database specified for dataset ").append(dataset).toString());
    }

    /**
     * Example: "roads" is cached from database A and is now asked for from database B, so the key
     * becomes "roads:" plus B's source URL, which is looked up and, if absent, opened.
     */
    private synchronized Dataset2 lookupDataset(Dataset databaseManager, String dataset) {
        if (isMissing(dataset, databaseManager)) return null;

        Dataset2 dsManager = (Dataset2)datasets.get(dataset);
        if (dsManager != null && databaseManager.equals(dsManager.getManager())) return dsManager;

        final String name = (dsManager == null ? dataset : new StringBuffer().append(dataset).append(":").append(databaseManager.getSourceUrl()).toString());
        dsManager = (Dataset2)datasets.get(name);
        // Opened as non-optional, so a failure to open throws instead of returning null.
        if (dsManager == null) dsManager = openDataset(name, databaseManager, dataset, false);

        return dsManager;
    }

    /**
     * When optional and openTile throws IllegalArgumentException, both the full key and the bare
     * dataset name are marked missing for this database and null is returned.
     */
    private synchronized Dataset2 openDataset(String name, Dataset databaseManager, String dataset, boolean optional) {
        if (databaseManager == null) throw new IllegalArgumentException(new StringBuffer().append("No database specified for dataset ").append(name).toString());

        Dataset2 dsManager;
        try {
            dsManager = databaseManager.openTile(dataset);
        } catch (IllegalArgumentException ex) {
            if (optional) {
                markMissing(name, databaseManager);
                markMissing(dataset, databaseManager);
                return null;
            }
            throw ex;
        }

        // Stored before the cache size, resolution lock and prefetch depth are set on the new
        // dataset.
        datasets.put(name, dsManager);
        dsManager.setCacheBytes(getCacheSize());
        dsManager.updateResolutionLock();
        dsManager.setPrefetchDepth();
        return dsManager;
    }

    /**
     * True only when the name is marked missing and either manager is null or it is the same
     * object the mark was made for.
     */
    private synchronized boolean isMissing(String name, Dataset manager) {
        if (!aliases.containsKey(name)) return false;

        final Dataset manager2 = (Dataset)aliases.get(name);
        if (manager != null && manager != manager2) return false;

        return true;
    }

    private synchronized void markMissing(String name, Dataset manager) {
        aliases.put(name, manager);
    }

    /**
     * The dataset and database attributes are required; the database is found by its registered
     * name first, then by the resolved path, and is opened with key as password if neither is
     * cached.
     */
    public final synchronized void addDataset(XmlNode node) throws DataFormatException, ConfigException {
        final String dataset = node.getString("dataset");

        final String name = node.getStringOr("name", null);
        if (name != null && datasets.get(name) != null) throw new ConfigException("Dataset name must be unique!");

        final String key = node.getStringOr("key", null);
        final String path = node.getString("database");
        Dataset databaseManager = (Dataset)databases.get(path);
        if (databaseManager == null) {
            // not registered under the given name, try the resolved path
            final String resolvedPath = node.resolve(path);
            final Dataset cached = (Dataset)databases.get(resolvedPath);
            databaseManager = cached != null ? cached : openDatabase(resolvedPath, key);
        }

        String datasetName = name;
        // Without a name, the same dataset from the same database is rejected; from another
        // database it gets the "dataset:sourceUrl" key.
        if (datasetName == null) {
            final Dataset2 dsManager = (Dataset2)datasets.get(dataset);
            if (dsManager != null && dsManager.getManager().equals(databaseManager))
                throw new ConfigException("Dataset specified twice! Use unique names to solve the problem.");
            datasetName = dsManager == null ? dataset : new StringBuffer().append(dataset).append(":").append(databaseManager.getSourceUrl()).toString();
        }

        // Only "true", in any case, makes the dataset optional.
        final boolean optional = node.getStringOr("ignoreIfMissing", "false").equalsIgnoreCase("true");

        final Dataset2 created = openDataset(datasetName, databaseManager, dataset, optional);
        if (created != null) {
            applyParameters(node, created);

            // A cacheSize of -1 (the default) keeps the registry's cache size set in openDataset.
            final int size = node.getInt("cacheSize", -1);
            if (size >= 0) created.setCacheBytes(size);
        }
    }

    /**
     * Collects name and value from each parameter child in order; with no parameter children
     * loadDynamic is not called.
     */
    private static void applyParameters(XmlNode node, Dataset2 manager) throws DataFormatException {
        XmlNode[] parameters = node.getChildren("parameter");
        if (parameters.length > 0) {
            final String[] names = new String[parameters.length];
            final String[] values = new String[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                names[i] = parameters[i].getString("name");
                values[i] = parameters[i].getString("value");
            }

            manager.loadDynamic(names, values, null, null);
        }
    }

    private DatasetRegistry() {
    }

    /**
     * Squared distance from (x, y) to its projection on the line through (x1, y1) and (x2, y2); u
     * / d is not clamped, so points past an end project onto the extended line. Example: segment
     * (0,0)-(10,0), point (5,3): u = 50, d = 100, projection (5,0), result 9. A zero-length
     * segment gives the squared distance to (x1, y1).
     */
    public static int segmentDistanceSquared(int x, int y, int x1, int y1, int x2, int y2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;

        int u = (x - x1) * dx + (y - y1) * dy;
        int d;
        if ((d = dx * dx + dy * dy) != 0) {
            // Halving u and d together keeps dx * u and dy * u small while roughly keeping u / d;
            // the loop ends once d is 1, so d never reaches 0.
            while ((Math.abs(u) > 36863) && (Math.abs(d) > 1)) {
                u = u / 2;
                d = d / 2;
            }
            x1 += dx * u / d;
            y1 += dy * u / d;
        }

        x -= x1;
        y -= y1;
        return x * x + y * y;
    }

    /**
     * Each rectangle is given by its minimum corner then its maximum corner; touching edges count
     * as overlap, so x ranges [0,5] and [5,9] overlap.
     */
    public static boolean rectOverlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return ((x1 <= x4) && (x2 >= x3) && (y1 <= y4) && (y2 >= y3));
    }

    /**
     * Element-wise, with the length of x; y must be at least as long.
     */
    public static int[] subtract(int[] x, int[] y) {
        final int[] v = new int[x.length];
        for (int i = 0; i < x.length; i++) v[i] = x[i] - y[i];

        return v;
    }

    public static int[] add(int[] x, int[] y) {
        final int[] v = new int[x.length];
        for (int i = 0; i < x.length; i++) v[i] = x[i] + y[i];

        return v;
    }

    public static int[] scale(int[] vector, int factor) {
        final int[] v = new int[vector.length];
        for (int i = 0; i < vector.length; i++) v[i] = vector[i] * factor;

        return v;
    }

    /**
     * Integer division truncates toward zero; a divisor of 0 throws ArithmeticException.
     */
    public static int[] divide(int[] vector, int divisor) {
        final int[] v = new int[vector.length];
        for (int i = 0; i < vector.length; i++) v[i] = vector[i] / divisor;

        return v;
    }

    /**
     * The sum is an int and wraps on overflow.
     */
    public static int squaredLength(int[] vector) {
        int sum = 0;
        for (int i = 0; i < vector.length; i++) sum += vector[i] * vector[i];

        return sum;
    }
}
