package unnamed;

/**
 * Receives the outcome of a route request made through RouteClient.
 */
public interface RouteCallback {
    void onResult(Route route);

    void onError(Exception e);
}
