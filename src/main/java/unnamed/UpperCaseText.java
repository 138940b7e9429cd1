/*
 * Formats a label by reading the string stored under a fixed key and upper-casing it character by
 * character, reusing one buffer for every call.
 */
package unnamed;

public final class UpperCaseText extends LabelFormatter {

    private final short key;
    private StringBuffer buffer;

    public UpperCaseText(short key) {
        this.buffer = new StringBuffer(20);
        this.key = key;
    }

    public final String formatValue(DataObject source) {
        String str = source.getString(key);
        int len = str.length();
        buffer.setLength(0);
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            buffer.append(Character.toUpperCase(c));
        }
        return new String(buffer);
    }
}
