/*
 * Stand-in server, not the real map service: encodes one dataset of a feature source into the
 * dataset file that the program reads (Dataset2, Cluster, TileNode, DataBlock; the sparse form
 * with a TileNode root), and answers the tile requests on it.
 *
 * File (1.rlib): a 12-byte header (magic, flags, version), the root cluster, then the other
 * tiles. The root holds the class table, DatasetInfo (root level, resolution, name),
 * DatasetInfoItem (bounds) and the features of the coarsest level. A tile of level L > 0 has up
 * to four children of level L - 1 (the quadrants of its cell), listed in its SubtileInfo (bounds,
 * level) and SubclusterInfo (file 1, byte offset). A feature of level L lies in the tile of
 * level L whose cell holds the centre of its bounds.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MapDatasetEncoder {

    // the classes every dataset defines first, by id
    static final int COORD2 = 0;
    static final int COORD2_PATH = 1;
    static final int COORD2_RING = 2;
    static final int RESOLUTION = 3;
    static final int PROPERTY = 4;
    static final int PROPERTY_ARRAY = 5;
    static final int CLASS_MAX_LEVEL = 6;
    static final int CLASS_MAX_LEVEL_ARRAY = 7;
    static final int SUBTILE_INFO = 8;
    static final int DATASET_INFO_ITEM = 9;
    static final int DATASET_INFO = 10;
    static final int FIRST_FEATURE_CLASS = 11;

    // built-in types (TypeRegistry)
    static final int INT = -1;
    static final int SHORT = -3;
    static final int BYTE = -5;
    static final int ARRAY = -14;
    static final int STRING = -15;
    static final int SUBCLUSTER_INFO = -19;
    static final int CLASS_INFO = -24;

    static final int MAGIC = 1702257010;
    static final int FLAG_SPARSE = 0x2000000;
    static final int FLAG_DYNAMIC = 0x4000000;
    static final int MAJOR = 2;

    /** The status codes of a reply header. */
    static final int STATUS_EXPIRED = 999996;
    static final int STATUS_NOT_FOUND = 999997;

    final MapFeatures source;
    final MapFeatures.Dataset dataset;
    final List<MapFeatures.FeatureClass> featureClasses;
    final int rootLevel;
    final Tile root;
    /** Tiles by their byte offset in file 1. */
    final Map<Integer, Tile> tiles = new HashMap<Integer, Tile>();
    final byte[] file;
    final int rootLength;

    static final class Tile {
        final int level;
        final int[] cell;
        final int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        final List<MapFeatures.Feature> features = new ArrayList<MapFeatures.Feature>();
        final Tile[] quadrants = new Tile[4];
        final List<Tile> children = new ArrayList<Tile>();
        int offset;
        byte[] bytes;

        Tile(int level, int[] cell) {
            this.level = level;
            this.cell = cell;
        }

        void include(MapFeatures.Feature f) {
            bounds[0] = Math.min(bounds[0], f.minX());
            bounds[1] = Math.min(bounds[1], f.minY());
            bounds[2] = Math.max(bounds[2], f.maxX());
            bounds[3] = Math.max(bounds[3], f.maxY());
        }

        boolean intersects(int[] b) {
            return bounds[0] <= b[2] && bounds[2] >= b[0] && bounds[1] <= b[3] && bounds[3] >= b[1];
        }
    }

    MapDatasetEncoder(MapFeatures source, MapFeatures.Dataset dataset) {
        this.source = source;
        this.dataset = dataset;
        this.featureClasses = new ArrayList<MapFeatures.FeatureClass>(dataset.classes.values());
        this.rootLevel = dataset.dynamic ? 0 : source.levels;
        int[] all = source.bounds();
        this.root = new Tile(rootLevel, all);
        System.arraycopy(all, 0, root.bounds, 0, 4);
        if (dataset.dynamic) {
            // the slot that the reply to DatasetDynamic fills; it is never read as a tile
            Tile results = new Tile(0, all);
            System.arraycopy(all, 0, results.bounds, 0, 4);
            root.children.add(results);
        } else {
            for (MapFeatures.Feature f : dataset.features) {
                place(f);
            }
        }

        // sizes do not depend on the positions (SubclusterInfo is written fixed-width)
        List<Tile> order = new ArrayList<Tile>();
        collect(root, order);
        int position = 12;
        for (Tile t : order) {
            t.offset = position;
            position += encode(t).length;
        }
        byte[] out = new byte[position];
        System.arraycopy(header(), 0, out, 0, 12);
        for (Tile t : order) {
            t.bytes = encode(t);
            System.arraycopy(t.bytes, 0, out, t.offset, t.bytes.length);
            tiles.put(t.offset, t);
        }
        this.file = out;
        this.rootLength = 12 + root.bytes.length;
    }

    private void place(MapFeatures.Feature f) {
        Tile t = root;
        long cx = ((long) f.minX() + f.maxX()) / 2;
        long cy = ((long) f.minY() + f.maxY()) / 2;
        while (t.level > f.level) {
            int[] c = t.cell;
            long mx = ((long) c[0] + c[2]) / 2;
            long my = ((long) c[1] + c[3]) / 2;
            int q = (cx < mx ? 0 : 1) + (cy < my ? 0 : 2);
            t.include(f);
            if (t.quadrants[q] == null) {
                int[] cell = {
                    q % 2 == 0 ? c[0] : (int) mx, q < 2 ? c[1] : (int) my,
                    q % 2 == 0 ? (int) mx : c[2], q < 2 ? (int) my : c[3]
                };
                t.quadrants[q] = new Tile(t.level - 1, cell);
                t.children.add(t.quadrants[q]);
            }
            t = t.quadrants[q];
        }
        t.include(f);
        t.features.add(f);
    }

    /** Breadth first, so the root comes first; a dynamic dataset stores only its root. */
    private void collect(Tile root, List<Tile> order) {
        order.add(root);
        for (int i = 0; i < order.size() && !dataset.dynamic; i++) {
            order.addAll(order.get(i).children);
        }
    }

    private byte[] header() {
        MapBits w = new MapBits();
        w.write(MAGIC, 32);
        w.write(FLAG_SPARSE | (dataset.dynamic ? FLAG_DYNAMIC : 0), 32);
        w.write(MAJOR, 16);
        w.write(0, 16);
        return w.toChunk();
    }

    // ---- clusters ----

    private byte[] encode(Tile t) {
        List<Integer> ids = new ArrayList<Integer>();
        List<byte[]> chunks = new ArrayList<byte[]>();
        if (t == root) {
            ids.add(CLASS_INFO);
            chunks.add(classTable());
            ids.add(DATASET_INFO);
            chunks.add(datasetInfo());
            ids.add(DATASET_INFO_ITEM);
            chunks.add(MapBits.block(5, new int[][] {{t.bounds[0], t.bounds[2], t.bounds[1], t.bounds[3], 0}}));
        }
        if (!t.children.isEmpty()) {
            ids.add(SUBTILE_INFO);
            chunks.add(subtileInfo(t.children));
        }
        addFeatureSlots(t.features, ids, chunks);
        byte[] subclusters = null;
        if (!t.children.isEmpty()) {
            int n = t.children.size();
            int[] library = new int[n];
            int[] position = new int[n];
            for (int i = 0; i < n; i++) {
                Tile c = t.children.get(i);
                boolean stored = !dataset.dynamic;
                library[i] = stored ? 1 : 0;
                position[i] = stored ? c.offset : 0;
            }
            MapBits w = new MapBits();
            w.writeUnsignedGolomb(n, 1);
            w.writeIntArray(library, true);
            w.writeIntArray(position, true);
            subclusters = w.toChunk();
        }
        return cluster(ids, chunks, subclusters);
    }

    /** A cluster: header, class index, the slots, then the child table if any. */
    static byte[] cluster(List<Integer> ids, List<byte[]> chunks, byte[] subclusters) {
        int rows = ids.size() + (subclusters != null ? 1 : 0);
        int[] classIds = new int[rows];
        int[] sizes = new int[rows];
        for (int i = 0; i < ids.size(); i++) {
            classIds[i] = ids.get(i);
            sizes[i] = chunks.get(i).length;
        }
        if (subclusters != null) {
            classIds[rows - 1] = SUBCLUSTER_INFO;
            sizes[rows - 1] = subclusters.length;
        }
        byte[] index = MapBits.block(rows, new int[][] {classIds, sizes});
        if (index.length > 0xffff) {
            throw new IllegalStateException("class index too large");
        }
        MapBits h = new MapBits();
        h.write(0, 16);
        h.write(index.length, 16);
        h.write(0, 16);
        List<byte[]> parts = new ArrayList<byte[]>();
        parts.add(h.toChunk());
        parts.add(index);
        parts.addAll(chunks);
        if (subclusters != null) {
            parts.add(subclusters);
        }
        return MapBits.concat(parts.toArray(new byte[0][]));
    }

    private void addFeatureSlots(List<MapFeatures.Feature> features, List<Integer> ids, List<byte[]> chunks) {
        for (int c = 0; c < featureClasses.size(); c++) {
            MapFeatures.FeatureClass type = featureClasses.get(c);
            List<MapFeatures.Feature> rows = new ArrayList<MapFeatures.Feature>();
            for (MapFeatures.Feature f : features) {
                if (f.type == type) {
                    rows.add(f);
                }
            }
            if (!rows.isEmpty()) {
                ids.add(FIRST_FEATURE_CLASS + c);
                chunks.add(featureBlock(type, rows));
            }
        }
    }

    /** The columns of a feature class in the order the reader flattens its fields. */
    private static byte[] featureBlock(MapFeatures.FeatureClass type, List<MapFeatures.Feature> rows) {
        List<int[]> columns = new ArrayList<int[]>();
        int n = rows.size();
        for (int a = 0; a < type.attributes.size(); a++) {
            if (type.attributes.get(a).type.equals("string")) {
                String[] values = new String[n];
                for (int i = 0; i < n; i++) {
                    values[i] = (String) rows.get(i).values[a];
                }
                int[][] s = MapBits.strings(values);
                columns.add(s[0]);
                columns.add(s[1]);
            } else {
                int[] values = new int[n];
                for (int i = 0; i < n; i++) {
                    values[i] = ((Integer) rows.get(i).values[a]).intValue();
                }
                columns.add(values);
            }
        }
        if (type.kind == MapFeatures.POINT) {
            int[] xs = new int[n];
            int[] ys = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = rows.get(i).xs[0];
                ys[i] = rows.get(i).ys[0];
            }
            columns.add(xs);
            columns.add(ys);
        } else {
            int[] ends = new int[n];
            int total = 0;
            for (int i = 0; i < n; i++) {
                total += rows.get(i).xs.length;
                ends[i] = total;
            }
            int[] xs = new int[total];
            int[] ys = new int[total];
            int p = 0;
            for (MapFeatures.Feature f : rows) {
                System.arraycopy(f.xs, 0, xs, p, f.xs.length);
                System.arraycopy(f.ys, 0, ys, p, f.ys.length);
                p += f.xs.length;
            }
            columns.add(ends);
            columns.add(xs);
            columns.add(ys);
        }
        return MapBits.block(n, columns.toArray(new int[0][]));
    }

    /** Per child: its 1-based number, its bounds as two points (min, max) and its level. */
    private static byte[] subtileInfo(List<Tile> children) {
        int n = children.size();
        int[] number = new int[n];
        int[] ends = new int[n];
        int[] xs = new int[2 * n];
        int[] ys = new int[2 * n];
        int[] level = new int[n];
        for (int i = 0; i < n; i++) {
            Tile c = children.get(i);
            number[i] = i + 1;
            ends[i] = 2 * (i + 1);
            xs[2 * i] = c.bounds[0];
            ys[2 * i] = c.bounds[1];
            xs[2 * i + 1] = c.bounds[2];
            ys[2 * i + 1] = c.bounds[3];
            level[i] = c.level;
        }
        return MapBits.block(n, new int[][] {number, ends, xs, ys, level});
    }

    /**
     * rootLevel, dimension, resolutionNumerator (x, y), resolutionDenominator (x, y), longName,
     * properties (none), classMaxLevels (none: every class is read down from the root level).
     */
    private byte[] datasetInfo() {
        int[][] name = MapBits.strings(new String[] {dataset.name});
        return MapBits.block(1, new int[][] {
            {rootLevel}, {2},
            {1}, {1}, {source.unit}, {source.unit},
            name[0], name[1],
            {0}, {}, {}, {}, {},
            {0}, {}, {}
        });
    }

    // ---- class table (ClassInfo) ----

    private static final class ClassDef {
        final String name;
        final List<String> attributeNames = new ArrayList<String>();
        final List<Integer> attributeTypes = new ArrayList<Integer>();

        ClassDef(String name, Object... attributes) {
            this.name = name;
            for (int i = 0; i < attributes.length; i += 2) {
                add((String) attributes[i], ((Integer) attributes[i + 1]).intValue());
            }
        }

        void add(String attribute, int type) {
            attributeNames.add(attribute);
            attributeTypes.add(type);
        }
    }

    List<ClassDef> classDefs() {
        List<ClassDef> defs = new ArrayList<ClassDef>();
        defs.add(new ClassDef("Coord2", "x", INT, "y", INT));
        defs.add(new ClassDef("Coord2Path", "index", ARRAY, "values", COORD2));
        defs.add(new ClassDef("Coord2Ring", "index", ARRAY, "values", COORD2));
        defs.add(new ClassDef("Resolution", "x", INT, "y", INT));
        defs.add(new ClassDef("Property", "name", STRING, "value", STRING));
        defs.add(new ClassDef("PropertyArray", "index", ARRAY, "values", PROPERTY));
        defs.add(new ClassDef("ClassMaxLevel", "classId", SHORT, "maxLevel", BYTE));
        defs.add(new ClassDef("ClassMaxLevelArray", "index", ARRAY, "values", CLASS_MAX_LEVEL));
        defs.add(new ClassDef("SubtileInfo", "child", INT, "bounds", COORD2_PATH, "level", BYTE));
        defs.add(new ClassDef("DatasetInfoItem", "value", INT));
        defs.add(new ClassDef("DatasetInfo", "rootLevel", SHORT, "dimension", SHORT,
                "resolutionNumerator", RESOLUTION, "resolutionDenominator", RESOLUTION,
                "longName", STRING, "properties", PROPERTY_ARRAY, "classMaxLevels", CLASS_MAX_LEVEL_ARRAY));
        for (MapFeatures.FeatureClass c : featureClasses) {
            for (ClassDef d : defs) {
                if (d.name.equals(c.name)) {
                    throw new IllegalArgumentException("class name " + c.name + " is taken");
                }
            }
            ClassDef d = new ClassDef(c.name);
            for (MapFeatures.Attribute a : c.attributes) {
                d.add(a.name, a.type.equals("string") ? STRING : a.type.equals("int") ? INT
                        : a.type.equals("short") ? SHORT : BYTE);
            }
            if (c.kind == MapFeatures.POINT) {
                d.add("position", COORD2);
            } else {
                d.add("geometry", c.kind == MapFeatures.LINE ? COORD2_PATH : COORD2_RING);
            }
            defs.add(d);
        }
        return defs;
    }

    /**
     * Columns: name (ends, chars), parent, attributes (ends; per attribute name ends, chars,
     * class id, layout), enumStrings (ends; per string ends, chars). Layout 0 embeds the
     * attribute's type (1 would make it a reference).
     */
    private byte[] classTable() {
        List<ClassDef> defs = classDefs();
        int n = defs.size();
        String[] names = new String[n];
        int[] parents = new int[n];
        int[] attributeEnds = new int[n];
        int[] enumEnds = new int[n];
        List<String> attributeNames = new ArrayList<String>();
        List<Integer> attributeTypes = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            ClassDef d = defs.get(i);
            names[i] = d.name;
            attributeNames.addAll(d.attributeNames);
            attributeTypes.addAll(d.attributeTypes);
            attributeEnds[i] = attributeNames.size();
        }
        int[][] nameColumns = MapBits.strings(names);
        int[][] attributeNameColumns = MapBits.strings(attributeNames.toArray(new String[0]));
        int[] types = new int[attributeTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = attributeTypes.get(i).intValue();
        }
        return MapBits.block(n, new int[][] {
            nameColumns[0], nameColumns[1], parents,
            attributeEnds, attributeNameColumns[0], attributeNameColumns[1], types, new int[types.length],
            enumEnds, {}, {}
        });
    }

    // ---- replies ----

    /** DatasetOpen: the header and the root cluster. */
    byte[] openReply() {
        byte[] stream = new byte[rootLength];
        System.arraycopy(file, 0, stream, 0, rootLength);
        return MapBits.concat(MapBits.rlibHeader(rootLength, 0, 0), stream);
    }

    /**
     * DatasetRead: a record (length, file, offset, cluster) for every tile asked for, and, as the
     * loader expects them in the same reply, the children of each tile sent that overlap the
     * request's bounds while the request's level is below the tile's level. An unknown tile ends
     * the reply with "Not found".
     */
    byte[] readReply(int level, int[] bounds, List<int[]> tileInfo) {
        List<byte[]> parts = new ArrayList<byte[]>();
        Set<Tile> sent = new LinkedHashSet<Tile>();
        for (int[] entry : tileInfo) {
            Tile t = entry[0] == 1 ? tiles.get(entry[1]) : null;
            if (t == null) {
                parts.add(MapBits.rlibHeader(STATUS_NOT_FOUND, 0, 0));
                break;
            }
            send(t, level, bounds, sent, parts);
        }
        return MapBits.concat(parts.toArray(new byte[0][]));
    }

    private static void send(Tile t, int level, int[] bounds, Set<Tile> sent, List<byte[]> parts) {
        if (!sent.add(t)) {
            return;
        }
        parts.add(MapBits.rlibHeader(t.bytes.length, 1, t.offset));
        parts.add(t.bytes);
        if (level < t.level) {
            for (Tile c : t.children) {
                if (c.intersects(bounds)) {
                    send(c, level, bounds, sent, parts);
                }
            }
        }
    }

    /**
     * DatasetDynamic: one cluster with the dataset's features inside _xmin, _ymin, _xmax, _ymax
     * (degrees, when given) whose attributes match the other parameters that name one (text
     * contains the value, ignoring case; numbers are equal).
     */
    byte[] dynamicReply(Map<String, String> params) {
        double[] box = {
            param(params, "_xmin", -1e9), param(params, "_ymin", -1e9),
            param(params, "_xmax", 1e9), param(params, "_ymax", 1e9)
        };
        List<MapFeatures.Feature> found = new ArrayList<MapFeatures.Feature>();
        for (MapFeatures.Feature f : dataset.features) {
            if (source.toDegrees(f.maxX()) < box[0] || source.toDegrees(f.minX()) > box[2]
                    || source.toDegrees(f.maxY()) < box[1] || source.toDegrees(f.minY()) > box[3]) {
                continue;
            }
            if (matches(f, params)) {
                found.add(f);
            }
        }
        List<Integer> ids = new ArrayList<Integer>();
        List<byte[]> chunks = new ArrayList<byte[]>();
        addFeatureSlots(found, ids, chunks);
        byte[] c = cluster(ids, chunks, null);
        return MapBits.concat(MapBits.rlibHeader(c.length, 1, 0), c);
    }

    private static boolean matches(MapFeatures.Feature f, Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("_") || key.equals("handle") || key.equals("ds")) {
                continue;
            }
            Object v = f.value(key);
            if (v == null) {
                continue;
            }
            String want = e.getValue().trim();
            if (v instanceof String) {
                if (!((String) v).toLowerCase().contains(want.toLowerCase())) {
                    return false;
                }
            } else if (!String.valueOf(v).equals(want)) {
                return false;
            }
        }
        return true;
    }

    private static double param(Map<String, String> params, String name, double dflt) {
        try {
            return Double.parseDouble(params.get(name));
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
