/*
 * Splits text at every occurrence of a single separator character into a `Vector` of pieces, with
 * `position` starting at 0.
 */
package unnamed;

import java.util.Vector;

public final class StringSplitter {
    Vector parts;
    int position = 0;

    private StringSplitter(String text, char separator) {
        this.parts = new Vector();
        int pos = 0;

        while (true) {
            int index = text.indexOf(separator, pos);
            if (index == -1) {
                break;
            }
            this.parts.addElement(text.substring(pos, index));
            pos = index + 1;
        }
        // The trailing piece is always added, so "a,,b," gives "a", "", "b", "".
        String last = text.substring(pos);
        this.parts.addElement(last);

        if (this.parts.size() == 0) {
            this.parts.addElement(text);
        }
    }

    /**
     * Only the first character of `separators` is used.
     */
    public StringSplitter(String text, String separators) {
        this(text, separators.charAt(0));
    }
}
