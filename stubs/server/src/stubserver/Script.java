/*
 * Stand-in server, not the real map service: writes replies in the script syntax that the
 * program's reply parser reads. It is not JSON: keys are bare identifiers, strings have no escapes
 * and no line breaks (either quote may be used), numbers have no exponent, and true/false/null do
 * not exist (use 1/0). Arrays are [a,b]. The reply starts with its first character, no blank.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

final class Script {

    private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

    /** Values: String, Integer/Long, Double, Script, Collection (an array). */
    Script put(String key, Object value) {
        entries.put(key(key), value);
        return this;
    }

    static Script error(int code) {
        return new Script().put("error", new Script().put("code", code).put("message", ""));
    }

    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            if (b.length() > 1) {
                b.append(',');
            }
            b.append(e.getKey()).append(':').append(value(e.getValue()));
        }
        return b.append('}').toString();
    }

    static String value(Object v) {
        if (v instanceof Script) {
            return v.toString();
        }
        if (v instanceof Integer || v instanceof Long) {
            return v.toString();
        }
        if (v instanceof Double) {
            return BigDecimal.valueOf(((Double) v).doubleValue()).toPlainString();
        }
        if (v instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object item : (Collection<?>) v) {
                if (b.length() > 1) {
                    b.append(',');
                }
                b.append(value(item));
            }
            return b.append(']').toString();
        }
        return string(String.valueOf(v));
    }

    /** A string literal: line breaks become blanks, and a text holding both quotes loses its '"'. */
    static String string(String s) {
        s = s.replace('\r', ' ').replace('\n', ' ');
        if (s.indexOf('"') < 0) {
            return '"' + s + '"';
        }
        if (s.indexOf('\'') < 0) {
            return '\'' + s + '\'';
        }
        return '"' + s.replace('"', '\'') + '"';
    }

    /** A bare identifier: [A-Za-z_][A-Za-z0-9_]*; other characters become '_'. */
    static String key(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean letter = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_';
            boolean digit = c >= '0' && c <= '9';
            b.append(letter || (digit && i > 0) ? c : '_');
        }
        return b.length() == 0 ? "_" : b.toString();
    }

    static boolean isKey(String name) {
        return name.length() > 0 && key(name).equals(name);
    }
}
