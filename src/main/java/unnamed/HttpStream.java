/*
 * Opens an HTTP connection for a URL, sending data as a query string or a POST body, follows
 * redirects, and wraps the connection's input stream and encoding in an HttpRequest whose onClose
 * closes the connection. The first caller proceeds alone while later callers wait on lock until
 * that caller's input stream is opened or its connection fails; connectState goes 0, 1, 2, and
 * after 2 no caller waits. If opening the input stream fails, the connection is closed, the thread
 * sleeps three seconds, and the whole connection is made once more.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpStream extends HttpRequest {
    private static final Logger log = Logger.forName("com.mivalor.util.RemoteConnection");

    /**
     * Guards the changes to connectState and wakes callers waiting for the first stream.
     */
    private static final Object lock = new Object();
    /* 0: nothing opened yet, 1: first stream is being opened, 2: first stream opened */
    private static volatile int connectState = 0;

    private final HttpConnection connection;

    private HttpStream(Url url, HttpConnection connection, InputStream stream, String type) {
        super(url, stream, type);
        this.connection = connection;
    }

    /**
     * The entries of params are sent as request headers.
     */
    public static HttpRequest open(Url url, String data, boolean post, boolean uncache, Hashtable params) throws IOException {
        // Once the first stream is open, calls skip the lock entirely.
        if (connectState != 2) {
            synchronized (lock) {
                if (connectState == 0) {
                    connectState = 1;
                } else {
                    // Interrupts are ignored; the loop ends only when releaseWaiting sets state 2.
                    while (connectState == 1) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }

        HttpConnection c;
        try {
            c = openConnection(url.toString(), data, post, uncache, params);
        } catch (IOException e) {
            // A failed first connection still releases waiting callers so they can try themselves.
            releaseWaiting();
            throw e;
        }
        InputStream in;
        String type;
        try {
            in = openStream(c);
            type = ((ContentConnection)c).getEncoding();
        } catch (IOException e) {
            log.info(new StringBuffer().append("OpenInputStream failed, retrying. Error: ").append(e).toString());
            ((Connection)c).close();
            System.gc();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException intr) {
            }
            // The retry repeats the request from the start, including any POST body and redirects.
            c = openConnection(url.toString(), data, post, uncache, params);
            try {
                in = openStream(c);
                type = ((ContentConnection)c).getEncoding();
            } catch (IOException e2) {
                ((Connection)c).close();
                throw e2;
            }
        }
        return new HttpStream(url, c, in, type);
    }

    /**
     * Synchronized on the class, so input streams are opened one at a time; the finally releases
     * waiters on success and on failure.
     */
    private static synchronized InputStream openStream(InputConnection c) throws IOException {
        try {
            InputStream in = c.openInputStream();
            return in;
        } finally {
            releaseWaiting();
        }
    }

    /**
     * Only the change from 1 to 2 does anything; later calls find another state and return.
     */
    private static void releaseWaiting() {
        if (connectState == 1) synchronized (lock) {
            connectState = 2;
            lock.notifyAll();
        }
    }

    public final synchronized void onClose() throws IOException {
        if (connection != null) ((Connection)connection).close();
    }

    /**
     * Each pass records post flag, location, data and headers; seeing the same combination again
     * means a redirect loop and throws IOException.
     */
    private static HttpConnection openConnection(String url, String data, boolean post, boolean uncache, Hashtable params) throws IOException {
        String location = url;
        if (!post && data != null && data.length() > 0) location = new StringBuffer().append(location).append('?').append(data).toString();

        Vector queries = new Vector();
        while (true) {
            final String query = new StringBuffer().append(post).append(location).append(data).append(buildQuery(params)).toString();
            if (queries.contains(query)) throw new IOException("Server redirected too many times");

            queries.addElement(query);
            // Mode 3 is READ_WRITE for POST so the body can be written, mode 1 is READ otherwise;
            // timeouts are requested.
            HttpConnection c = (HttpConnection)Connector.open(location, post ? 3 : 1, true);
            if (!uncache) {
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Pragma", "no-cache");
            }

            if (params != null) {
                for (Enumeration e = params.keys(); e.hasMoreElements();) {
                    String name = e.nextElement().toString();
                    c.setRequestProperty(name, params.get(name).toString());
                }
            }

            if (post) {
                // The form content type is set only for a non-empty body; null data still sends a
                // POST with an empty body.
                if (data != null && data.length() > 0) c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                c.setRequestMethod("POST");
                final OutputStream out = ((OutputConnection)c).openOutputStream();
                try {
                    if (data != null) out.write(data.getBytes());
                }

                finally {
                    out.close();
                }
            }

            // A redirect without a Location header falls through to the status check below and
            // fails there.
            int status = c.getResponseCode();
            switch (status) {
            case HttpConnection.HTTP_MULT_CHOICE:
            case HttpConnection.HTTP_MOVED_PERM:
            case HttpConnection.HTTP_MOVED_TEMP:
            case HttpConnection.HTTP_SEE_OTHER:
            case HttpConnection.HTTP_TEMP_REDIRECT:
                location = c.getHeaderField("Location");
                if (location != null) {
                    // Only a 307 redirect keeps the POST body and the extra headers.
                    if (post && status != HttpConnection.HTTP_TEMP_REDIRECT) {
                        data = "";
                        params = new Hashtable();
                    }
                    ((Connection)c).close();
                    continue;
                }
            }

            status = c.getResponseCode();
            // Only statuses 200 through 206 are accepted; anything else closes the connection and
            // throws HttpException with the response message.
            if ((status < HttpConnection.HTTP_OK) || (status > HttpConnection.HTTP_PARTIAL)) {
                String message = c.getResponseMessage();
                ((Connection)c).close();
                throw new HttpException(message);
            }
            return c;
        }
    }

    /**
     * Joins each header name and value with no separator; the result only feeds the redirect-loop
     * key and is never sent.
     */
    private static String buildQuery(Hashtable params) {
        if (params == null) return "";
        StringBuffer buffer = new StringBuffer();
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            String name = e.nextElement().toString();
            String value = params.get(name).toString();
            buffer.append(new StringBuffer().append(name).append(value).toString());
        }
        return buffer.toString();
    }
}
