package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The connection to a remote database.
 */
public final class RemoteDatabaseConnection extends ResourceBase {
    private static final Logger log = Logger.forName("prirotor.internal.TileLoaderConnectionRemote");

    /**
     * state is 0 until the open result is known; open waits while it is 0.
     */
    private static int STATE_OPEN = 1;
    private static int STATE_FAILED = 2;

    /**
     * code required to open a new connection.
     */
    private final String key;
    /**
     * client id to identify this client together with the database.
     */
    private final String clientId;
    /**
     * access handle for the open database connection.
     */
    private String handle = null;
    private final Vector messages = new Vector();
    private final StringBuffer errorBuffer = new StringBuffer();
    /**
     * Description line of the last open reply.
     */
    private String reply;
    private int state = 0;
    /**
     * base path for all requests on this resource.
     */
    private final Url baseUrl;

    /**
     * id of this application
     */
    private final int appId;

    /**
     * Listener notified of reconnect errors
     */
    private final ResultListener errorListener;

    /**
     * Whether the database url is secure.
     */
    private final boolean secure;

    /**
     * the thread pool used for sending requests to databases.
     */
    private final ThreadPool threads;

    private final AppRef listener;

    /**
     * true once the connection has been disposed.
     */
    private boolean closed = false;

    /**
     * the time of the last reply from the database.
     */
    private long lastUsed = 0L;

    /**
     * monitor to synchronize handle / state related accesses
     */
    private Object lock = new Object();
    private final boolean remote;

    private RemoteDatabaseConnection(String path, String name,
                                     String keyCode, ResultListener errorListener, int appId,
                                     ThreadPool threads, boolean doNotUseThread,
                                     AppRef listener) {
        super(path, name);
        Preconditions.checkNotNull(threads, "threads");
        Preconditions.checkNotNull(listener, "listener");

        // Null or empty codes become a single space so charAt(0) below does not fail.
        keyCode = nonEmpty(keyCode);
        String key = keyCode;
        String clientId = null;
        // For example "MSabc|Cclient7" gives key "Sabc" and client id "client7"; any other code is
        // used whole as the key.
        if (keyCode.charAt(0) == 'M') {
            // 'M' starts a code of the form key|Cclient
            final String[] parts = StringUtil.split(keyCode.substring(1), '|');
            key = nonEmpty(parts[0]);
            if (parts.length > 1) {
                if (parts[1].charAt(0) == 'C') {
                    clientId = parts[1].substring(1);
                }
            }
        }
        // The base URL is the path up to "geodata/" followed by a fixed server directory name.
        this.baseUrl = Url.ofDirectory(
                path.substring(0, path.indexOf("geodata/")) + "PriroTorServer2_0");
        // The first key character flags a secure connection and is stripped; "Sabc" gives secure
        // and key "abc".
        this.secure = (key.charAt(0) == 'S');
        this.key = key.substring(1);
        this.clientId = clientId;
        this.errorListener = errorListener;
        this.appId = appId;
        // A non-remote connection opens without a request, and expireInfo does nothing for it.
        this.remote = !doNotUseThread;
        this.threads = threads;
        this.listener = listener;
    }

    private static String nonEmpty(String s) {
        return s != null && s.length() != 0 ? s : " ";
    }

    /**
     * Constructs a new connection and opens it, using a background
     * thread for remote connections.
     *
     * @throws DataFormatException when connection fails
     */
    public static RemoteDatabaseConnection create(String path, String keySpecifier,
                                                  ResultListener errorListener, int appId,
                                                  ThreadPool threads, boolean doNotUseThread,
                                                  AppRef listener)
            throws DataFormatException {
        Preconditions.checkNotNull(path, "path");
        final String delim = "/geodata/";
        // When the delimiter is missing, indexOf returns -1 and prefixEnd falls below the
        // delimiter length. For example ".../geodata/roads" gives the name "roads".
        final int prefixEnd = path.indexOf(delim) + delim.length();
        if (prefixEnd < delim.length()) {
            throw new IllegalArgumentException(
                    "Illegal url " + path + " (must contain " + delim + ")");
        }
        final String name = path.substring(prefixEnd);
        final RemoteDatabaseConnection newDb =
                new RemoteDatabaseConnection(path, name, keySpecifier, errorListener, appId, threads, doNotUseThread, listener);
        // create returns only after the open result is known, or throws on failure.
        newDb.open();
        return newDb;
    }

    public final String getKind() {
        return reply;
    }

    /**
     * Opens the connection.
     */
    private void open() throws DataFormatException {
        synchronized (lock) {
            messages.setSize(0);
            reply = "";
            if (remote) {
                threads.submit(new LoaderStartTask(this));
                try {
                    // wait releases lock so the background reply handler can set state; the loop
                    // rechecks state after every wake-up.
                    while (state == 0) {
                        lock.wait();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new DataFormatException("Interrupted while opening " + prefix);
                }
                if (state == STATE_FAILED) {
                    // errorBuffer holds either the server's message lines or the I/O error text.
                    String message = "Failed to open " + prefix + ": " + errorBuffer;
                    throw new DataFormatException(message);
                }
            } else {
                // non-remote
                state = STATE_OPEN;
            }
        }
    }

    /**
     * Creates a new request on this connection.
     */
    public final UrlStreamBuilder newRequest(String name, String query) {
        return createRequest(baseUrl.resolve(name), query);
    }

    /**
     * Creates a new request to the given resource with the given query.
     */
    private static UrlStreamBuilder createRequest(Url start, String query) {
        UrlStreamBuilder src = StreamHandle.openRequest(start);
        src.header = query;
        String userAgentProperty = MemoryTuner.VERSION;
        src.properties.put("User-Agent", userAgentProperty);
        return src;
    }

    /**
     * Reply layout: a state line, a handle line, an options line, message lines up to "<EOM>",
     * then an optional description line.
     */
    private static void readReply(InputStream in, StringBuffer state,
                                  StringBuffer handle, StringBuffer options,
                                  StringBuffer message, StringBuffer description) {
        try {
            ImageLoader reader = RemoteDatabaseConnection.openReader(in);
            state.append(reader.readLine()); // state is e.g. "OK", "AccessDenied"
            handle.append(reader.readLine());
            options.append(reader.readLine());
            String line;
            while (true) {
                if ((line = reader.readLine()) == null) {
                    throw new IOException(
                            "Invalid reply from database open");
                }
                if (line.equals("<EOM>")) {
                    break;
                }
                message.append(line);
            }
            if ((line = reader.readLine()) != null) {
                description.append(line);
            }


        } catch (IOException x) {
            // An incomplete reply clears state, so handleReply treats it as a failed open.
            state.setLength(0);
            log.log("Failed to open database", x);
        }
    }

    /**
     * Reads the reply to a DatabaseOpen request. A first open stores the
     * state and wakes up the waiting opener; a re-open only refreshes the
     * handle.
     */
    private void handleReply(final InputStream in, final boolean calledByReopen) {
        final StringBuffer state = new StringBuffer();
        final StringBuffer handle = new StringBuffer();
        final StringBuffer options = new StringBuffer();
        final StringBuffer description = new StringBuffer();


        final StringBuffer message = new StringBuffer();
        // The reply is read outside lock; the message lines are copied into errorBuffer under lock.
        readReply(in, state, handle, options, message, description);
        this.reply = description.toString();


        synchronized (this.lock) {
            this.errorBuffer.setLength(0);
            this.errorBuffer.append(message);
            if (!calledByReopen) {
                this.handle = handle.toString(); // new handle
                this.lastUsed = System.currentTimeMillis();
                final String stateValue = state.toString();
                if (stateValue.equals("OK")) {
                    // Options are separated by '|', and empty parts are dropped: "a||b" gives a
                    // and b.
                    String[] ms = StringUtil.split(options.toString(), '|');
                    for (int i = 0; i < ms.length; i++) {
                        if (ms[i].length() > 0) {
                            this.messages.addElement(ms[i]);
                        }
                    }
                    this.state = RemoteDatabaseConnection.STATE_OPEN;
                } else if (stateValue.equals("AccessDenied")) {
                    this.state = RemoteDatabaseConnection.STATE_FAILED;
                } else {
                    this.state = RemoteDatabaseConnection.STATE_FAILED;
                }

                // Without this notify, open would keep waiting.
                this.lock.notifyAll();
            } else if (state.toString().equals("OK")) {
                this.handle = handle.toString(); // new handle
                this.lastUsed = System.currentTimeMillis();
            }
        }
    }

    /**
     * Creates a line reader for the reply stream.
     */
    private static ImageLoader openReader(InputStream in) {
        try {
            // ISO-8859-1 maps every byte to one char; the platform default is used only if that
            // charset is unavailable.
            return new ImageLoader(new InputStreamReader(in, "ISO-8859-1"));
        } catch (UnsupportedEncodingException x) {
            return new ImageLoader(new InputStreamReader(in));
        }
    }

    protected final void onDispose() {
        // Marks the connection as closed so a failed reopen does not expire the handle again.
        this.closed = true;
        if (remote) {
            // close the database in the background
            threads.submit(new LoaderStopTask(this));
        }
    }

    /**
     * Returns the current access handle, or <code>null</code> when it
     * has expired.
     */
    public final String getDatabaseInfo() {
        synchronized (lock) {
            return this.handle;
        }
    }

    /**
     * Returns whether this is a remote database.
     */

    public final boolean isRemote() {
        return this.remote;
    }

    /**
     * Returns the database access code of this connection.
     */
    public final String getKey() {
        return this.key;
    }

    /**
     * Returns the client identifier with which this <code>RemoteDatabaseConnection</code>
     * connected to its database, or <code>null</code> if none was given.
     */

    public final String getClientId() {
        return this.clientId;
    }

    /**
     * When the last reply is more than 60 seconds old, invalidates the
     * handle and re-opens the database in the background.
     */

    public final void expireInfo() {
        String oldHandle;
        synchronized (this.lock) {
            if (!this.remote) {
                return;
            }
            if (this.handle == null) {
                return; // already expired
            }
            // A handle stays valid for 60000 ms after the last reply. It remains null until a
            // reopen reply stores a new one.
            if (System.currentTimeMillis() - this.lastUsed <= 60000L) {
                return;
            }

            // the time period has expired
            oldHandle = this.handle;
            this.handle = null; // invalidate handle

            threads.submit(new StringTask(this, oldHandle));
        }
    }

    /**
     * Shuts down the loader connection.
     */
    public static void closeStream(StreamHandle stream) {
        try {
            stream.close2();
        } catch (IOException x) {
            log.log("Failed to close connection.", x);
        }
    }

    /**
     * Sends the DatabaseOpen request and handles the reply; on failure
     * the connection is marked as failed.
     */
    static void openRemote(RemoteDatabaseConnection connection) {
        final String pre = "db=" + connection.name
                + "&appid=" + connection.appId + "&key=";

        final Url operation = databaseOpenUrl(connection);
        final String info = pre + TypeDescriptor.encodeUrl(connection.key);
        try {
            UrlStreamBuilder request = createRequest(operation, info);

            // The open reply must come from the server, never from a cache.
            request.useCache = false;

            final StreamHandle stream = request.open();
            try {
                connection.handleReply(stream.getInputStream(), false);
            } finally {
                RemoteDatabaseConnection.closeStream(stream);
            }

        } catch (IOException x) {
            final String msg = x.getMessage();
            // A failed request also sets the state and notifies; otherwise open would wait
            // forever.
            synchronized (connection.lock) {
                connection.errorBuffer.setLength(0);
                connection.errorBuffer.append(msg);
                connection.state = RemoteDatabaseConnection.STATE_FAILED;
                connection.lock.notifyAll();
            }
        }
    }

    /**
     * The DatabaseOpen address; a secure key sends it over https.
     */
    private static Url databaseOpenUrl(RemoteDatabaseConnection connection) {
        final boolean secure = connection.secure && connection.baseUrl.scheme.equals("http");
        final Url base = secure
                ? Url.parse("https://" + connection.baseUrl.toString().substring(7))
                : connection.baseUrl;
        return base.resolve("DatabaseOpen");
    }

    /**
     * Puts the old handle back when none was stored, so that a later expireInfo retries.
     */
    private static void restoreHandle(RemoteDatabaseConnection connection, String oldHandle) {
        synchronized (connection.lock) {
            if (connection.handle == null) {
                connection.handle = oldHandle;
            }
        }
    }

    /**
     * Closes the database at the loader server.
     */
    static void closeDatabase(RemoteDatabaseConnection connection) {
        final String query = "handle=" + connection.handle;

        try {
            UrlStreamBuilder request = connection.newRequest("DatabaseClose", query);
            StreamHandle stream = request.open();
            stream.close2();
        } catch (IOException x) {
            log.log("Failed to close database.", x);
        }
    }

    /**
     * Re-opens the database with the old handle; reports failures to the
     * error listener.
     */
    static void reopenDatabase(RemoteDatabaseConnection connection,
                               String oldHandle) {
        final String params = "db=" + connection.name
                + "&appid=" + connection.appId + "&key=" + TypeDescriptor.encodeUrl(connection.key)
                + "&oldhandle=" + oldHandle;

        try {
            UrlStreamBuilder request = createRequest(databaseOpenUrl(connection), params);

            request.useCache = false;

            final StreamHandle stream = request.open();
            try {
                final InputStream is = stream.getInputStream();

                connection.handleReply(is, true);
                // A failed reopen reply stores no handle.
                restoreHandle(connection, oldHandle);
                // Pending work is drained only after the new handle is stored.
                TileLoader.drainPending(connection.listener.config);

            } finally {
                RemoteDatabaseConnection.closeStream(stream);
            }
        } catch (IOException x) {
            final String msg = x.getMessage();
            log.error("Failed to reconnect!");
            restoreHandle(connection, oldHandle);
            if (connection.errorListener != null && !connection.closed) {
                connection.errorListener.error("reconnect error",
                        null, null, msg);

                // do not re-expire, if we are closed.
                if (!connection.closed) {
                    connection.expireInfo();
                }
            }
        }
    }

}
