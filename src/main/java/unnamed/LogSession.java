package unnamed;

/**
 * Holds the logging level and the active logger.
 */
public abstract class LogSession {
    /**
     * Logging level currently in use.
     */
    private static int level;

    static {
        // The default logging level is 2.
        level = 2;
    }

    /**
     * Active logger, if any.
     */
    private static DataLoadTask logger;

    static {
        logger = null;
    }

    /**
     * Gets the logging level currently in use.
     *
     * @return logging level currently in use.
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Makes the task that stops the reader and then writes out the cache the active logger, which
     * shutdown runs.
     */
    public static synchronized void start(ServiceHandle reader, StorageBase cache) {
        logger = new DataLoadTask(reader, cache);
    }

    /**
     * Stops the active logger, if any.
     */
    public static synchronized void shutdown() {
        // Synchronized, and a second call after the logger is cleared does nothing.
        if (logger == null) {
            return;
        }
        logger.loadData(true);
        logger = null;
    }
    LogSession() {
    }
}
