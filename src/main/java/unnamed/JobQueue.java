/*
 * Blocking job queue guarded by a single lock. add inserts at index 0 and take removes from the
 * end, so jobs come out in the order they were added. State 0 accepts jobs. close sets state 1,
 * after which add throws and take drains the remaining jobs and then returns null. State 2 makes
 * take return null at once. add, close and jobDone all call notifyAll to wake waiting takers.
 */
package unnamed;

public final class JobQueue
{

    private static final Logger log = Logger.forName("com.mivalor.util.concurrent.FifoJobQueue");
    private final Object lock;
    private final ObjectList queue;
    /**
     * Incremented by take and decremented by jobDone, so it counts jobs that have been handed out
     * but not yet finished.
     */
    private int activeJobs;
    private int state;

    JobQueue()
    {
        lock = new Object();
        queue = new ObjectList();
        activeJobs = 0;
        state = 0;
    }

    // Blocks until a job is available; returns null once the queue is closed and empty.
    public final Runnable take()
    {
        synchronized(lock)
        {
            while(state != 2)
            {
                if(queue.size != 0)
                {
                    activeJobs++;
                    // Takes the last element and clears its slot so the array no longer holds the
                    // job.
                    queue.size--;
                    Object job = queue.elements[queue.size];
                    queue.elements[queue.size] = null;
                    return (Runnable)job;
                }
                if(state == 1)
                    return null;
                try
                {
                    // wait releases the lock until a notifyAll; after an interruption is logged,
                    // the loop checks the state and the queue again.
                    lock.wait();
                }
                catch(InterruptedException interruptedexception)
                {
                    log.log("Thread interrupted.", interruptedexception);
                }
            }
            return null;
        }
    }

    public final void jobDone()
    {
        synchronized(lock)
        {
            activeJobs--;
            lock.notifyAll();
        }
    }

    public final void close()
    {
        synchronized(lock)
        {
            state = 1;
            lock.notifyAll();
        }
    }

    public final void add(Runnable runnable)
    {
        synchronized(lock)
        {
            if(state != 0)
            {
                throw new IllegalStateException("Can not add jobs to closed queue.");
            } else
            {
                queue.insert(0, runnable);
                lock.notifyAll();
                return;
            }
        }
    }
}
