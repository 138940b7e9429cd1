/*
 * Wraps one route. A header block decoded with the RouteInfo schema gives each segment's bounding
 * box, level, accumulated length and accumulated time. Segment detail is fetched lazily:
 * loadInBounds and getSegment place a RoutePart in segments and submit it, and when its bytes
 * arrive onSegmentData decodes them, marks the part loaded and notifies the listeners. One lock
 * guards segments, listeners and the closed flag, and close releases the shared dataset count when
 * this route owns it.
 */
package unnamed;

public final class Route
{
    private static final Logger LOG;
    public static final Object ROUTE_LOADED_EVENT = "Route Data Loaded Event";
    /**
     * Built once by initSchema and shared by all routes; the field order gives the column numbers
     * used below: 0 xmin, 1 ymin, 2 xmax, 3 ymax, 4 level, 5 acc_length, 6 acc_time.
     */
    private static TypeDescriptor routeInfoSchema;
    private final DataBlock routeData;
    private final RoutePart[] segments;
    private final RoutePartTask segmentLoader;
    private final int forwardCount;
    private final int backwardCount;
    private final int totalLength;
    private final int totalTime;
    private final double distance;
    private final boolean ownsDataset;
    private final Object lock;
    /**
     * Replaced by a new list under the lock on each add; notifyListeners iterates a snapshot
     * outside the lock, so a listener may add listeners while it is being called.
     */
    private ImmutableList listeners;
    private boolean closed;
    
    static {
        LOG = Logger.forName("prirotor.Route");
        Route.routeInfoSchema = null;
    }
    
    Route(final Url url, final String routeId, final double distance, final byte[] data, final ThreadPool threadPool, final boolean ownsDataset) {
        this(routeId, distance, data, threadPool, new ObjectHandle(url), ownsDataset);
    }
    
    private Route(final String routeId, final double distance, final byte[] data, final ThreadPool threadPool, final ObjectHandle objectHandle, final boolean ownsDataset) {
        this.lock = new Object();
        this.listeners = ImmutableList.empty();
        this.closed = false;
        initSchema();
        this.ownsDataset = ownsDataset;
        this.routeData = new DataBlock();
        this.routeData.init(Route.routeInfoSchema);
        this.distance = distance;
        final BitReader bitReader = new BitReader();
        bitReader.load(data, 0, data.length);
        try {
            // A corrupt header is rethrown as an Error, so construction never returns a half-read
            // route.
            this.routeData.read(bitReader);
        }
        catch (DataFormatException e) {
            throw new Error(e.getMessage());
        }
        // The totals are the last segment's accumulated length and time.
        this.totalLength = this.getSegmentField(this.routeData.counts[0] - 1, 5);
        this.totalTime = this.getSegmentField(this.routeData.counts[0] - 1, 6);
        int forwardCount = 0;
        int backwardCount = 0;
        // forwardCount counts the leading level-0 segments, and from the first segment of any
        // other level the rest all count as backward; levels 0,0,0,1,0 give 3 and 2.
        for (int i = 0; i < this.routeData.counts[0]; ++i) {
            if (this.getSegmentType(i) == 0) {
                ++forwardCount;
            }
            else {
                backwardCount = this.routeData.counts[0] - i;
                break;
            }
        }
        this.forwardCount = forwardCount;
        this.backwardCount = backwardCount;
        this.segments = new RoutePart[this.routeData.counts[0]];
        this.segmentLoader = new RoutePartTask(routeId, threadPool, objectHandle);
    }
    
    /**
     * Synchronized and checked for null, so concurrent first constructions build the schema only
     * once.
     */
    private static synchronized void initSchema() {
        if (Route.routeInfoSchema != null) {
            return;
        }
        TypeRegistry.init();
        final TypeDescriptor schema = new TypeDescriptor("RouteInfo", (short)1);
        schema.copyFieldsFrom("xmin", TypeRegistry.typeAt(0));
        schema.copyFieldsFrom("ymin", TypeRegistry.typeAt(0));
        schema.copyFieldsFrom("xmax", TypeRegistry.typeAt(0));
        schema.copyFieldsFrom("ymax", TypeRegistry.typeAt(0));
        schema.copyFieldsFrom("level", TypeRegistry.typeAt(2));
        schema.copyFieldsFrom("acc_length", TypeRegistry.typeAt(0));
        schema.copyFieldsFrom("acc_time", TypeRegistry.typeAt(0));
        Route.routeInfoSchema = schema;
    }
    
    public final double getDistance() {
        return this.distance;
    }
    
    public final void addListener(final ResultListener resultListener) {
        synchronized (this.lock) {
            this.listeners = this.snapshotListeners().append2(resultListener);
        }
    }
    
    private void notifyListeners() {
        final ImmutableList snapshotListeners = this.snapshotListeners();
        for (int i = 0; i < snapshotListeners.size(); ++i) {
            ((ResultListener)snapshotListeners.get(i)).event(Route.ROUTE_LOADED_EVENT, null, null, null);
        }
    }
    
    private ImmutableList snapshotListeners() {
        synchronized (this.lock) {
            return this.listeners;
        }
    }
    
    public final int getTotalLength() {
        return this.totalLength;
    }
    
    public final int getTotalTime() {
        return this.totalTime;
    }
    
    /**
     * n picks the direction: 0 is forward, 1 is backward and any other value returns -1.
     */
    public final int getSegmentCount(final int n) {
        if (n < 0 || n > 1) {
            return -1;
        }
        return (n == 0) ? this.forwardCount : this.backwardCount;
    }
    
    /**
     * Queues every unloaded segment of the given level whose bounds overlap the box minX..maxX by
     * minY..maxY.
     * Touching edges count as overlap.
     */
    public final void loadInBounds(final int level, final int minX, final int minY, final int maxX, final int maxY) {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            for (int i = 0; i < this.routeData.counts[0]; ++i) {
                if (this.segments[i] == null) {
                    final boolean b = this.getSegmentField(i, 0) <= maxX;
                    final boolean b2 = this.getSegmentField(i, 1) <= maxY;
                    final boolean b3 = this.getSegmentField(i, 2) >= minX;
                    final boolean b4 = this.getSegmentField(i, 3) >= minY;
                    // Only segments whose level equals the requested one are queued; the null
                    // check above skips segments that are already pending or loaded.
                    if (b && b2 && b3 && b4 && this.getSegmentType(i) == level) {
                        this.loadSegment(i);
                    }
                }
            }
        }
    }
    
    /**
     * Listeners are notified after a decode failure as well, once the route has been closed.
     */
    final void onSegmentData(final RoutePart routePart, final byte[] array) {
        if (this.isClosed()) {
            return;
        }
        final BitReader bitReader = new BitReader();
        bitReader.load(array, 0, array.length);
        try {
            routePart.data.read(bitReader);
            routePart.loaded = true;
        }
        catch (DataFormatException ex) {
            Route.LOG.error(new StringBuffer().append(ex.getMessage()).append(" Route closed.").toString());
            this.close();
        }
        this.notifyListeners();
    }
    
    private short getSegmentType(final int n) {
        // Segment n is stored in row n + 1 of the block, and column 4 holds its level.
        return this.routeData.getShort(n + 1, (short)4);
    }
    
    private int getSegmentField(final int n, final int n2) {
        return this.routeData.getInt(n + 1, (short)n2);
    }
    
    public final int getAccTime(final int n) {
        return this.getSegmentField(n, 6);
    }
    
    public final int getAccLength(final int n) {
        return this.getSegmentField(n, 5);
    }
    
    public final RoutePart getSegment(final int direction, final int index, final boolean load) {
        synchronized (this.lock) {
            // Backward segments follow the forward ones in the array: direction 1 and index 2 with
            // forwardCount 3 map to slot 5.
            final int slot = index + ((direction == 0) ? 0 : this.forwardCount);
            RoutePart part = this.segments[slot];
            if (part != null && part.loaded) {
                return part;
            }
            // A part that is pending but not yet loaded returns null without a new request; after
            // loadSegment submits, the re-read returns the part only if it is already marked
            // loaded.
            if (part == null && load) {
                this.loadSegment(slot);
                part = this.segments[slot];
                if (part != null && part.loaded) {
                    return part;
                }
            }
            return null;
        }
    }
    
    private void loadSegment(final int n) {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            if (this.segments[n] != null) {
                return;
            }
            // The slot is filled before submit, so the duplicate checks treat the request as
            // pending.
            this.segments[n] = new RoutePart(this, n);
            this.segmentLoader.submit(this.segments[n]);
        }
    }
    
    public final void close() {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }
        // The release runs outside the lock and only on the first close, so each owning route
        // lowers the dataset count once.
        if (this.ownsDataset) {
            Dataset.release();
        }
    }
    
    public final boolean isClosed() {
        synchronized (this.lock) {
            return this.closed;
        }
    }
}
