/*
 * Stand-in server, not the real map service: the route server. It builds a graph from the line
 * features of class "Road" of the map databases (roads meet where they share a point), plans the
 * shortest way between the road points nearest to the request's start and end, and encodes the
 * route as the program's Route and RoutePart read it.
 *
 *   GenerateRoute?startPoint=<lon>;<lat>&endPoint=<lon>;<lat>[&transp=pedestrian]&scheme=...
 *       -> the route id on the first line, or "!ERROR!", an empty line and the message
 *   GetRoute?id=<id>&seqno=-1  -> the summary: one RouteInfo row a part (xmin, ymin, xmax, ymax,
 *       level, acc_length in m, acc_time in s), the detailed parts (level 0) first, then one
 *       overview part (level 1)
 *   GetRoute?id=<id>&seqno=<n> -> part n: one RoutePart row a step along one road (length,
 *       time, seqno, type, startDir, endDir as compass degrees, name, the end index of its
 *       points, then the points' x and y)
 * Coordinates are integers of 1e-5 degrees (the RouteLayer's default xFactor and yFactor).
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class MapRoutes {

    static final double ROUTE_UNIT = 100000;
    static final int STEPS_PER_PART = 3;
    private static final int KEPT_ROUTES = 100;
    private static final double METRES_PER_DEGREE = 111195;

    /** A failure that the reply reports as "!ERROR!". */
    static final class RouteException extends Exception {
        RouteException(String message) {
            super(message);
        }
    }

    private static final class Edge {
        final int to;
        final double metres;
        final String name;
        final int type;

        Edge(int to, double metres, String name, int type) {
            this.to = to;
            this.metres = metres;
            this.name = name;
            this.type = type;
        }
    }

    private static final class Step {
        final String name;
        final int type;
        final List<Integer> points = new ArrayList<Integer>();
        double metres;
        double seconds;

        Step(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /** A planned route: the summary and the parts, encoded. */
    static final class Planned {
        final byte[] summary;
        final List<byte[]> parts;
        final int length;
        final int time;

        Planned(byte[] summary, List<byte[]> parts, int length, int time) {
            this.summary = summary;
            this.parts = parts;
            this.length = length;
            this.time = time;
        }
    }

    // vertices in route units (1e-5 degrees)
    private final List<int[]> vertices = new ArrayList<int[]>();
    private final Map<Long, Integer> vertexIds = new HashMap<Long, Integer>();
    private final List<List<Edge>> edges = new ArrayList<List<Edge>>();
    private final Map<String, Planned> routes = new LinkedHashMap<String, Planned>();
    private int nextId = 1;

    MapRoutes(List<MapFeatures> databases) {
        for (MapFeatures db : databases) {
            for (MapFeatures.Dataset d : db.datasets.values()) {
                for (MapFeatures.Feature f : d.features) {
                    if (f.type.kind == MapFeatures.LINE && f.type.name.equals("Road")) {
                        addRoad(db, f);
                    }
                }
            }
        }
    }

    int vertexCount() {
        return vertices.size();
    }

    private void addRoad(MapFeatures db, MapFeatures.Feature f) {
        Object name = f.value("name");
        Object type = f.value("type");
        int previous = -1;
        for (int i = 0; i < f.xs.length; i++) {
            int x = (int) Math.round(db.toDegrees(f.xs[i]) * ROUTE_UNIT);
            int y = (int) Math.round(db.toDegrees(f.ys[i]) * ROUTE_UNIT);
            int v = vertex(x, y);
            if (previous >= 0 && previous != v) {
                double m = metres(previous, v);
                String n = name == null ? "" : name.toString();
                int t = type instanceof Integer ? ((Integer) type).intValue() : 0;
                edges.get(previous).add(new Edge(v, m, n, t));
                edges.get(v).add(new Edge(previous, m, n, t));
            }
            previous = v;
        }
    }

    private int vertex(int x, int y) {
        Long key = ((long) x << 32) | (y & 0xffffffffL);
        Integer id = vertexIds.get(key);
        if (id == null) {
            id = vertices.size();
            vertices.add(new int[] {x, y});
            edges.add(new ArrayList<Edge>());
            vertexIds.put(key, id);
        }
        return id;
    }

    private double metres(int a, int b) {
        int[] p = vertices.get(a);
        int[] q = vertices.get(b);
        return metres(p[0], p[1], q[0], q[1]);
    }

    private static double metres(int x1, int y1, int x2, int y2) {
        double lat = (y1 + y2) / 2.0 / ROUTE_UNIT;
        double dx = (x2 - x1) / ROUTE_UNIT * METRES_PER_DEGREE * Math.cos(Math.toRadians(lat));
        double dy = (y2 - y1) / ROUTE_UNIT * METRES_PER_DEGREE;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Compass bearing from a to b in whole degrees, 0 north, 90 east. */
    private int bearing(int a, int b) {
        int[] p = vertices.get(a);
        int[] q = vertices.get(b);
        double lat = (p[1] + q[1]) / 2.0 / ROUTE_UNIT;
        double dx = (q[0] - p[0]) * Math.cos(Math.toRadians(lat));
        double dy = q[1] - p[1];
        int d = (int) Math.round(Math.toDegrees(Math.atan2(dx, dy)));
        return (d + 360) % 360;
    }

    private int nearest(double lon, double lat) {
        int x = (int) Math.round(lon * ROUTE_UNIT);
        int y = (int) Math.round(lat * ROUTE_UNIT);
        int best = -1;
        double bestMetres = Double.MAX_VALUE;
        for (int i = 0; i < vertices.size(); i++) {
            if (edges.get(i).isEmpty()) {
                continue;
            }
            int[] v = vertices.get(i);
            double m = metres(x, y, v[0], v[1]);
            if (m < bestMetres) {
                bestMetres = m;
                best = i;
            }
        }
        return best;
    }

    /** Speed in metres a second: 50 km/h on main roads (type 1), 30 km/h on others, walking 5. */
    private static double speed(int type, boolean walking) {
        return (walking ? 5 : type == 1 ? 50 : 30) / 3.6;
    }

    /** Plans a route and keeps it under a new id. */
    synchronized String generate(double startLon, double startLat, double endLon, double endLat, boolean walking)
            throws RouteException {
        int from = nearest(startLon, startLat);
        int to = nearest(endLon, endLat);
        if (from < 0 || to < 0 || from == to) {
            throw new RouteException("No route available");
        }
        List<Edge> path = shortest(from, to, walking);
        if (path == null) {
            throw new RouteException("No route available");
        }
        String id = "R" + nextId++;
        routes.put(id, encode(from, path, walking));
        if (routes.size() > KEPT_ROUTES) {
            routes.remove(routes.keySet().iterator().next());
        }
        return id;
    }

    synchronized Planned get(String id) {
        return routes.get(id);
    }

    /** Dijkstra over travel time; the edges from start to end, or null when unreachable. */
    private List<Edge> shortest(int from, int to, boolean walking) {
        int n = vertices.size();
        double[] cost = new double[n];
        Edge[] via = new Edge[n];
        int[] previous = new int[n];
        java.util.Arrays.fill(cost, Double.MAX_VALUE);
        cost[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<double[]>(16, (a, b) -> Double.compare(a[0], b[0]));
        queue.add(new double[] {0, from});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int v = (int) head[1];
            if (head[0] > cost[v]) {
                continue;
            }
            if (v == to) {
                break;
            }
            for (Edge e : edges.get(v)) {
                double c = cost[v] + e.metres / speed(e.type, walking);
                if (c < cost[e.to]) {
                    cost[e.to] = c;
                    via[e.to] = e;
                    previous[e.to] = v;
                    queue.add(new double[] {c, e.to});
                }
            }
        }
        if (via[to] == null) {
            return null;
        }
        List<Edge> path = new ArrayList<Edge>();
        for (int v = to; v != from; v = previous[v]) {
            path.add(0, via[v]);
        }
        return path;
    }

    private Planned encode(int from, List<Edge> path, boolean walking) {
        // one step a stretch along one road
        List<Step> steps = new ArrayList<Step>();
        Step step = null;
        int at = from;
        for (Edge e : path) {
            if (step == null || !step.name.equals(e.name) || step.type != e.type) {
                step = new Step(e.name, e.type);
                step.points.add(at);
                steps.add(step);
            }
            step.points.add(e.to);
            step.metres += e.metres;
            step.seconds += e.metres / speed(e.type, walking);
            at = e.to;
        }

        List<byte[]> parts = new ArrayList<byte[]>();
        List<int[]> rows = new ArrayList<int[]>();
        int accLength = 0;
        int accTime = 0;
        for (int first = 0; first < steps.size(); first += STEPS_PER_PART) {
            List<Step> partSteps = steps.subList(first, Math.min(steps.size(), first + STEPS_PER_PART));
            for (Step s : partSteps) {
                accLength += (int) Math.round(s.metres);
                accTime += (int) Math.round(s.seconds);
            }
            parts.add(part(partSteps, first));
            rows.add(summaryRow(partSteps, 0, accLength, accTime));
        }

        // the overview: the whole way as one step
        Step all = new Step(steps.get(steps.size() - 1).name, 0);
        all.points.add(from);
        for (Edge e : path) {
            all.points.add(e.to);
        }
        all.metres = accLength;
        all.seconds = accTime;
        List<Step> overview = new ArrayList<Step>();
        overview.add(all);
        parts.add(part(overview, 0));
        rows.add(summaryRow(overview, 1, accLength, accTime));

        int[][] columns = new int[7][rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < 7; c++) {
                columns[c][r] = rows.get(r)[c];
            }
        }
        return new Planned(MapBits.block(rows.size(), columns), parts, accLength, accTime);
    }

    private int[] summaryRow(List<Step> steps, int level, int accLength, int accTime) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Step s : steps) {
            for (int v : s.points) {
                int[] p = vertices.get(v);
                b[0] = Math.min(b[0], p[0]);
                b[1] = Math.min(b[1], p[1]);
                b[2] = Math.max(b[2], p[0]);
                b[3] = Math.max(b[3], p[1]);
            }
        }
        return new int[] {b[0], b[1], b[2], b[3], level, accLength, accTime};
    }

    /** length, time, seqno, type, startDir, endDir, name (ends, chars), point, x, y. */
    private byte[] part(List<Step> steps, int firstSeqno) {
        int n = steps.size();
        int[] length = new int[n];
        int[] time = new int[n];
        int[] seqno = new int[n];
        int[] type = new int[n];
        int[] startDir = new int[n];
        int[] endDir = new int[n];
        String[] names = new String[n];
        int[] pointEnds = new int[n];
        List<Integer> points = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            Step s = steps.get(i);
            length[i] = (int) Math.round(s.metres);
            time[i] = (int) Math.round(s.seconds);
            seqno[i] = firstSeqno + i;
            type[i] = s.type;
            List<Integer> p = s.points;
            startDir[i] = bearing(p.get(0), p.get(1));
            endDir[i] = bearing(p.get(p.size() - 2), p.get(p.size() - 1));
            names[i] = s.name;
            points.addAll(p);
            pointEnds[i] = points.size();
        }
        int[] xs = new int[points.size()];
        int[] ys = new int[points.size()];
        for (int i = 0; i < xs.length; i++) {
            int[] v = vertices.get(points.get(i));
            xs[i] = v[0];
            ys[i] = v[1];
        }
        int[][] name = MapBits.strings(names);
        return MapBits.block(n, new int[][] {
            length, time, seqno, type, startDir, endDir, name[0], name[1], pointEnds, xs, ys
        });
    }
}
