package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class TypeDescriptor {
    String name;
    // stype code. enum.
    short typeCode;
    // flags
    public short flags;
    // array dimension
    short dimension;
    // parent type
    TypeDescriptor elementType;
    // fields
    AttributeEntry[] fields = null;
    // attributes
    public ObjectList attributes = new ObjectList();
    // access level
    short accessLevel = Short.MAX_VALUE;

    /**
     * Init descriptor.
     */
    TypeDescriptor(String typeName, short type) {
        this.name = typeName;
        this.typeCode = type;
        this.elementType = null;
        this.flags = 0;
        this.dimension = 0;
    }

    /**
     * Add a field
     */
    final void addField(AttributeEntry field) {
        // The array grows by one per call and stays null until the first field is added. A null
        // array is what marks the type as void.
        AttributeEntry[] tmp;
        if (this.fields == null) {
            tmp = new AttributeEntry[1];
        }
        else {
            tmp = new AttributeEntry[this.fields.length + 1];
            System.arraycopy(this.fields, 0, tmp, 0, this.fields.length);
        }
        tmp[tmp.length - 1] = field;
        this.fields = tmp;
    }

    /**
     * Copy the fields from a different type
     */
    final void copyFieldsFrom(String name, TypeDescriptor src) {
        if (src.isVoid()) {            
            // A void source becomes a single field. Its size is 1 for type code -25, otherwise
            // getSize().
            this.addField(new AttributeEntry(name, src.typeCode == -25 ? (short) 1 : src.getSize(),
                                                        src, 1, null));
        }
        else {
            AttributeEntry field = src.fields[0];
            this.addField(new AttributeEntry(name, field.type, src,
                                                        field.index, field.value));
            for (short i = 1; i < src.fieldCount(); i++) {
                field = src.fields[i];
                // Only the first copied field keeps the name. The rest are unnamed and their index
                // is shifted up by one.
                this.addField(new AttributeEntry("", field.type, field.defaultValue,
                                                            field.index + 1, field.value));                
            }
        }
    }

    /**
     * Return the field count
     */
    final short fieldCount() {
        // void descriptors have fields == null, but still count as one field
        return (short) (this.fields == null ? 1 : this.fields.length);
    }

    /**
     * Return the number of stored fields, 0 for a void type
     */
    final int slotCount() {
        // Unlike fieldCount(), a void type yields 0 here, so loops over fields skip it.
        return fields == null ? 0 : fields.length;
    }

    /**
     * Return true if this type is void, no fields
     */
    public final boolean isVoid() {
        return this.fields == null;
    }

    /**
     * Return true if this objects is assignable to another object
     * of the specified type
     */
    public final boolean isAssignableTo(short type) {
        // Follows the elementType chain, so a type is assignable to any code found further up that
        // chain.
        if (this.typeCode == type ||
                (this.elementType != null && this.elementType.isAssignableTo(type))) {
            return true;
        }
        return false;
    }

    /**
     * Return the size (slots) of this type
     */
    public final short getSize() {
        if (TypeRegistry.isTypeId(this.typeCode)) {
            // Type ids map to a size of -(code + 1); for example, code -5 gives 4. Any other code
            // counts as 12.
            return (short) -(this.typeCode + 1);
        }
        return 12;
    }

    /**
     * Return the field count of the array item type reached from the specified slot
     */
    final int getSlotIndex(short slot) {
        TypeDescriptor td = fields[slot].defaultValue;
        // Assumes the chain reaches an array. A void type on the way makes fields null and the
        // access throws.
        while (!td.isArray()) {
            td = td.fields[0].defaultValue;
        }
        return td.fields[1].defaultValue.fieldCount();
    }

    /**
     * Return the slot index which succeeds the given one
     * @throws IllegalArgumentException
     */
    public final short nextSlot(short slot) {
        try {
            // A non-default field spans as many slots as its element type has fields; any other
            // field spans one. Short.MAX_VALUE marks the end.
            short ss = fields[slot].isNonDefault() ?
                            (short) (slot + this.fields[slot].defaultValue.fieldCount()) :
                            (short) (slot + 1);
            return ss < fieldCount() ? ss : Short.MAX_VALUE;
        }
        catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Return the field index of the specified name
     */
    public final short indexOfField(String fieldName) {
        // On duplicate names the first match wins. A void type has no slots, so it always throws.
        for (short i = 0; i < slotCount(); i++) {
            if (fields[i].name.equals(fieldName)) {
                return i;
            }
        }
        throw new IllegalArgumentException(fieldName);
    }

    /**
     * Return true if this class is an array
     */
    public final boolean isArray() {
        // An array's first field has type 13 and is not non-default; field 1 holds the item type.
        return this.fields == null ?
                    false :
                    this.fields[0].type == 13 &&
                            !this.fields[0].isNonDefault();
    }

    /**
     * Convenience method: return true if this class
     * is a string, an array of chars or an sstring
     */
    public final boolean isString() {
        if (this.fields == null || this.fields.length <= 1) {
            // With fewer than two fields, only type code -25 (sstring) counts as a string.
            return this.typeCode == -25;
        }
        AttributeEntry first = this.fields[0];
        AttributeEntry second = this.fields[1];
        return first.type == 13 && !first.isNonDefault() &&
                second.type == 8;
    }

    /**
     * Return the attribute at the specified index
     */
    public final String getAttribute(short index) {
        // The index must be inside the list and the entry must be a String, or the cast throws.
        return (String) this.attributes.elements[index];
    }

    /**
     * Return true if attributes are defined
     */
    public final boolean hasAttributes() {
        return this.attributes.size != 0;
    }

    /**
     * Return the array element type
     * @throws DataFormatException
     */
    public final TypeDescriptor getArrayItemClass2() throws DataFormatException {
        if (!isArray()) {
            throw new DataFormatException("getArrayItemClass() on a non array object");
        }
        return fields[1].defaultValue;
    }

    /**
     * Return the actual field type
     */
    public final TypeDescriptor getFieldType(short index) {
        try {
            return fields[index].defaultValue;
        }
        catch (Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Return the value type of the field; for an array field the one of the following slot
     */
    public final TypeDescriptor getValueType(short index) {
        try {
            // For an array field the value comes from the next slot, so index + 1 must exist.
            return fields[index].defaultValue.isArray() ?
                        fields[(short) (index + 1)].value :
                        fields[index].value;
        }
        catch (Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }

    private TypeDescriptor() {
    }

    /**
     * Encode the string if it contains one or more chars which require URI escaping.
     * The returned string is always encoded as utf-8
     */
    public static String encodeUrl(final String s) {
        // The buffer is created only at the first char that needs escaping, so input with nothing
        // to escape is returned as the same object.
        StringBuffer buf = null;

        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);

            boolean skipChar = ch >= 'a' && ch <= 'z' ||
                               ch >= 'A' && ch <= 'Z' ||
                               ch >= '0' && ch <= '9' ||
                               ch == '_' || ch == '-' || ch == '.';
            if (!skipChar) {
                if (buf == null) {
                    // Starts at twice the input length because escapes make the output longer.
                    buf = new StringBuffer(s.length() << 1);
                    buf.append(s.substring(0, i));
                }

                try {
                    // Each UTF-8 byte becomes %xx in lowercase hex. For example, a space gives %20
                    // and é gives %c3%a9; a space never becomes "+".
                    final int n = charLength(s, i);
                    final byte[] bytes = s.substring(i, i + n).getBytes("UTF-8");
                    i += n - 1;
                    for (int ii = 0; ii < bytes.length; ii++) {
                        buf.append("%");
                        int value = bytes[ii] & 255;
                        // always two hex digits
                        if (value < 16) {
                            buf.append('0');
                        }
                        buf.append(Integer.toHexString(value));
                    }
                }
                catch (UnsupportedEncodingException ee) {
                    // This should never happen, we're forcing utf-8
                }
            }
            else if (buf != null) {
                buf.append(s.charAt(i));
            }
        }

        return buf == null ? s : buf.toString();
    }

    /**
     * The number of chars the character at i takes: 2 for a surrogate pair, else 1.
     */
    static int charLength(String s, int i) {
        final char ch = s.charAt(i);
        return ch >= 0xD800 && ch <= 0xDBFF && i + 1 < s.length() &&
               s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF ? 2 : 1;
    }

    /**
     * Decode an utf-8 encoded string
     */
    public static String decodeUrl(String s) {
        // Collects raw bytes and decodes them once at the end, so %c3%a9 becomes a single é. A "+"
        // becomes a space.
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
            char ch;
            for (int i = 0; i < s.length(); i++) {
                if ((ch = s.charAt(i)) == '+') {
                    out.write(' ');
                }
                else if (ch != '%' || i + 2 >= s.length()) {
                    final int n = charLength(s, i);
                    out.write(s.substring(i, i + n).getBytes("UTF-8"));
                    i += n - 1;
                }
                else {
                    // Two characters follow the "%" here; one nearer the end is written as is.
                    final String hex = s.substring(i + 1, i + 3);
                    try {
                        // a single escaped byte
                        out.write(Integer.parseInt(hex, 16));
                    }
                    catch (NumberFormatException ee) {
                        // not a hex value: keep the raw chars
                        out.write(hex.getBytes("UTF-8"));
                    }
                    finally {
                        // we already consumed the hex chars
                        i += 2;
                    }
                }
            }

            return new String(out.toByteArray(), "UTF-8");
        }
        catch (IOException exc) {
            // Encoding failures are rethrown unchecked.
            throw new RuntimeException(exc.getMessage());
        }

    }

}
