/*
 * Runnable that sends its payload to its URL by opening an HTTP stream and closing it at once,
 * logging any IOException without rethrowing.
 */
package unnamed;

import java.io.IOException;

final class DataSender implements Runnable {

    private final String url;

    private final String payload;

    private final ThreadPool listener;

    DataSender(String url, String payload, ThreadPool listener) {
        this.url = url;
        this.payload = payload;
        this.listener = listener;
    }

    public final void run() {
        try {
            StreamSource handle = HttpSource.create(Url.parse(this.url), this.payload, null, 0);
            handle.openStream().close();
        } catch (IOException e) {
            Logger.forName("com.mivalor.app.Loader").log("failed to send to " + this.url, e);
        } finally {
            // The listener's job queue is closed whether or not the send succeeded.
            this.listener.jobQueue.close();
        }
    }
}
