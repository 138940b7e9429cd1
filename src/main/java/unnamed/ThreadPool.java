/*
 * Fixed-size pool that starts all its worker threads in the constructor; each thread runs a
 * JobWorker over the shared jobQueue. submit only adds a job to that queue, and the
 * IllegalStateException the queue throws once closed is rethrown with a pool-specific message. The
 * default constructor creates one thread.
 */
package unnamed;

public final class ThreadPool {

    public final JobQueue jobQueue = new JobQueue();
    public final Thread[] threads;

    public ThreadPool() {
        this(1, "<unnamed>");
    }

    public ThreadPool(int numThreads, String name) {
        Preconditions.checkArgument(numThreads > 0,
                "Need at least one thread to be useful.");
        Preconditions.checkNotNull(name, "name");
        threads = new Thread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            // Example: a pool named <unnamed> names its first thread ThreadPool, <unnamed>, Thread
            // 0.
            String thName = new StringBuffer().append("ThreadPool, ")
                    .append(name).append(", Thread ").append(i).toString();
            JobWorker worker = new JobWorker(jobQueue);
            threads[i] = new Thread(worker, thName);
            threads[i].start();
        }
    }

    public final void submit(Runnable run) {
        Preconditions.checkNotNull(run, "job");
        try {
            jobQueue.add(run);
        } catch (IllegalStateException ex) {
            throw new IllegalStateException("May not add jobs to closed run service.");
        }
    }
}
