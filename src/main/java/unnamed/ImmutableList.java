package unnamed;

/**
 * Immutable list implementation. Appending, comparing and hashing take O(n); access by index is O(1).
 */
public final class ImmutableList {

    /**
     * Shared by every empty() call. Sharing is possible because no method changes items after
     * construction.
     */
    private static final ImmutableList EMPTY
            = new ImmutableList(new Object[0]);
    private final Object[] items;

    private ImmutableList(Object[] items) {
        this.items = items;
    }

    /**
     * Returns the singleton empty list.
     *
     * @return empty list
     */
    public static ImmutableList empty() {
        return EMPTY;
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return the number of elements
     */
    public final int size() {
        return items.length;
    }

    /**
     * Returns the {@code idx}-th element in this list.
     *
     * @param idx the zero-based index of the element to return
     * @return the element at that index
     * @throws IndexOutOfBoundsException if the index is invalid
     */
    public final Object get(int idx) {
        // An invalid index raises ArrayIndexOutOfBoundsException, which is a subclass of
        // IndexOutOfBoundsException.
        return items[idx];
    }

    /**
     * Creates a new list containing the elements of this list followed by {@code elm}.
     *
     * @param elm the element to append
     * @return new list
     * @throws NullPointerException if the element is null
     */
    public final ImmutableList append2(Object elm) {
        if (elm == null) {
            throw new NullPointerException(
                    "May not add null as an element.");
        }
        // Each append copies the whole array, so building n elements this way costs O(n²) in
        // total.
        Object[] newElms = new Object[items.length + 1];
        System.arraycopy(items, 0, newElms, 0, items.length);
        newElms[items.length] = elm;
        return new ImmutableList(newElms);
    }

    /**
     * Returns {@code true} iff {@code obj} is an immutable list with the same elements (in the same
     * order) according to their {@code equals()} methods.
     *
     * @param obj the object to compare
     * @return true if equal
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof ImmutableList)) {
            return false;
        }
        ImmutableList other = (ImmutableList) obj;
        if (items.length != other.items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            // append2 rejects null, so no element here can be null.
            if (!items[i].equals(other.items[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a hash code value for the object
     *
     * @see Object#hashCode()
     */
    public final int hashCode() {
        int hash = 0x1F;
        for (int i = 0; i < items.length; i++) {
            // XOR ignores order and cancels equal pairs: [a, b] and [b, a] hash alike, and [a, a]
            // hashes to 0x1F like the empty list. Equal lists still always get the same hash.
            hash ^= items[i].hashCode();
        }
        return hash;
    }

    /**
     * Returns a string representation of the list.
     *
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        if (items.length == 0) {
            return "[]";
        }
        StringBuffer buf = new StringBuffer("[");
        buf.append(items[0].toString());
        for (int i = 1; i < items.length; i++) {
            buf.append(", ");
            buf.append(items[i].toString());
        }
        buf.append("]");
        return buf.toString();
    }
}
