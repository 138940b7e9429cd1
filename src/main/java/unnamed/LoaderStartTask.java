/*
 * Runnable that calls RemoteDatabaseConnection.openRemote on the connection given at construction.
 */
package unnamed;

final class LoaderStartTask
    implements Runnable
{

    private final RemoteDatabaseConnection loader;

    LoaderStartTask(RemoteDatabaseConnection connection)
    {
        loader = connection;
    }

    public final void run()
    {
        RemoteDatabaseConnection.openRemote(loader);
    }
}
