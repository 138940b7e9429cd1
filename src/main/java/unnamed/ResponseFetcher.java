package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runnable that performs a request and passes the first line of the
 * response to a route client. An error response is reported to the
 * callback.
 */
public final class ResponseFetcher implements Runnable {
    /** The request URL. */
    private final Url connection;

    /** The request string sent with the query. */
    private final String url;

    /** The callback that will receive notification of errors. */
    private final RouteCallback callback;

    /** The route client that receives the response line. */
    private final RouteClient loader;

    /**
     * Create a new fetcher.
     * 
     * @param loader The route client that receives fetched data
     * @param connection The request URL
     * @param url The request string
     * @param callback The result callback
     */
    public ResponseFetcher(RouteClient loader, Url connection, String url, RouteCallback callback) {
        this.loader = loader;
        this.connection = connection;
        this.url = url;
        this.callback = callback;
    }

    public final void run() {
        try {
            UrlStreamBuilder builder = StreamHandle.openRequest(connection);
            // The request string is sent as the builder's header.
            builder.header = url;
            StreamHandle handle = builder.open();
            try {
                InputStream stream = handle.getInputStream();
                ImageLoader reader;
                // Only the first line is passed on to the route client.
                String line = (reader = new ImageLoader(new InputStreamReader(stream, "UTF-8"))).readLine();
                // An error response is "!ERROR!", one skipped line, then the message line, which
                // becomes a ServiceException.
                if ("!ERROR!".equals(line)) {
                    reader.readLine();
                    String message = reader.readLine();
                    throw new ServiceException(message);
                }
                loader.fetch(line, callback);
            } finally {
                // The handle is closed on both the success and the error path.
                handle.close2();
            }
        } catch (Exception e) {
            // Any exception, including a ServiceException, goes to the callback, and the route
            // client is then not called.
            callback.onError(e);
        }
    }
}
