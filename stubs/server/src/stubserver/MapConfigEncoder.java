/*
 * Stand-in server, not the real map service: turns the plain-text map configuration
 * (data/maps/config.xml, elements and attributes as GeoMap reads them) into the binary .ibc form
 * that the program's BinaryConfig reads.
 *
 * .ibc: big-endian shorts: 0x1DE0 0x0CB1, five unused, the index table's size in bytes, the
 * string count, one unused; the index table; the strings (a length short, then the UTF-8 bytes,
 * each stored 64 lower). A node at index b is [name, n, key1, value1 ... keyN, valueN, m,
 * child1 ... childM] with strings as string-table numbers and children as offsets from b; the
 * root is at 0. "${name}" in an attribute value is replaced by the variable of that name.
 */
package stubserver;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class MapConfigEncoder {

    private final Map<String, Integer> strings = new LinkedHashMap<String, Integer>();
    private final List<Short> indices = new ArrayList<Short>();
    private final Map<String, String> variables;

    private MapConfigEncoder(Map<String, String> variables) {
        this.variables = variables;
    }

    static byte[] encode(File xml, Map<String, String> variables) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setIgnoringComments(true);
            root = f.newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + xml + ": " + e.getMessage(), e);
        }
        MapConfigEncoder e = new MapConfigEncoder(variables);
        e.layout(root);
        return e.bytes();
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static int size(Element e) {
        List<Element> kids = children(e);
        int size = 3 + 2 * e.getAttributes().getLength() + kids.size();
        for (Element k : kids) {
            size += size(k);
        }
        return size;
    }

    /** Appends the node and then its subtrees, each child's offset counted from this node. */
    private void layout(Element e) {
        int base = indices.size();
        NamedNodeMap attributes = e.getAttributes();
        List<Element> kids = children(e);
        add(string(e.getTagName()));
        add(attributes.getLength());
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            add(string(a.getName()));
            add(string(substitute(a.getValue())));
        }
        add(kids.size());
        int next = base + 3 + 2 * attributes.getLength() + kids.size();
        for (Element k : kids) {
            add(next - base);
            next += size(k);
        }
        for (Element k : kids) {
            layout(k);
        }
    }

    private String substitute(String value) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (int start; (start = value.indexOf("${", i)) >= 0; ) {
            int end = value.indexOf('}', start);
            String name = value.substring(start + 2, end);
            String v = variables.get(name);
            if (v == null) {
                throw new IllegalArgumentException("no value for ${" + name + "}");
            }
            out.append(value, i, start).append(v);
            i = end + 1;
        }
        return out.append(value.substring(i)).toString();
    }

    private int string(String s) {
        Integer n = strings.get(s);
        if (n == null) {
            n = strings.size();
            strings.put(s, n);
        }
        return n;
    }

    private void add(int value) {
        if (value < 0 || value > Short.MAX_VALUE) {
            throw new IllegalStateException("configuration too large");
        }
        indices.add((short) value);
    }

    private byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0x1DE0);
        out.writeShort(0x0CB1);
        for (int i = 0; i < 5; i++) {
            out.writeShort(0);
        }
        out.writeShort(indices.size() * 2);
        out.writeShort(strings.size());
        out.writeShort(0);
        for (short s : indices) {
            out.writeShort(s);
        }
        for (String s : strings.keySet()) {
            byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(utf8.length);
            for (byte b : utf8) {
                out.write((b - 64) & 0xff);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }
}
