/*
 * Holds a name with a type registry index, a resolved type, an int index and an optional overflow
 * type. The constructor's index argument fills typeIndex and its type argument fills index. The
 * mismatch check compares by identity.
 */
package unnamed;

final class TypedEntry {

    final String name;
    short typeIndex;
    int index;
    TypeDescriptor overflow, resolvedType;

    public TypedEntry(String name, short index, TypeDescriptor resolvedType,
            int type, TypeDescriptor overflow) {
        this.name = name;
        this.typeIndex = index;
        this.resolvedType = resolvedType;
        this.index = type;
        this.overflow = overflow;
    }

    final boolean hasOverflow() {
        return overflow != null;
    }

    final boolean hasTypeMismatch() {
        return resolvedType != TypeRegistry.typeAt(typeIndex);
    }
}
