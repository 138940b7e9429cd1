/*
 * Combines two unrelated jobs. Instances walk a linked route cursor, merging steps with the same
 * name and skipping class 11 steps until a reportable step is reached. Static methods
 * percent-encode and decode URL text. The constructor saves the cursor's starting position in
 * positionCache, then advances once, so isActive compares the new step with the saved one.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class UrlCodec implements Interactive {
    private LinkedCursor cursor;
    RoutePosition positionCache;
    private int maxDepth;
    private boolean first;

    UrlCodec(LinkedCursor cursor, int maxDepth) {
        this.cursor = cursor;
        this.maxDepth = maxDepth;
        positionCache = new RoutePosition(this.cursor);
        this.cursor.advance();
        this.first = true;
    }

    /**
     * Returns true at the end of the route or once the distance travelled past the saved position
     * exceeds maxDepth. It returns false when the cursor becomes invalid.
     */
    public final boolean isActive() {
        while (this.cursor.isValid()) {
            if (this.cursor.isAtEnd()) {
                return true;
            }

            if (this.cursor.distance() - this.positionCache.distance() > this.maxDepth) {
                return true;
            }

            // Only before the first reportable step are steps merged when their names match up to
            // the first '/' (47). For example, "Main St/North" and "Main St" merge.
            if (this.first) {
                // For steps of equal class the answer is always true. When the classes differ, it
                // is true only if neither class is 10 or 11 and the current class is not 12.
                boolean isTransportBoundary = this.cursor.position.currentClass() != this.cursor.currentClass() ? this.cursor.currentClass() != 12 && this.cursor.currentClass() != 10 && this.cursor.currentClass() != 11 && this.cursor.position.currentClass() != 10 && this.cursor.position.currentClass() != 11 : true;
                if (isTransportBoundary) {
                    String prevLabel = this.positionCache.currentName();
                    String curLabel = this.cursor.currentName();

                    int nextSlash = curLabel.indexOf(47);
                    if (nextSlash >= 0) {
                        curLabel = curLabel.substring(0, nextSlash);
                    }

                    int lastSlash = prevLabel.indexOf(47);
                    if (lastSlash >= 0) {
                        prevLabel = prevLabel.substring(0, lastSlash);
                    }

                    if (curLabel.equals(prevLabel)) {
                        this.cursor.advance();
                        continue;
                    }
                }
            }

            this.first = false;
            // Any class other than 11 ends the walk. The loop condition has already confirmed the
            // cursor is valid.
            if (this.cursor.currentClass() != 11) {
                return this.cursor.isValid();
            }

            // The boundary flag marks the move from a step that is not class 11 into a class 11
            // one.
            if (this.positionCache.currentClass() != 11) {
                this.cursor.boundary = true;
            }

            // Class 11 steps are skipped, but the position is put back, so the cursor moves on
            // while still reporting the earlier position.
            RoutePosition nextPos = new RoutePosition(this.cursor.position);
            this.cursor.advance();
            this.cursor.position.copyFrom(nextPos);
        }

        return false;
    }

    private UrlCodec() {
    }

    /**
     * Leaves letters, digits and $-_.+ as they are, and turns every other character into
     * lower-case %xx escapes of its UTF-8 bytes. For example, "a b" becomes "a%20b".
     */
    public static String encode(String text) {
        StringBuffer escaped = null;

        for (int i = 0; i < text.length(); ++i) {
            String escapedGroup = null;
            int skip = 0;
            char c = text.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '$' && c != '-' && c != '_' && c != '.' && c != '+') {
                try {
                    StringBuffer buf = new StringBuffer();
                    buf.append("");
                    // charLength spans the whole character, so a multi-byte character is encoded
                    // as one group and skip jumps past its extra chars.
                    skip = TypeDescriptor.charLength(text, i) - 1;
                    buf.append(text.substring(i, i + 1 + skip));
                    byte[] bytes = buf.toString().getBytes("UTF-8");
                    escapedGroup = "";

                    for (int j = 0; j < bytes.length; ++j) {
                        int value = bytes[j] & 0xFF;
                        escapedGroup = escapedGroup + "%" + (value < 0x10 ? "0" : "") + Integer.toHexString(value);
                    }
                } catch (UnsupportedEncodingException ex) {
                }
            } else if (escaped != null) {
                escaped.append(text.charAt(i));
            }

            if (escapedGroup != null) {
                if (escaped == null) {
                    // The buffer is created only at the first escape, so text that needs no
                    // escaping is returned as the same object.
                    escaped = new StringBuffer(text.length() << 1);
                    escaped.append(text.substring(0, i));
                }

                escaped.append(escapedGroup);
            }
            i += skip;
        }

        return escaped == null ? text : escaped.toString();
    }

    /**
     * Each %xx becomes one char holding that byte's value, so a multi-byte UTF-8 sequence becomes
     * several chars.
     */
    public static String decode(String text) {
        StringBuffer decoded = new StringBuffer();

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // A '%' with fewer than two characters after it is kept literally.
            if (c != '%' || i + 2 >= text.length()) {
                decoded.append(c);
            } else {
                String hex = text.substring(i + 1, i + 3);

                try {
                    decoded.append((char) Integer.parseInt(hex, 16));
                } catch (NumberFormatException ex) {
                    // On bad hex digits the two characters are kept and the '%' is dropped.
                    decoded.append(hex);
                }

                i += 2;
            }
        }

        return decoded.toString();
    }
}
