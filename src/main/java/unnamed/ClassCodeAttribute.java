package unnamed;

/**
 * <code>ClassCodeAttribute</code> produces labels. It retrieves a string attribute and uses its
 * value as the label text.
 *
 */
public final class ClassCodeAttribute extends LabelFormatter {

    /**
     * The index of the class code attribute.
     */
    private short index;

    /**
     * Sets the class code attribute index.
     */
    public ClassCodeAttribute(final short index) {
        this.index = index;
    }

    /**
     * Returns the value of the retrieved attribute.
     */
    public final String formatValue(final DataObject cursor) {
        // index is fixed at construction; the cursor's string at that index is returned unchanged
        // as the label text.
        return cursor.getString(index);
    }
}
