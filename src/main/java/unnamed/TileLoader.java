/*
 * Fetches dataset roots and dynamic data over a remote database connection, keeps roots in a local
 * record cache and runs the work as tasks on a thread pool. getRoot serves a cached root or queues
 * a DatasetOpen request, and getDynamicData queues a DatasetDynamic request; the static helpers
 * let those package tasks reach the private handlers. Each response starts with a header value
 * that is either an error code or a payload size. A retryable error expires the connection info
 * and puts the request on a pending list, which runs once database info is present again.
 */
package unnamed;

import java.io.IOException;

public final class TileLoader
{
    private static final Logger log = Logger.forName("prirotor.internal.TileLoaderRemoteHelper");
    public static final Object geodataEvent = new String("TileLoader.GEODATA_EVENT");
    private RemoteDatabaseConnection connection;
    private final StorageBase dataCache;
    /**
     * Requests waiting for database info; guarded by its own monitor.
     */
    private final ObjectList queue = new ObjectList();
    private final ThreadPool taskQueue;

    public TileLoader(final String uri, final String timestamp, final int n, final ResultListener resultListener, final StorageBase storageBase, final boolean b, final ThreadPool threadPool) throws DataFormatException {
        this.connection = RemoteDatabaseConnection.create(uri, timestamp, resultListener, n, threadPool, b, new AppRef(this));
        this.dataCache = storageBase;
        this.taskQueue = threadPool;
    }

    public final void close() {
        this.connection.dispose();
    }

    public final void getRoot(final String s, final EventBridge eventBridge) {
        Preconditions.checkNotNull((Object) s, "datasetName");
        Preconditions.checkNotNull(eventBridge, "receiver");
        // Roots are cached under the qualified name followed by "_1_0".
        final String key = this.cacheKey(s, 1, 0);
        if (this.dataCache.exists(key)) {
            this.taskQueue.submit(new AssetLoadTask(this, s, eventBridge, key));
            return;
        }
        // With no cached copy and no remote connection, the call fails at once instead of queueing
        // a task.
        if (!this.connection.isRemote()) {
            throw new RuntimeException("offline and no data in getRoot");
        }
        this.taskQueue.submit(new DatasetOpenTask(this, s, eventBridge, key));
    }

    private void runPending() {
        synchronized (this.queue) {
            try {
                // Submits every pending task in order; the finally clears the list even if a
                // submit throws, so that batch is never submitted a second time.
                for (int i = 0; i < this.queue.size; ++i) {
                    this.taskQueue.submit((Runnable) this.queue.elements[i]);
                }
            }
            finally {
                this.queue.clear();
            }
        }
    }

    private void enqueue(final Runnable runnable) {
        synchronized (this.queue) {
            this.queue.add(runnable);
            // The task runs at once when info is already present; otherwise it waits for
            // drainPending.
            if (this.connection.getDatabaseInfo() != null) {
                this.runPending();
            }
        }
    }

    private void handleRootResponse(final byte[] array, final String s, final EventBridge eventBridge) {
        final int firstValue = RlibHeaderReader.readFirstValue(array);
        if (isErrorCode(firstValue)) {
            // openRoot has already stored the response, and every error code deletes that record
            // so it is not served from the cache later; 999996 also expires the info and retries
            // the open.
            if (firstValue == 999996) {
                this.connection.expireInfo();
                this.enqueue(new DatasetOpenTask(this, s, eventBridge, this.cacheKey(s, 1, 0)));
            }
            else {
                eventBridge.subscribeTopic((firstValue == 999997) ? "Not found" : new StringBuffer().append("code=").append(firstValue).toString());
            }
            this.dataCache.deleteRecord2(this.cacheKey(s, 1, 0));
            return;
        }
        // The payload follows a 10-byte header, must be 0 to 200000 bytes long and must fit in
        // what remains; a 110-byte response allows at most 100.
        if (firstValue < 0 || firstValue > 200000 || firstValue > array.length - 10) {
            eventBridge.subscribeTopic("Illegal tile size");
            return;
        }
        final byte[] array2 = new byte[firstValue];
        System.arraycopy(array, 10, array2, 0, firstValue);
        eventBridge.subscribe(new ByteSource(array2, firstValue));
    }

    public static boolean isErrorCode(final int n) {
        return n >= 999990 && n <= 999999;
    }

    public final void getDynamicData(final String s, final FontRef fontRef, final String[] keys, final String[] values, final Object id, final ResultListener resultListener) {
        if (!this.connection.isRemote()) {
            throw new RuntimeException("dynamic data not available in offline mode");
        }
        this.taskQueue.submit(new AsyncTask(this, id, s, keys, values, resultListener, fontRef));
    }

    private void handleDynamicResponse(final byte[] array, final String[] keys, final String[] values, final Object o, final ResultListener resultListener, final String s, final FontRef fontRef) {
        final int firstValue = RlibHeaderReader.readFirstValue(array);
        if (isErrorCode(firstValue)) {
            // 999996 and 999998 both expire the info and retry; any other code is logged and
            // reported as an error.
            if (firstValue != 999996 && firstValue != 999998) {
                TileLoader.log.error(new StringBuffer().append("Failed to load dynamic data with ID ").append(o).append(", got error code ").append(firstValue).append(".").toString());
                notifyError(o, resultListener);
                return;
            }
            this.connection.expireInfo();
            this.enqueue(new AsyncTask(this, o, s, keys, values, resultListener, fontRef));
            return;
        }
        final ByteSource byteSource = new ByteSource(array, array.length);
        // Skips the 10-byte header before parsing.
        byteSource.offset = 10;
        try {
            // The parsed child 0 of the current root replaces the root in fontRef's state; a
            // decode failure throws before setRoot, so the state stays as it was.
            Dataset2.setRoot(fontRef.state, fontRef.state.getRoot().getChild((short)0, byteSource));
        }
        catch (DataFormatException thrown) {
            notifyError(o, resultListener);
            TileLoader.log.log("Failed to load dynamic tile", thrown);
            return;
        }
        if (resultListener != null) {
            resultListener.event(TileLoader.geodataEvent, o, null, null);
        }
    }

    private static void notifyError(final Object o, final ResultListener resultListener) {
        if (resultListener != null) {
            resultListener.error(TileLoader.geodataEvent, o, null, "Failed to load data");
        }
    }

    /**
     * For example, name "roads" with 1 and 0 gives qualify("roads") followed by "_1_0".
     */
    public final String cacheKey(final String s, final int n, final int n2) {
        return new StringBuffer().append(this.connection.qualify(s)).append('_').append(n).append('_').append(n2).toString();
    }

    public final void evictDataset(final String s) {
        this.dataCache.removeKey(this.connection.qualify(s));
    }

    public final RemoteDatabaseConnection getConnection() {
        return this.connection;
    }

    static StorageBase getDataCache(final TileLoader tileLoader) {
        return tileLoader.dataCache;
    }

    static void onRootData(final TileLoader tileLoader, final byte[] array, final String s, final EventBridge eventBridge) {
        tileLoader.handleRootResponse(array, s, eventBridge);
    }

    static void openRoot(final TileLoader tileLoader, final String s, final EventBridge eventBridge, final String s2) throws IOException {
        final UrlStreamBuilder request = tileLoader.connection.newRequest("DatasetOpen", new StringBuffer().append("handle=").append(tileLoader.connection.getDatabaseInfo()).append("&").append("ds=").append(s).toString());
        // Bypasses the request-level cache; the raw response goes into the record cache below
        // instead.
        request.useCache = false;
        final StreamHandle open = request.open();
        try {
            final byte[] all = StreamUtil.readAll(open.getInputStream());
            try {
                tileLoader.dataCache.storeRecord(s2, (byte)1, all);
            }
            catch (IOException ex) {
                TileLoader.log.log(new StringBuffer().append("Failed to store dataset root with cache ID ").append(s2).toString(), ex);
            }
            tileLoader.handleRootResponse(all, s, eventBridge);
        }
        finally {
            RemoteDatabaseConnection.closeStream(open);
        }
    }

    static void openDynamic(final TileLoader tileLoader, final String s, final Object o, final String[] array, final String[] array2, final ResultListener resultListener, final FontRef fontRef) {
        final StringBuffer sb = new StringBuffer();
        sb.append("handle=");
        sb.append(tileLoader.connection.getDatabaseInfo());
        sb.append("&ds=");
        sb.append(s);
        // Keys and values are paired by index, so values needs at least as many entries as keys;
        // only the values are URL encoded.
        for (int i = 0; i < array.length; ++i) {
            sb.append('&');
            sb.append(array[i]);
            sb.append('=');
            sb.append(TypeDescriptor.encodeUrl(array2[i]));
        }
        try {
            final StreamHandle open = tileLoader.connection.newRequest("DatasetDynamic", sb.toString()).open();
            try {
                tileLoader.handleDynamicResponse(StreamUtil.readAll(open.getInputStream()), array, array2, o, resultListener, s, fontRef);
            }
            finally {
                RemoteDatabaseConnection.closeStream(open);
            }
        }
        catch (IOException ex) {
            TileLoader.log.log(new StringBuffer().append("Failed to load dynamic data with ID ").append(o).append(".").toString(), ex);
            notifyError(o, resultListener);
        }
    }

    /**
     * Package entry point that flushes requests queued while database info was missing.
     */
    static void drainPending(final TileLoader tileLoader) {
        tileLoader.runPending();
    }
}
