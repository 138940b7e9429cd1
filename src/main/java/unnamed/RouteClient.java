/*
 * Talks to an HTTP(S) route server. The constructor validates the server URL and the numeric
 * factors. load and findRoute hand the work to the service's executor, while fetch downloads and
 * parses a route and reports through the callback. buildQuery turns a parameter table into a
 * form-encoded query and adds the default scheme when the caller gave none.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class RouteClient {
    public Url serverUri;
    private String scheme;
    private double factorX;
    private double tolerance;
    public ServiceHandle config;
    private boolean closed;

    public RouteClient(String serverUrl, String scheme, ServiceHandle config) {
        // Both factors default to 1.0E-5.
        this(serverUrl, scheme, 1.0E-5D, 1.0E-5D, config);
    }

    public RouteClient(String serverUrl, String scheme, double factorX, double tolerance, ServiceHandle config) {
        if(serverUrl == null) {
            throw new NullArgumentException("serverUrl");
        } else {
            // The URL is turned into a directory Url so that names such as "GenerateRoute" resolve
            // beneath it.
            this.serverUri = Url.ofDirectory(serverUrl);
            if(this.serverUri.scheme.equals("http") || this.serverUri.scheme.equals("https")) {
                this.scheme = scheme;
                checkFactor(factorX);
                checkFactor(tolerance);
                this.factorX = factorX;
                this.tolerance = tolerance;
                this.config = config;
                this.closed = false;
            } else {
                throw new IllegalArgumentException("Route server URL most be HTTP(S).");
            }
        }
    }

    private static void checkFactor(double factor) {
        // Only infinity and NaN are rejected; zero and negative factors pass.
        if(Double.isInfinite(factor) || Double.isNaN(factor)) {
            throw new IllegalArgumentException(Double.toString(factor) + " is not a valid factor.");
        }
    }

    final void fetch(String query, RouteCallback callback) {
        Url routeUri = RC4Cipher.getRoute(this.serverUri, query, -1);

        try {
            byte[] data = ByteResource.fromUri(routeUri).readBytes();
            // The whole response is read into memory before parsing; an IOException goes to
            // onError instead of propagating, so the callback gets exactly one of the two calls.
            callback.onResult(new Route(this.serverUri, query, this.tolerance, data, this.config.service, false));
        } catch (IOException e) {
            callback.onError(e);
        }

    }

    /**
     * Loads the route with the given id on the service's threads, since fetch blocks.
     */
    public final void load(final String routeId, final RouteCallback callback) {
        this.config.service.submit(new Runnable() {
            public void run() {
                fetch(routeId, callback);
            }
        });
    }

    /**
     * Asks the server to generate a route for the parameters; the reply's first line is the id
     * of the route, which is then fetched.
     */
    public final void findRoute(Hashtable params, RouteCallback callback) {
        this.config.service.submit(new ResponseFetcher(this, this.serverUri.resolve("GenerateRoute"),
                buildQuery(params), callback));
    }

    public final String buildQuery(Hashtable params) {
        StringBuffer query = new StringBuffer();
        Enumeration keys = params.keys();

        // Pairs are joined with '&' in the Hashtable's enumeration order, which is unspecified.
        // Example: {from: "a"} with scheme "car" gives "from=a&scheme=car".
        boolean first = true;
        while(keys.hasMoreElements()) {
            if(first) {
                first = false;
            } else {
                query.append('&');
            }

            String key = (String)keys.nextElement();
            // Values are cast to String, so a non-String value throws ClassCastException.
            String value = (String)params.get(key);
            query.append(key);
            query.append('=');
            query.append(TypeDescriptor.encodeUrl(value));
        }

        // A "scheme" key in params takes precedence over the client's default scheme.
        if(!params.containsKey("scheme") && this.scheme != null) {
            if(!first) {
                query.append('&');
            }

            query.append("scheme=");
            query.append(TypeDescriptor.encodeUrl(this.scheme));
        }

        return query.toString();
    }

    public RouteClient() {
    }
}
