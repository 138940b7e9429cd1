/*
 * Wraps another StreamSource so that each stream it opens comes back inside a KeyedInputStream
 * tied to the given PageLoader. Also turns arbitrary text into a safe name for storage keys.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class KeyedStreamSource extends StreamSource {
    private StreamSource wrapped;
    private PageLoader key;

    KeyedStreamSource(StreamSource wrapped, PageLoader key) {
        this.wrapped = wrapped;
        this.key = key;
    }

    public final InputStream openStream() throws IOException {
        return new KeyedInputStream(this.wrapped.openStream(), this.key);
    }

    private KeyedStreamSource() {}

    /** Replaces every character except letters, digits and '.' with '_'. */
    public static String toSafeName(String str) {
        char[] chars = str.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            char c;
            // ASCII letters, digits and '.' are kept; everything else becomes '_', e.g. "a
            // b/c.png" becomes "a_b_c.png", and the length never changes.
            if((c = chars[i]) < 97 || c > 122) {
                if((c < 65 || c > 90) && (c < 48 || c > 57) && c != 46) {
                    chars[i] = 95;
                }
            }
        }

        return new String(chars);
    }
}
