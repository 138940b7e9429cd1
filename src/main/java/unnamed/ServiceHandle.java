/*
 * Wraps a ThreadPool built with the given thread count and name. stopAndJoin closes the pool's job
 * queue, so take returns null once the queue is empty, and can then wait for each pool thread to
 * end.
 */
package unnamed;

public final class ServiceHandle
{

    public final ThreadPool service;

    private ServiceHandle(ThreadPool pool)
    {
        Preconditions.checkNotNull(pool, "runService");
        service = pool;
    }

    public static ServiceHandle create(int threadCount, String name)
    {
        return new ServiceHandle(new ThreadPool(threadCount, name));
    }

    public final void stopAndJoin(boolean join)
    {
        service.jobQueue.close();
        if(join)
            try
            {
                for(int i = 0; i < service.threads.length; i++)
                    service.threads[i].join();

            }
            catch(InterruptedException interruptedexception) { }
    }
}
