package unnamed;

/**
 * Loads translations on the pool's thread, then closes the pool's queue so its thread ends.
 */
final class LoaderTask implements Runnable {

    private final MultiLanguage target;

    private final String url;

    private final String language;

    private final ThreadPool pool;

    LoaderTask(MultiLanguage target, String url, String language, ThreadPool pool) {
        this.target = target;
        this.url = url;
        this.language = language;
        this.pool = pool;
    }

    public final void run() {
        try {
            MultiLanguage.loadLines(target, url, language);
        } finally {
            pool.jobQueue.close();
        }
    }
}
