package unnamed;

/**
 * An entry to a list of event sink targets. Entries are chained to single-linked lists.
 */
final class NamedEntry {

    /**
     * Creates an empty entry.
     */
    NamedEntry() {
        // Nothing to do.
    }

    /**
     * The event prefix.
     */
    String prefix;

    /**
     * The event suffix.
     */
    String suffix;

    /**
     * The event name.
     */
    String name;

    /**
     * The data stored with this entry.
     */
    Object value;

    /**
     * A state flag of this entry.
     */
    boolean flagA;

    /**
     * A second state flag of this entry, initially unset.
     */
    boolean flagB = false;

    /**
     * Whether this entry is enabled.
     */
    boolean enabled = true;

    /**
     * The priority of this entry.
     */
    byte priority = -1;

    /**
     * The event sink of this entry.
     */
    EventSink listener;

    /**
     * The next entry in the list or null
     */
    NamedEntry next;

    /**
     * Return the full name by concatenation
     * @return The prefix followed by the name.
     */
    public final String fullName() {
        // Concatenate the prefix and name parts.
        return new StringBuffer().append(prefix).append(name).toString();
    }

}
