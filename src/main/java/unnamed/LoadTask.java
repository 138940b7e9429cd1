/*
 * Defers a blocking route fetch so that it can run on a worker thread; run passes the stored url
 * and callback to the client's fetch.
 */
package unnamed;

public final class LoadTask implements Runnable {
    private final String url;
    private final RouteCallback callback;
    private final RouteClient loader;

    public LoadTask(RouteClient loader, String url, RouteCallback callback) {
        this.loader = loader;
        this.url = url;
        this.callback = callback;
    }

    public final void run() {
        this.loader.fetch(this.url, this.callback);
    }
}
