package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Gives access to the datasets of a GeoDB database.
 * <p/>
 * Use {@link #open(String, String)} to connect and {@link #openDataset(String)}
 * to open a {@link GeoDataset}.
 *
 */

public final class GeoDatabase implements ResultListener {


    /**
     * Connection that loads the data of this database.
     */
    private TileLoader connection;

    /**
     * A vector of all the datasets opened by this database.
     */
    private final Vector datasets = new Vector();;

    /**
     * Name of source file for this database;
     */
    private String datasetName;

    /**
     * Error message associated with a failed open call
     */
    private String errorMessage;

    /**
     * The status of the last server call (0 ok, 1 busy, 2 error, 3 access denied)
     */
    private volatile int status;

    /**
     * The fields that are returned as the result of a file open call
     */
    private String[] fields;

    /**
     * Must run once before any GeoDatabase is constructed; calling it again does nothing.
     */
    public static void init2() {
        if (!initialized) {
            // Initialize DataLoader singleton class
            DataLoader.create();
            TypeDescriptor.initTypes();
            GeoDataset.registry = new Hashtable();
            initialized = true;
        }
    }

   

    /**
     * Flag indicating whether a database is cached in memory
     */
    private boolean cacheEnabled = false;
    /**
     * Was this initiated sucsessfully?
     */
    private static boolean initialized = false;

    /**
     * Creates a new GeoDatabase.
     * It will not enable caching.
     */
    public GeoDatabase() {
        if (initialized != true) {
            throw new RuntimeException("GeoDatabase not initalized - make sure init() is called before using GeoDatabase.");
        }

        // Status 1 (busy) makes open wait until a response callback replaces it.
        status = 1;
    }

    /**
     * a Cheap seed generator
     */
    private static int seed;

    static {
        // One random seed is drawn per class load and shared by every open call.
        seed = (new Random()).nextInt();
    }

    public final void open(String datasetName1, String password) throws ServiceException {

        status = 1;
        datasetName = datasetName1;
        connection = new TileLoader(datasetName1, this);

        if (password == null || password.length() == 0)
        {
            // A single space keeps substring(1) from throwing on empty input, leaving an empty
            // password.
            password = " ";
        }

        // The first character is a prefix and is always stripped
        password.startsWith("S");
        password = password.substring(1);

        cacheEnabled = true; // We always turn caching on

        connection.open(password, GeoDatabase.seed);
        // Polls every 100 ms with no timeout until handleResponse sets a status other than 1.
        // Interrupts are ignored.
        while (status == 1) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (status != 0) {
            throw new ServiceException("Failed to open " + datasetName1 + " : " + errorMessage);
        }
    }


    public final void event(Object source, Object type, Object arg, Object parameter) {
        String tp = (String) type;
        String arg1 = (String) arg;
        String value = (String) parameter;
        this.handleResponse(tp, arg1, value);
    }


    public final void error(Object source, Object type, Object parameter, String arg) {
        // An empty type maps to status 2, so every error callback fails the open.
        this.handleResponse("", arg, "");
    }


    private void handleResponse(String type, String arg1, String value) {
        // errorMessage is overwritten on every response, including successful ones.
        errorMessage = arg1;
        StringSplitter p = new StringSplitter(value.toString(), "|");
        fields = new String[p.parts.size()];
        for (int i = 0; p.position < p.parts.size(); ++i) {
            fields[i] = (String) p.parts.elementAt(p.position++);
        }
        int newStatus = 2;
        // Only "OK" gives status 0 and "AccessDenied" gives 3; any other type gives 2.
        if (type.equals("OK")) newStatus = 0;
        else if (type.equals("AccessDenied")) newStatus = 3;
        status = newStatus;
    }

    public final String getName() {
        return datasetName;
    }


    /**
     * Opens a dataset of this database. Returns null if the database is not open.
     */
    public final GeoDataset openDataset(String name) {
        // Requires a successful open; any other status, busy included, returns null.
        if (status != 0) {
            return null;
        }
        GeoDataset dbResult = new GeoDataset();
        dbResult.ready = cacheEnabled;
        dbResult.header = this;

        dbResult.datasetName = name;
        GeoDataset retVal = dbResult;
        retVal.header.connection.openDataset(retVal);
        int i = 0;
        // Waits up to about 20 seconds (201 polls of 100 ms) before throwing.
        while ((retVal.status == 1)) {
            if (i > 200)
                throw new IllegalArgumentException("Timeout opening dataset " + retVal.datasetName);
            ++i;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // Only status 2 fails here; any other status other than busy goes on as opened.
        if (retVal.status == 2) {
            throw new IllegalArgumentException("Can not open dataset " + retVal.datasetName + ". " + retVal.errorMessage);
        }
        if (retVal.hasGrid()) {
            retVal.interpolate = false;
        } else {
            ((MapLevel) retVal.reader).initBreakpoints();
        }
        // Only datasets that opened successfully are recorded.
        datasets.addElement(dbResult);
        return retVal;
    }

    public final TileLoader getConnection() {
        return this.connection;
    }

    public final void setListener(ResultListener el) {
        connection.setBusyListener(el);
    }

    public static void setLogLevel(int l) {
        // The level is passed on as the shared cache's target size.
        ObjectCache.getInstance().setTargetSize(l);
    }

}
