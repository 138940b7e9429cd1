package unnamed;

// Route request listener that hands a received route to the owning RouteLayer and logs failures.
public final class RouteListener  implements RouteCallback {
    // Owning RouteLayer that receives route callbacks.
    private RouteLayer owner;

    // Instance id string identifying the route request for logging.
    private String id;

     // Constructor storing owner reference and request id.
    RouteListener(RouteLayer owner, String id) {
        this.owner = owner;
        this.id = id;
    }

     // Handles successful route data and applies it to the owner layer.
    public final void onResult(Route data) {        
        // A received route is applied with null as the second argument.
        owner.setRouteModel(data, null);
    }

    public final void onError(Exception t) {
        // log the entry
        RouteLayer.getLog().log("Could not create route with id = " + id, t);
    }

    private RouteListener() {
    }
}
