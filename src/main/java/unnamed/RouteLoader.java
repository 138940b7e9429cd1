package unnamed;

/**
 * Class to fetch routes from the server.
 *
 */
public final class RouteLoader {

    /*
     * Route id.
     */
    private final String routeId;

    /*
     * Target event listener.
     */
    private final ResultListener listener;

    /*
     * REST base URL.
     */
    private final String baseUrl;

    /*
     * REST app base.
     */
    private String serverPath;

    /**
     * Creates the route loader and requests the route.
     *
     * @param baseUrl     the REST base URL
     * @param appBase     the REST app prefix (tracker instance)
     * @param routeId     the route id as returned by a previous search request
     * @param listener    the data consumer
     */
    public RouteLoader(final String baseUrl,
                       final String appBase,
                       final String routeId,
                       final ResultListener listener) {
        this.listener = listener;
        this.baseUrl = baseUrl;
        this.serverPath = appBase;
        this.routeId = routeId;

        // Construction sends the first request at once with seqno -1, and the listener receives
        // "route loaded event" as custom data.
        String url = buildUrl(-1);
        DataLoader.getInstance()
                    .requestPost(url,
                                 null,
                                 false,
                                 listener,
                                 "route loaded event");
    }

    /**
     * Requests the route segment with the index of the given table.
     *
     * @param location   the route table
     */
    public final synchronized void loadSegment(final RouteTable location) {
        // The route table is passed as custom data, so the listener can match each response to its
        // segment.
        String url = buildUrl(location.routeIndex);
        DataLoader.getInstance()
                    .requestPost(url,
                                 null,
                                 false,
                                 listener,
                                 location);
    }

    private String buildUrl(final int segmentNumber) {
        // Example: route id "r1" and segment 2 give baseUrl + appBase + "/GetRoute?id=r1&seqno=2".
        final String url = this.baseUrl +
                           this.serverPath +
                           "/GetRoute?id=" +
                           this.routeId +
                           "&seqno=" +
                           segmentNumber;
        return url;
    }
}
