package unnamed;

/**
 * A node of the map configuration tree: its element name, attributes and child elements.
 * BinaryConfig reads it from the packed .ibc form.
 */
public interface XmlNode {
    String getName3();

    XmlNode[] getChildren(String nameFilter);

    XmlNode[] getAllChildren();

    /** The attribute's value; an absent one throws ConfigException, unchecked. */
    String getString(String key);

    String getStringOr(String name, String fallback);

    double getDouble(String name, double fallback);

    int getInt(String name, int fallback);

    boolean getBoolean(String name, boolean fallback);

    boolean hasProperty(String name);

    /** A reference resolved against the configuration's own URL. */
    String resolve(String reference);

    String getResolved(String name);
}
