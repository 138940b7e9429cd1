/*
 * Reads the record's string at the inherited fieldIndex and upper-cases it with the JVM's default
 * locale.
 */
package unnamed;

/**
 * Upper-cases the whole label text.
 */
public final class UpperCaseFilter extends TextRenderer
{

    public UpperCaseFilter()
    {
    }

    public final String resolveText(DataObject dataObject)
    {
        // A null string at that field makes this call throw, because toUpperCase runs on the
        // result directly.
        return dataObject.getString(super.fieldIndex).toUpperCase();
    }
}
