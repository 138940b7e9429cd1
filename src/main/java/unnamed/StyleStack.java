/*
 * Keeps text styling as a stack of key/value pairs, where the newest entry for a key wins and the
 * LCDUI Font is built from the font keys and cached until a font key is pushed or popped. Callers
 * record depth(), push overrides, and truncate back to that depth. Named snapshots taken with
 * saveFrom can be pushed again with restore, which the constructor uses to set up "link".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StyleStack {

    public static final int[] HORIZONTAL_ALIGNS = {
        Graphics.LEFT,
        Graphics.HCENTER,
        Graphics.RIGHT
    };

    public static final int[] VERTICAL_ALIGNS = {
        Graphics.TOP,
        Graphics.VCENTER,
        Graphics.BOTTOM
    };

    /**
     * Fixed capacity of 32 entries; push ignores entries beyond that and prints a message.
     */
    private int[] keys = new int[32];
    private Object[] values = new Object[32];
    private int size = 0;

    /**
     * The stack depth after the seven defaults, used as the start of the "link" snapshot.
     */
    private int baseSize = 0;

    /**
     * Parallel lists kept at the same index: a name, its values and its keys.
     */
    private ObjectList linkNames = new ObjectList();
    private ObjectList savedValues = new ObjectList();
    private ObjectList savedKeys = new ObjectList();

    // cached font
    private Font font = null;
    
    private static Graphics scratchGraphics;

    // keys: 10 color, 11 background, 12 font size, 13 font style, 14 font face,
    // 15 horizontal align, 16 vertical align; keys 10..29 invalidate the cached font
    public StyleStack() {
        if (scratchGraphics == null) {
            scratchGraphics = Image.createImage(1, 1).getGraphics();
        }

        push(10, new Integer(Palette.DARK_SLATE));
        push(11, new Integer(0xffffff));
        push(12, new Integer(12));
        push(13, new Integer(Font.STYLE_PLAIN));
        push(14, "proportional");
        push(15, new Integer(0));
        push(16, new Integer(0));

        // The link color and style are pushed above the defaults, saved as the two-entry "link"
        // snapshot, and then popped so the defaults stay on the stack.
        baseSize = size;

        // init "link" state
        push(10, new Integer(0x5050e0));
        push(13, new Integer(Font.STYLE_PLAIN));
        saveFrom("link", baseSize);
        truncate(baseSize);
    }

    public final void push(int key, Object value) {
        if (size >= keys.length) {
            System.err.println("Style stack max depth reach, style ignored");
            return;
        }

        if (isFontKey(key)) {
            font = null;
        }

        keys[size] = key;
        values[size++] = value;
    }

    private static boolean isFontKey(int key) {
        return key >= 10 && key < 30;
    }

    /**
     * Searches from the top so the latest push wins, and returns null for an absent key. The
     * getters unbox without a null check, so keys 10 and 12 to 16 must stay on the stack, which
     * holds as long as truncate never goes below baseSize.
     */
    private Object find(int key) {
        for (int i = size - 1; i >= 0; --i) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return null;
    }

    public final int depth() {
        return size;
    }

    /**
     * Popped slots are set to null so the stack holds no references to them, and the cached font
     * is dropped if any popped key is a font key.
     */
    public final void truncate(int newSize) {
        for (int i = newSize; i < size; ++i) {
            if (isFontKey(keys[i])) {
                font = null;	// flush font cache
            }

            values[i] = null;
        }

        size = newSize;
    }

    public final int stringWidth(String s) {
        ensureFont();
        return font.stringWidth(s);
    }

    public final int prefixWidth(String s, int length) {
        ensureFont();
        return font.substringWidth(s, 0, length);
    }

    public final int fontHeight() {
        ensureFont();
        return font.getHeight();
    }

    public final int baseline() {
        ensureFont();
        return font.getBaselinePosition();
    }

    private void ensureFont() {
        // font is cached
        if (font != null) {
            return;
        }

        // Face names other than "monospace" and "system" fall back to proportional.
        final String name = (String)find(14);

        int face = Font.FACE_PROPORTIONAL;
        if (name.equals("monospace")) {
            face = Font.FACE_MONOSPACE;
        }

        if (name.equals("system")) {
            face = Font.FACE_SYSTEM;
        }

        int style = ((Integer)find(13)).intValue();

        int size = Font.SIZE_SMALL;
        int fontSize;

        // Sizes 14 and up map to large, 11 to 13 to medium and 10 or less to small, so the default
        // 12 gives a medium font.
        if ((fontSize = ((Integer)find(12)).intValue()) >= 14) {
            size = Font.SIZE_LARGE;
        } else if (fontSize > 10) {
            size = Font.SIZE_MEDIUM;
        }

        font = Font.getFont(face, style, size);
    }

    public final Font getFont() {
        ensureFont();
        return font;
    }

    public final int getColor() {
        return ((Integer)find(10)).intValue();
    }

    public final byte getHorizontalAlign() {
        return (byte)((Integer)find(15)).intValue();
    }

    public final byte getVerticalAlign() {
        return (byte)((Integer)find(16)).intValue();
    }

    /**
     * Copies entries from index from to the top into new arrays; the same name can be saved more
     * than once.
     */
    public final void saveFrom(final String name, final int from) {
        final Object[] vals = new Object[size - from];
        final int[] keyArr = new int[size - from];

        for (int i = from; i < size; ++i) {
            vals[i - from] = values[i];
            keyArr[i - from] = keys[i];
        }

        savedValues.add(vals);
        savedKeys.add(keyArr);
        linkNames.add(name);
    }

    /**
     * Restores saved style on top of current stack.
     *
     * @param name - style name.
     */
    public final void restore(final String name) {
        // Every snapshot with a matching name is pushed in save order, so a name saved twice
        // restores both; an unknown name pushes nothing.
        for (int i = 0; i < linkNames.size; ++i) {
            if (name.equals(linkNames.elements[i])) {
                final Object[] vals = (Object[])savedValues.elements[i];
                final int[] keyArr = (int[])savedKeys.elements[i];

                for (int j = 0; j < vals.length; ++j) {
                    push(keyArr[j], vals[j]);
                }
            }
        }
    }
}
