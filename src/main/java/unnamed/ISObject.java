/*
 * Serves as the base of script values. Conversions throw by default, and subclasses override the
 * ones they support. Every read goes through lookup(name, argument, default), which returns the
 * default for unknown names. getField passes a private sentinel as the default so it can tell a
 * missing entry from a real value, and throws when the entry is missing. The typed getters instead
 * turn a missing entry or a failed conversion into the caller's fallback.
 */
package unnamed;

public abstract class ISObject
{
    /**
     * A shared NullObject, passed as the lookup argument by the typed getters.
     */
    private static ISObject nullObject;
    /**
     * A sentinel default compared by identity, so no real entry can be mistaken for it.
     */
    private static ISObject missingObject;
    
    public int toInt() {
        throw sneakyThrow(new Exception("Object has no integer representation."));
    }
    
    public double toDouble() {
        throw sneakyThrow(new Exception("Object has no double representation."));
    }
    
    public String toStringValue() {
        throw sneakyThrow(new Exception("Object has no string representation."));
    }
    
    public boolean toBool() {
        throw sneakyThrow(new Exception("Object has no boolean representation."));
    }
    
    public ISObject lookup(final String s, final ISObject obj, final ISObject obj2) throws CodedException {
        // The base has no entries, so every name yields the caller's default.
        return obj2;
    }
    
    public final ISObject getFieldAt(final int n) {
        // An index is looked up under its decimal name, e.g. 3 under "3".
        return this.getField(Integer.toString(n), null);
    }
    
    public final ISObject getField(final String s, final ISObject isObject) {
        try {
            // isObject is passed through as the lookup argument, not as a default.
            final ISObject lookup = this.lookup(s, isObject, getMissingObject());
            if (lookup == getMissingObject()) {
                // A missing entry becomes an exception naming the entry and this object's debug
                // text.
                throw new Exception("Entry not found: " + s + " (in ISObject type " + this.toDebugString() + ")");
            }
            return lookup;
        }
        catch (Throwable t) {
            // Rethrows unchanged, including a checked CodedException, without declaring it.
            throw sneakyThrow(t);
        }
    }
    
    public void setEntry(final String s, final ISObject isObject) {
        throw sneakyThrow(new Exception("Entry not found: " + s));
    }
    
    public static ISObject getNullObject() {
        if (ISObject.nullObject == null) {
            ISObject.nullObject = new NullObject();
        }
        return ISObject.nullObject;
    }
    
    public final int getInt(final String s, final int n) {
        try {
            final ISObject lookup = this.lookup(s, getNullObject(), getMissingObject());
            // e.g. getInt("w", 5) returns 5 when "w" is missing or when toInt throws because the
            // value has no integer form.
            return (lookup == getMissingObject()) ? n : lookup.toInt();
        }
        catch (Exception ex) {
            return n;
        }
    }
    
    public final boolean getBool(final String s, final boolean b) {
        try {
            final ISObject lookup = this.lookup(s, getNullObject(), getMissingObject());
            return (lookup == getMissingObject()) ? b : lookup.toBool();
        }
        catch (Exception ex) {
            return b;
        }
    }
    
    public final double getDouble(final String s, final double n) {
        try {
            final ISObject lookup = this.lookup(s, getNullObject(), getMissingObject());
            return (lookup == getMissingObject()) ? n : lookup.toDouble();
        }
        catch (Exception ex) {
            return n;
        }
    }
    
    public final String getString(final String s, final String s2) {
        try {
            final ISObject lookup = this.lookup(s, getNullObject(), getMissingObject());
            return (lookup == getMissingObject()) ? s2 : lookup.toStringValue();
        }
        catch (Exception ex) {
            return s2;
        }
    }
    
    public final String getStringAt(final int n) {
        // Returns null for a missing index or a value without a string form.
        return this.getString(Integer.toString(n), null);
    }
    
    public Object getValue() {
        return null;
    }
    
    private static ISObject getMissingObject() {
        if (ISObject.missingObject == null) {
            ISObject.missingObject = new NoObject();
        }
        return ISObject.missingObject;
    }
    
    public String toText() {
        // By default, the display text is the string value.
        return this.toStringValue();
    }
    
    protected abstract String toDebugString();
    
    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared.
        throw (T) thrown;
    }
    
    static {
        ISObject.nullObject = null;
        ISObject.missingObject = null;
    }
}
