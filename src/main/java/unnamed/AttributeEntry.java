package unnamed;

/**
 * Holds an attribute's name, type id, index, value and default descriptor.
 */
final class AttributeEntry {
    final String name;
    final short type;
    final int index;
    final TypeDescriptor value;
    final TypeDescriptor defaultValue;

    public AttributeEntry(String s, short type, TypeDescriptor defaultValue, int index, TypeDescriptor value) {
        this.name = s;
        this.type = type;
        this.defaultValue = defaultValue;
        this.index = index;
        this.value = value;
    }

    /**
     * Attribute has a value.
     */
    final boolean hasValue() {
        return value != null;
    }

    /**
     * Default differs from the registered type for this type id.
     */
    final boolean isNonDefault() {
        // Compares by reference with the descriptor registered for this type id.
        return TypeRegistry.typeAt(type) != defaultValue;
    }
}
