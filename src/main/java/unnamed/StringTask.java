/*
 * Runnable that calls RemoteDatabaseConnection.reopenDatabase with the stored connection and the
 * database path given at construction.
 */
package unnamed;

final class StringTask
    implements Runnable
{

    private final String path;
    private final RemoteDatabaseConnection loader;

    StringTask(RemoteDatabaseConnection connection, String databasePath)
    {
        loader = connection;
        path = databasePath;
    }

    public final void run()
    {
        RemoteDatabaseConnection.reopenDatabase(loader, path);
    }
}
