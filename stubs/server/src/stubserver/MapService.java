/*
 * Stand-in server, not the real map service: the map side. It answers, from the files in
 * <data>/maps/ (config.xml, the map configuration; features.txt, the map database):
 *
 *   <app>/DatabaseConfiguration?mapDb=...   the configuration as .ibc, its datasets on this server
 *   <app>/XLocagoUserProxy?url=http://<maps host>/<version>/<file>
 *                                           the files of the downloaded-maps folder (the
 *                                           configuration for the card, version, <dataset>/1.rlib)
 *   PriroTorServer2_0/DatabaseOpen, DatabaseClose, DatasetOpen, DatasetRead, DatasetDynamic
 *                                           the remote database of http://<host>/geodata/<name>,
 *                                           and the layer pages' overlay database (overlay.txt,
 *                                           and each account's favourites, see favorites)
 *   RaveGeoRouteServer10/GenerateRoute, GetRoute   routes over the database's roads
 *
 * The sources are read again when they change.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MapService {

    static final String APP = "/locago";
    static final String DATABASE_SERVER = "/PriroTorServer2_0/";
    static final String ROUTE_SERVER = "/RaveGeoRouteServer10/";

    private final File mapsDir;
    private final AccountService accounts;
    private final Map<String, String> handles = new ConcurrentHashMap<String, String>();
    private int nextHandle = 1;

    private Maps maps;
    private long loadedStamp;

    /** One reading of the sources. */
    static final class Maps {
        final File configFile;
        final MapFeatures features;
        final Map<String, MapDatasetEncoder> datasets = new LinkedHashMap<String, MapDatasetEncoder>();
        final MapRoutes routes;
        /** The layer pages' overlay database, or null without overlay.txt. */
        final MapFeatures overlay;
        final Map<String, MapDatasetEncoder> overlayDatasets = new LinkedHashMap<String, MapDatasetEncoder>();

        Maps(File mapsDir) throws IOException {
            this.configFile = new File(mapsDir, "config.xml");
            this.features = MapFeatures.load(new File(mapsDir, "features.txt"));
            for (MapFeatures.Dataset d : features.datasets.values()) {
                datasets.put(d.name, new MapDatasetEncoder(features, d));
            }
            this.routes = new MapRoutes(Collections.singletonList(features));
            File overlayFile = new File(mapsDir, "overlay.txt");
            this.overlay = overlayFile.isFile() ? MapFeatures.load(overlayFile) : null;
            if (overlay != null) {
                for (MapFeatures.Dataset d : overlay.datasets.values()) {
                    overlayDatasets.put(d.name, new MapDatasetEncoder(overlay, d));
                }
            }
        }

        /**
         * A dataset of the database: in the overlay database the program names a page's dataset
         * by its URL made safe, so the dataset is the one whose name that ends with.
         */
        MapDatasetEncoder dataset(String db, String ds) {
            if (overlay == null || !overlay.database.equals(db)) {
                return datasets.get(ds);
            }
            for (Map.Entry<String, MapDatasetEncoder> e : overlayDatasets.entrySet()) {
                if (String.valueOf(ds).equals(e.getKey()) || String.valueOf(ds).endsWith("_" + e.getKey())) {
                    return e.getValue();
                }
            }
            return null;
        }

        /** The configuration, its database and route server given as URLs of server (ends '/'). */
        byte[] config(String server, String database) throws IOException {
            Map<String, String> variables = new HashMap<String, String>();
            variables.put("server", server);
            variables.put("database", database);
            return MapConfigEncoder.encode(configFile, variables);
        }

        /**
         * A file of the downloaded-maps folder, by its path below locagomaps/, or null. The
         * configuration there finds the datasets in the folder above its own.
         */
        byte[] cardFile(String path, String server) throws IOException {
            if (path.equals("config/locago.ibc")) {
                return config(server, "..");
            }
            if (path.equals("version")) {
                return features.version.getBytes(StandardCharsets.UTF_8);
            }
            for (MapDatasetEncoder d : datasets.values()) {
                if (path.equals(d.dataset.name + "/1.rlib")) {
                    return d.file;
                }
            }
            return null;
        }

        List<String> cardFiles() {
            List<String> out = new ArrayList<String>();
            out.add("version");
            out.add("config/locago.ibc");
            for (String name : datasets.keySet()) {
                out.add(name + "/1.rlib");
            }
            return out;
        }
    }

    private MapService(File mapsDir, AccountService accounts) {
        this.mapsDir = mapsDir;
        this.accounts = accounts;
    }

    static void register(HttpServer server, File dataDir, AccountService accounts) {
        final MapService s = new MapService(new File(dataDir, "maps"), accounts);
        server.createContext(APP + "/DatabaseConfiguration", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                s.serve(exchange, "DatabaseConfiguration");
            }
        });
        server.createContext(APP + "/XLocagoUserProxy", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                s.serve(exchange, "XLocagoUserProxy");
            }
        });
        server.createContext(DATABASE_SERVER, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                s.serve(exchange, lastSegment(exchange));
            }
        });
        server.createContext(ROUTE_SERVER, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                s.serve(exchange, lastSegment(exchange));
            }
        });
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The sources as last read; read again when one of them changed. */
    synchronized Maps maps() throws IOException {
        File config = new File(mapsDir, "config.xml");
        File features = new File(mapsDir, "features.txt");
        long stamp = (config.lastModified() * 31 + features.lastModified()) * 31
                + new File(mapsDir, "overlay.txt").lastModified();
        if (maps == null || stamp != loadedStamp) {
            maps = new Maps(mapsDir);
            loadedStamp = stamp;
        }
        return maps;
    }

    // ---- requests ----

    private void serve(HttpExchange exchange, String operation) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String server = "http://" + host(exchange) + "/";
            log(operation + " " + params);
            if (operation.equals("DatabaseConfiguration")) {
                Maps m = maps();
                reply(exchange, 200, "application/octet-stream",
                        m.config(server, server + "geodata/" + m.features.database));
            } else if (operation.equals("XLocagoUserProxy")) {
                proxy(exchange, params.get("url"), server);
            } else if (operation.equals("DatabaseOpen")) {
                databaseOpen(exchange, params);
            } else if (operation.equals("DatabaseClose")) {
                handles.remove(String.valueOf(params.get("handle")));
                reply(exchange, 200, "text/plain", new byte[0]);
            } else if (operation.equals("DatasetOpen") || operation.equals("DatasetRead")
                    || operation.equals("DatasetDynamic")) {
                dataset(exchange, operation, params);
            } else if (operation.equals("GenerateRoute")) {
                generateRoute(exchange, params);
            } else if (operation.equals("GetRoute")) {
                getRoute(exchange, params);
            } else {
                reply(exchange, 404, "text/plain", ("no such request: " + operation).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The file that the url names, from the downloaded-maps folder of the current version. */
    private void proxy(HttpExchange exchange, String url, String server) throws IOException {
        Maps m = maps();
        byte[] file = null;
        if (url != null) {
            String path = URI.create(url).getPath();
            String prefix = "/" + m.features.version + "/";
            if (path != null && path.startsWith(prefix)) {
                file = m.cardFile(path.substring(prefix.length()), server);
            }
        }
        if (file == null) {
            reply(exchange, 404, "text/plain", ("not found: " + url).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "application/octet-stream", file);
        }
    }

    /** State, handle, options, message lines up to <EOM>, then the database version. */
    private void databaseOpen(HttpExchange exchange, Map<String, String> params) throws IOException {
        Maps m = maps();
        String db = params.get("db");
        String text;
        if (m.features.database.equals(db) || (m.overlay != null && m.overlay.database.equals(db))) {
            String old = params.get("oldhandle");
            if (old != null) {
                handles.remove(old);
            }
            String handle;
            synchronized (this) {
                handle = "h" + nextHandle++;
            }
            handles.put(handle, db);
            text = "OK\n" + handle + "\n\n<EOM>\n" + m.features.version + "\n";
        } else {
            text = "AccessDenied\n\n\nNo database " + db + " on this server\n<EOM>\n\n";
        }
        reply(exchange, 200, "text/plain; charset=ISO-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void dataset(HttpExchange exchange, String operation, Map<String, String> params) throws IOException {
        Maps m = maps();
        byte[] out;
        String db = handles.get(String.valueOf(params.get("handle")));
        MapDatasetEncoder d = m.dataset(db, params.get("ds"));
        if (d == null && m.overlay != null && m.overlay.database.equals(db)) {
            d = favorites(m.overlay, String.valueOf(params.get("ds")));
        }
        if (!handles.containsKey(String.valueOf(params.get("handle")))) {
            out = MapBits.rlibHeader(MapDatasetEncoder.STATUS_EXPIRED, 0, 0);
        } else if (d == null) {
            out = MapBits.rlibHeader(MapDatasetEncoder.STATUS_NOT_FOUND, 0, 0);
        } else if (operation.equals("DatasetOpen")) {
            out = d.openReply();
        } else if (operation.equals("DatasetDynamic")) {
            out = d.dynamicReply(params);
        } else {
            int[] bounds = numbers(params.get("bounds"));
            int[] info = numbers(params.get("tileinfo"));
            List<int[]> tiles = new ArrayList<int[]>();
            for (int i = 0; i + 6 < info.length; i += 7) {
                tiles.add(new int[] {info[i + 5], info[i + 6]});
            }
            int level = Integer.parseInt(params.get("level").trim());
            out = d.readReply(level, bounds.length == 4 ? bounds : m.features.bounds(), tiles);
        }
        reply(exchange, 200, "application/octet-stream", out);
    }

    /**
     * The favourites of the account that the dataset name names (AccountService.favoritesDataset)
     * as a dataset of the overlay database: one Marker (category 1, its name and text) a
     * favourite, in the root tile; null for a name of another form.
     */
    private MapDatasetEncoder favorites(MapFeatures overlay, String ds) {
        List<String[]> list = accounts.favoritesOfDataset(ds);
        if (list == null) {
            return null;
        }
        MapFeatures f = new MapFeatures();
        f.database = overlay.database;
        f.unit = overlay.unit;
        f.levels = overlay.levels;
        MapFeatures.Dataset d = new MapFeatures.Dataset(ds, false);
        MapFeatures.FeatureClass marker = new MapFeatures.FeatureClass("Marker", MapFeatures.POINT);
        marker.attributes.add(new MapFeatures.Attribute("name", "string"));
        marker.attributes.add(new MapFeatures.Attribute("category", "short"));
        marker.attributes.add(new MapFeatures.Attribute("text", "string"));
        d.classes.put(marker.name, marker);
        for (String[] fav : list) {
            d.features.add(new MapFeatures.Feature(marker, f.levels, new Object[] {fav[0], Integer.valueOf(1), fav[1]},
                    new int[] {f.toUnits(Double.parseDouble(fav[2]))}, new int[] {f.toUnits(Double.parseDouble(fav[3]))}));
        }
        f.datasets.put(d.name, d);
        return new MapDatasetEncoder(f, d);
    }

    private static int[] numbers(String list) {
        if (list == null || list.trim().length() == 0) {
            return new int[0];
        }
        String[] parts = list.trim().split("[+\\s]+");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i]);
        }
        return out;
    }

    private void generateRoute(HttpExchange exchange, Map<String, String> params) throws IOException {
        String text;
        try {
            double[] start = point(params.get("startPoint"));
            double[] end = point(params.get("endPoint"));
            boolean walking = "pedestrian".equals(params.get("transp"));
            MapRoutes routes = maps().routes;
            String id = routes.generate(start[0], start[1], end[0], end[1], walking);
            MapRoutes.Planned p = routes.get(id);
            log("route " + id + ": " + p.length + " m, " + p.time + " s, " + (p.parts.size() - 1) + " parts");
            text = id + "\n";
        } catch (MapRoutes.RouteException e) {
            text = "!ERROR!\n\n" + e.getMessage() + "\n";
        }
        reply(exchange, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static double[] point(String value) throws MapRoutes.RouteException {
        try {
            String[] xy = value.split(";");
            return new double[] {Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())};
        } catch (RuntimeException e) {
            throw new MapRoutes.RouteException("Bad point " + value);
        }
    }

    private void getRoute(HttpExchange exchange, Map<String, String> params) throws IOException {
        MapRoutes.Planned p = maps().routes.get(String.valueOf(params.get("id")));
        int seqno;
        try {
            seqno = Integer.parseInt(String.valueOf(params.get("seqno")).trim());
        } catch (NumberFormatException e) {
            seqno = Integer.MIN_VALUE;
        }
        if (p == null || seqno < -1 || seqno >= p.parts.size()) {
            reply(exchange, 404, "text/plain", "no such route".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/octet-stream", seqno == -1 ? p.summary : p.parts.get(seqno));
    }

    // ---- HTTP ----

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + exchange.getLocalAddress().getPort();
    }

    /** The query's and a form body's parameters. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        addParams(exchange.getRequestURI().getRawQuery(), out);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        if (body.size() > 0) {
            addParams(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), out);
        }
        return out;
    }

    private static void addParams(String query, Map<String, String> out) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() == 0) {
                continue;
            }
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!out.containsKey(name)) {
                out.put(name, value);
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static void log(String line) {
        System.out.println("[stub] map: " + line);
        System.out.flush();
    }
}
