/*
 * Keeps names and values in parallel arrays, where size counts the used entries. lookup and
 * setEntry find a name by linear scan, and add appends, growing both arrays together.
 */
package unnamed;

/**
 * A string-indexed map of script values. Insertion order is preserved;
 * looking up a missing name returns the given default, except for "get",
 * which selects an entry by position.
 */
public final class PropSet extends ISObject {

    public String[] names = new String[4];
    public ISObject[] values = new ISObject[4];
    public int size = 0;

    public final ISObject lookup(final String name, final ISObject a1, final ISObject a2) {
        int idx = indexOf(name);
        // When "get" is not a stored name, a1's integer is used directly as the array index.
        if (idx < 0) {
            if (name.equals("get")) {
                idx = a1.toInt();
            }
            else {
                return a2;
            }
        }
        return values[idx];
    }

    /** Assigns to an element selected by integer key. */
    public final void setByIndex(int index, final ISObject value) {
        // Example: index 3 is stored under the name "3", which must pass Tokenizer.isValidName.
        setEntry(Integer.toString(index), value);
    }

    public final void setEntry(String name, final ISObject value) {
        if (!Tokenizer.isValidName(name)) {
            throw new IllegalArgumentException("illegal characters in " + name);
        }

        int idx = indexOf(name);
        if (idx < 0) {
            add(name, value);
        }
        else {
            values[idx] = value;
        }
    }

    /**
     * add does not check for duplicates: adding a name that already exists appends a second entry,
     * which indexOf never finds because the first match wins.
     */
    public final void add(String name, ISObject value) {
        if (!Tokenizer.isValidName(name)) {
            throw new IllegalArgumentException("illegal characters in " + name);
        }

        if (values.length == size) {
            // Example: a capacity of 4 grows to 9, then 16, then 27.
            ISObject[] newValues = new ISObject[values.length * 3 / 2 + 3];
            if (size > 0) {
                System.arraycopy(values, 0, newValues, 0, values.length);
            }
            values = newValues;

            String[] newNames = new String[newValues.length];
            if (size > 0) {
                System.arraycopy(names, 0, newNames, 0, names.length);
            }
            names = newNames;
        }

        int index = size++;
        names[index] = name;
        values[index] = value;
    }

    private int indexOf(final String name) {
        for (int i = 0; i < size; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    /**
     * Names are written unquoted and values through their own toText, in insertion order; an empty
     * set gives "{}".
     */
    public final String toText() {
        StringBuffer buf = new StringBuffer();
        buf.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) buf.append(',');
            buf.append(names[i]);
            buf.append(':');
            buf.append(values[i].toText());
        }
        buf.append('}');
        return buf.toString();
    }

    protected final String toDebugString() {
        return "ISPropSet";
    }

}
