/*
 * Stand-in server, not the real map service: encodes a plain-text page source into the binary
 * .idoc form that the program's page reader (TaggedDataReader + PageDecoder) reads.
 *
 * Page source: one element a line, "name value" or just "name"; the elements of a record follow
 * it indented deeper (spaces). '#' starts a comment line. ${name} in a value is replaced by the
 * given variable (line breaks in it become blanks). Names are those of the page format, e.g.
 *
 *   title About
 *   backgroundColor #FFFFFF
 *   sectionheader
 *     title About
 *   text Plain text that wraps.
 *   br
 *   button
 *     label Sign in
 *     action doc.link('signin.idoc')
 *
 * Binary form: 4 header bytes, 0x01, then the page record. A record is 0x02, a count (int16,
 * big-endian) and count x (tag byte + value). Values: 0x03/0x04/0x05 a number in 1/2/4 bytes
 * (signed, big-endian), 0x06 a string (uint16 length + UTF-8, under 32768 bytes), 0x02 a record,
 * 0x08 nothing (br, space).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class IdocEncoder {

    private static final int STRING = 1, NUMBER = 2, EMPTY = 3, RECORD = 4;

    /** name -> {tag, kind}; the tag numbers of the page format, the kinds as the reader reads them. */
    private static final Map<String, int[]> TAGS = new HashMap<String, int[]>();
    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    /** What a table, row or cell (and a style's body) may hold: the reader skips nothing else. */
    private static final Set<Integer> CONTENT = new HashSet<Integer>(Arrays.asList(
            30, 31, 48, 32, 33, 35, 42, 47, 54, 64, 75, 76, 78, 79));

    static {
        tag("color", 10, NUMBER);
        tag("backgroundColor", 11, NUMBER);
        tag("fontSize", 12, NUMBER);
        tag("fontStyle", 13, NUMBER);
        tag("fontFamily", 14, STRING);
        tag("alignX", 15, NUMBER);
        tag("alignY", 16, NUMBER);
        tag("text", 30, STRING);
        tag("br", 31, EMPTY);
        tag("style", 32, RECORD);
        tag("image", 33, RECORD);
        tag("apply", 34, STRING);
        tag("textField", 35, RECORD);
        tag("value", 36, STRING);
        tag("id", 37, STRING);
        tag("action", 38, STRING);
        tag("width", 39, NUMBER);
        tag("height", 40, NUMBER);
        tag("ref", 41, STRING);
        tag("checkbox", 42, RECORD);
        tag("label", 43, STRING);
        tag("title", 44, STRING);
        tag("icon", 45, STRING);
        tag("expiration", 46, NUMBER);
        tag("button", 47, RECORD);
        tag("space", 48, EMPTY);
        tag("linkStyle", 49, NUMBER);
        tag("name", 50, STRING);
        tag("readonly", 51, NUMBER);
        tag("hidden", 52, NUMBER);
        tag("table", 54, RECORD);
        tag("option", 55, RECORD);
        tag("layer", 58, RECORD);
        tag("symbolLayer", 59, RECORD);
        tag("dataset", 60, STRING);
        tag("minScale", 61, NUMBER);
        tag("maxScale", 62, NUMBER);
        tag("visible", 63, NUMBER);
        tag("handler", 64, RECORD);
        tag("categorySymbol", 66, RECORD);
        tag("symbol", 68, STRING);
        tag("webServiceFormat", 69, STRING);
        tag("selectable", 70, NUMBER);
        tag("lineLayer", 71, RECORD);
        tag("polygonLayer", 72, RECORD);
        tag("categoryColor", 73, RECORD);
        tag("categoryWidth", 74, RECORD);
        tag("tr", 75, RECORD);
        tag("td", 76, RECORD);
        tag("section", 78, RECORD);
        tag("sectionheader", 79, RECORD);
    }

    private static void tag(String name, int tag, int kind) {
        TAGS.put(name, new int[] {tag, kind});
        NAMES.put(Integer.valueOf(tag), name);
    }

    private static final class Node {
        final int tag;
        final int kind;
        final String value;
        final int line;
        final List<Node> children = new ArrayList<Node>();

        Node(int tag, int kind, String value, int line) {
            this.tag = tag;
            this.kind = kind;
            this.value = value;
            this.line = line;
        }
    }

    private IdocEncoder() {
    }

    static byte[] encode(String source, Map<String, String> vars) throws IOException {
        Node root = parse(source, vars);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {'I', 'D', 'O', 'C'});
        out.writeByte(1);
        writeRecord(out, root);
        out.flush();
        return bytes.toByteArray();
    }

    /** The value of the first top-level element of this name in a page source, or null. */
    static String topLevel(String source, String name) {
        for (String line : source.split("\r?\n")) {
            if (line.startsWith(name + " ")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static Node parse(String source, Map<String, String> vars) {
        Node root = new Node(0, RECORD, null, 0);
        List<Node> stack = new ArrayList<Node>();
        List<Integer> indents = new ArrayList<Integer>();
        stack.add(root);
        indents.add(Integer.valueOf(-1));
        String[] lines = source.split("\r?\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                continue;
            }
            int indent = 0;
            while (line.charAt(indent) == ' ') {
                indent++;
            }
            if (Character.isWhitespace(line.charAt(indent))) {
                throw error(n + 1, "indent with blanks only");
            }
            while (indent <= indents.get(indents.size() - 1).intValue()) {
                stack.remove(stack.size() - 1);
                indents.remove(indents.size() - 1);
            }
            Node parent = stack.get(stack.size() - 1);
            if (parent.kind != RECORD) {
                throw error(n + 1, NAMES.get(Integer.valueOf(parent.tag)) + " holds no elements");
            }
            int blank = trimmed.indexOf(' ');
            String name = blank < 0 ? trimmed : trimmed.substring(0, blank);
            String value = blank < 0 ? "" : substitute(trimmed.substring(blank + 1).trim(), vars);
            int[] t = TAGS.get(name);
            if (t == null) {
                throw error(n + 1, "unknown element " + name);
            }
            check(parent, t[0], n + 1);
            if ((t[1] == RECORD || t[1] == EMPTY) && value.length() > 0) {
                throw error(n + 1, name + " takes no value");
            }
            if (t[1] == NUMBER) {
                value = Integer.toString(number(t[0], value, n + 1));
            }
            Node node = new Node(t[0], t[1], value, n + 1);
            parent.children.add(node);
            stack.add(node);
            indents.add(Integer.valueOf(indent));
        }
        return root;
    }

    /** The places where the reader does not skip what it does not expect. */
    private static void check(Node parent, int tag, int line) {
        String where = NAMES.get(Integer.valueOf(parent.tag));
        if (parent.tag == 79 && tag != 44) {
            throw error(line, "sectionheader holds only title");
        }
        if ((parent.tag == 54 || parent.tag == 75 || parent.tag == 76) && !CONTENT.contains(Integer.valueOf(tag))) {
            throw error(line, where + " holds only content elements");
        }
        if (tag == 58 && parent.tag != 0) {
            throw error(line, "layer belongs to the page's top level");
        }
        if ((tag == 59 || tag == 71 || tag == 72) && parent.tag != 58) {
            throw error(line, NAMES.get(Integer.valueOf(tag)) + " belongs in a layer");
        }
    }

    private static int number(int tag, String value, int line) {
        String v = value.trim().toLowerCase();
        if (tag == 13) {
            int style = 0;
            for (String word : v.split("[\\s+,]+")) {
                int flag = Arrays.asList("plain", "bold", "italic", "-", "underlined").indexOf(word);
                if (flag < 0) {
                    return plain(v, line);
                }
                style |= flag;
            }
            return style;
        }
        if (tag == 15 || tag == 16) {
            List<String> names = tag == 15 ? Arrays.asList("left", "center", "right") : Arrays.asList("top", "middle", "bottom");
            int i = names.indexOf(v.equals("middle") || v.equals("center") ? names.get(1) : v);
            return i >= 0 ? i : plain(v, line);
        }
        if (v.equals("true") || v.equals("yes")) {
            return 1;
        }
        if (v.equals("false") || v.equals("no")) {
            return 0;
        }
        return plain(v, line);
    }

    private static int plain(String v, int line) {
        try {
            if (v.startsWith("#")) {
                return Integer.parseInt(v.substring(1), 16);
            }
            if (v.startsWith("0x")) {
                return (int) Long.parseLong(v.substring(2), 16);
            }
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw error(line, "not a number: " + v);
        }
    }

    private static String substitute(String value, Map<String, String> vars) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (int start; (start = value.indexOf("${", from)) >= 0; ) {
            int end = value.indexOf('}', start);
            if (end < 0) {
                break;
            }
            b.append(value, from, start);
            String v = vars.get(value.substring(start + 2, end));
            b.append(v == null ? "" : v.replace('\r', ' ').replace('\n', ' '));
            from = end + 1;
        }
        return b.append(value.substring(from)).toString();
    }

    private static void writeRecord(DataOutputStream out, Node record) throws IOException {
        if (record.children.size() > Short.MAX_VALUE) {
            throw error(record.line, "too many elements");
        }
        out.writeByte(2);
        out.writeShort(record.children.size());
        for (Node child : record.children) {
            out.writeByte(child.tag);
            switch (child.kind) {
                case STRING: {
                    byte[] utf8 = child.value.getBytes(StandardCharsets.UTF_8);
                    if (utf8.length >= 0x8000) {
                        throw error(child.line, "text longer than 32767 bytes");
                    }
                    out.writeByte(6);
                    out.writeShort(utf8.length);
                    out.write(utf8);
                    break;
                }
                case NUMBER: {
                    int v = Integer.parseInt(child.value);
                    if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
                        out.writeByte(3);
                        out.writeByte(v);
                    } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
                        out.writeByte(4);
                        out.writeShort(v);
                    } else {
                        out.writeByte(5);
                        out.writeInt(v);
                    }
                    break;
                }
                case EMPTY:
                    out.writeByte(8);
                    break;
                default:
                    writeRecord(out, child);
            }
        }
    }

    private static IllegalArgumentException error(int line, String message) {
        return new IllegalArgumentException("page source line " + line + ": " + message);
    }
}
