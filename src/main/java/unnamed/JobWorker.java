package unnamed;

/**
 * Performs the jobs taken from a job queue.
 */
final class JobWorker implements Runnable {
    private static final Logger log = Logger.forName(
            "com.mivalor.util.concurrent.JobPerformer");
    private final JobQueue jobQueue;

    /**
     * Constructs a new job runner.
     */
    public JobWorker(JobQueue queue) {
        this.jobQueue = queue;
    }

    /**
     * Runs jobs until the queue returns no more jobs.
     */
    public final void run() {
        // Pick a job and run it. The loop ends when the
        // queue returns null.
        while (true) {
            final Runnable executor;
            // A null job is the signal for this worker to exit.
            if ((executor = this.jobQueue.take()) == null) {
                log.debug("Job performer exiting.");
                return;
            }

            try {
                executor.run();
            } catch (Throwable e) {
                // keep the worker alive when a job fails
                log.log("Job performer caught exception.", e);
            } finally {
                // Runs for failed jobs too, so the queue sees every taken job marked done once.
                this.jobQueue.jobDone();
            }
        }
    }
}
