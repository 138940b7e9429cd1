/*
 * Stand-in server, not the real map service: the plain-text feature source of one map database
 * (data/maps/geodata/<database>.txt) and the model that the encoders read.
 *
 *   database <name>                       the name after /geodata/ in the database URL
 *   version <text>                        the database version (reply to DatabaseOpen, card file)
 *   unit <n>                              stored integers per degree (100000: 1e-5 degrees)
 *   levels <n>                            the coarsest level; levels run from n down to 0
 *   dataset <Name> [dynamic]              starts a dataset
 *   class <Name> point|line|area <attribute>:string|int|short|byte ...
 *   <Class> <level> [attribute=value | attribute="a value"] ... : lon lat, lon lat, ...
 *
 * A feature of level L is shown from level L down to 0 (finer); level n features sit in the
 * dataset's root tile. Blank lines and lines starting with '#' are ignored.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MapFeatures {

    static final int POINT = 0;
    static final int LINE = 1;
    static final int AREA = 2;

    String database;
    String version = "1";
    int unit = 100000;
    int levels = 2;
    final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

    static final class Attribute {
        final String name;
        final String type;

        Attribute(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    static final class FeatureClass {
        final String name;
        final int kind;
        final List<Attribute> attributes = new ArrayList<Attribute>();

        FeatureClass(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }

        int indexOf(String attribute) {
            for (int i = 0; i < attributes.size(); i++) {
                if (attributes.get(i).name.equals(attribute)) {
                    return i;
                }
            }
            return -1;
        }
    }

    static final class Feature {
        final FeatureClass type;
        final int level;
        /** One value a attribute of the class, a String or an Integer. */
        final Object[] values;
        final int[] xs;
        final int[] ys;

        Feature(FeatureClass type, int level, Object[] values, int[] xs, int[] ys) {
            this.type = type;
            this.level = level;
            this.values = values;
            this.xs = xs;
            this.ys = ys;
        }

        Object value(String attribute) {
            int i = type.indexOf(attribute);
            return i < 0 ? null : values[i];
        }

        int minX() {
            int m = Integer.MAX_VALUE;
            for (int x : xs) {
                m = Math.min(m, x);
            }
            return m;
        }

        int maxX() {
            int m = Integer.MIN_VALUE;
            for (int x : xs) {
                m = Math.max(m, x);
            }
            return m;
        }

        int minY() {
            int m = Integer.MAX_VALUE;
            for (int y : ys) {
                m = Math.min(m, y);
            }
            return m;
        }

        int maxY() {
            int m = Integer.MIN_VALUE;
            for (int y : ys) {
                m = Math.max(m, y);
            }
            return m;
        }
    }

    static final class Dataset {
        final String name;
        final boolean dynamic;
        final Map<String, FeatureClass> classes = new LinkedHashMap<String, FeatureClass>();
        final List<Feature> features = new ArrayList<Feature>();

        Dataset(String name, boolean dynamic) {
            this.name = name;
            this.dynamic = dynamic;
        }
    }

    /** The database's extent over all datasets: {minX, minY, maxX, maxY}. */
    int[] bounds() {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Dataset d : datasets.values()) {
            for (Feature f : d.features) {
                b[0] = Math.min(b[0], f.minX());
                b[1] = Math.min(b[1], f.minY());
                b[2] = Math.max(b[2], f.maxX());
                b[3] = Math.max(b[3], f.maxY());
            }
        }
        if (b[0] > b[2]) {
            return new int[4];
        }
        return b;
    }

    int toUnits(double degrees) {
        return (int) Math.round(degrees * unit);
    }

    double toDegrees(int units) {
        return (double) units / unit;
    }

    static MapFeatures load(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        MapFeatures m = new MapFeatures();
        Dataset current = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            try {
                current = m.parseLine(line, current);
            } catch (RuntimeException e) {
                throw new IOException(file.getName() + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        if (m.database == null) {
            throw new IOException(file.getName() + ": no database line");
        }
        return m;
    }

    private Dataset parseLine(String line, Dataset current) {
        String[] words = line.split("\\s+");
        String word = words[0];
        if (word.equals("database")) {
            database = words[1];
        } else if (word.equals("version")) {
            version = line.substring("version".length()).trim();
        } else if (word.equals("unit")) {
            unit = Integer.parseInt(words[1]);
        } else if (word.equals("levels")) {
            levels = Integer.parseInt(words[1]);
        } else if (word.equals("dataset")) {
            current = new Dataset(words[1], words.length > 2 && words[2].equals("dynamic"));
            datasets.put(current.name, current);
        } else if (word.equals("class")) {
            requireDataset(current);
            int kind = words[2].equals("point") ? POINT : words[2].equals("line") ? LINE
                    : words[2].equals("area") ? AREA : -1;
            if (kind < 0) {
                throw new IllegalArgumentException("kind must be point, line or area: " + words[2]);
            }
            FeatureClass c = new FeatureClass(words[1], kind);
            for (int i = 3; i < words.length; i++) {
                int colon = words[i].indexOf(':');
                String type = words[i].substring(colon + 1);
                if (colon < 1 || !(type.equals("string") || type.equals("int") || type.equals("short")
                        || type.equals("byte"))) {
                    throw new IllegalArgumentException("attribute must be name:string|int|short|byte: " + words[i]);
                }
                c.attributes.add(new Attribute(words[i].substring(0, colon), type));
            }
            current.classes.put(c.name, c);
        } else {
            requireDataset(current);
            current.features.add(parseFeature(line, current));
        }
        return current;
    }

    private static void requireDataset(Dataset current) {
        if (current == null) {
            throw new IllegalArgumentException("no dataset line before this line");
        }
    }

    private Feature parseFeature(String line, Dataset dataset) {
        int colon = line.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("a feature needs ': lon lat, ...'");
        }
        List<String> head = splitQuoted(line.substring(0, colon));
        FeatureClass type = dataset.classes.get(head.get(0));
        if (type == null) {
            throw new IllegalArgumentException("unknown class " + head.get(0));
        }
        int level = Integer.parseInt(head.get(1));
        if (level < 0 || level > levels) {
            throw new IllegalArgumentException("level must be 0.." + levels);
        }
        Object[] values = new Object[type.attributes.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = type.attributes.get(i).type.equals("string") ? (Object) "" : (Object) Integer.valueOf(0);
        }
        for (int i = 2; i < head.size(); i++) {
            String pair = head.get(i);
            int eq = pair.indexOf('=');
            int a = eq < 0 ? -1 : type.indexOf(pair.substring(0, eq));
            if (a < 0) {
                throw new IllegalArgumentException("unknown attribute in " + pair);
            }
            String v = pair.substring(eq + 1);
            values[a] = type.attributes.get(a).type.equals("string") ? (Object) v : (Object) Integer.valueOf(v);
        }
        String[] points = line.substring(colon + 1).trim().split("\\s*,\\s*");
        int[] xs = new int[points.length];
        int[] ys = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].trim().split("\\s+");
            xs[i] = toUnits(Double.parseDouble(xy[0]));
            ys[i] = toUnits(Double.parseDouble(xy[1]));
        }
        int need = type.kind == POINT ? 1 : type.kind == LINE ? 2 : 3;
        if (points.length < need || (type.kind == POINT && points.length != 1)) {
            throw new IllegalArgumentException("wrong number of points for " + type.name);
        }
        return new Feature(type, level, values, xs, ys);
    }

    /** Splits on blanks, keeping "quoted text" (without the quotes) in one word. */
    private static List<String> splitQuoted(String s) {
        List<String> out = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (any) {
                    out.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            out.add(word.toString());
        }
        return out;
    }
}
