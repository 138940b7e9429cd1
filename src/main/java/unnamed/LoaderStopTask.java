/*
 * Runnable that calls RemoteDatabaseConnection.closeDatabase on the connection given at
 * construction.
 */
package unnamed;

final class LoaderStopTask
    implements Runnable
{

    private final RemoteDatabaseConnection loader;

    LoaderStopTask(RemoteDatabaseConnection connection)
    {
        loader = connection;
    }

    public final void run()
    {
        RemoteDatabaseConnection.closeDatabase(loader);
    }
}
