/*
 * Holds a name, label, kind and detail; a null detail becomes empty, and toString joins all four
 * with colons, or gives "" when name is null.
 */
package unnamed;

public final class LabeledValue {
    public final String name, label, kind;

    public final String detail;

    public LabeledValue(String name, String label, String kind, String detail) {
        this.name = name;
        this.label = label;
        this.kind = kind;
        this.detail = detail != null? detail: "";
    }

    public final String toString() {
        return name != null ? new StringBuffer().append(name).append(":").append(label).append(":").append(kind).append(":").append(detail).toString() : "";
    }
}
