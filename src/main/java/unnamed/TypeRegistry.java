package unnamed;

/**
 * Static table of the 25 built-in types. Each Span holds the descriptor, its byte size (start) and
 * its layout code (end). All lookups require init() first, since slots stay null until then.
 */
final class TypeRegistry {
    private static Span[] types = new Span[25];
    private static short stringTypeId = 0;
    private static short classIndexTypeId = 0;
    private static short subclusterTypeId = 0;
    private static boolean initialized = false;

    private TypeRegistry() {
    }

    /**
     * Synchronized and guarded, so concurrent or repeated calls register only once.
     */
    static synchronized void init() {
        if (initialized) {
            return;
        }
        registerTypes();
        initialized = true;
    }

    private static synchronized void registerTypes() {
        // Built-in type registrations; the type at index i has id -(i + 1)
        types[0] = new Span(new TypeDescriptor("int", (short) -1), 4, 0);
        types[1] = new Span(new TypeDescriptor("unsignedInt", (short) -2), 4, 1);
        types[2] = new Span(new TypeDescriptor("short", (short) -3), 2, 2);
        types[3] = new Span(new TypeDescriptor("unsignedShort", (short) -4), 2, 3);
        types[4] = new Span(new TypeDescriptor("byte", (short) -5), 1, 4);
        types[5] = new Span(new TypeDescriptor("unsignedByte", (short) -6), 1, 5);
        types[6] = new Span(new TypeDescriptor("boolean", (short) -7), 1, 6);
        // char8 shares layout code 5 with unsignedByte.
        types[7] = new Span(new TypeDescriptor("char8", (short) -8), 1, 5);
        types[8] = new Span(new TypeDescriptor("char16", (short) -9), 2, 8);
        types[9] = new Span(new TypeDescriptor("float", (short) -10), 4, 9);
        types[10] = new Span(new TypeDescriptor("double", (short) -11), 8, 10);
        // Reference and composite types are all 4 bytes with layout code 1, the same as
        // unsignedInt.
        types[11] = new Span(new TypeDescriptor("shortRef", (short) -12), 4, 1);
        types[12] = new Span(new TypeDescriptor("complex", (short) -13), 1, 12);
        types[13] = new Span(new TypeDescriptor("array", (short) -14), 4, 1);
        types[14] = new Span(new TypeDescriptor("string", (short) -15), 4, 1);
        types[15] = new Span(new TypeDescriptor("typedShortRef", (short) -16), 4, 1);
        types[16] = new Span(new TypeDescriptor("longRef", (short) -17), 4, 1);
        types[17] = new Span(new TypeDescriptor("ClassIndex", (short) -18), 4, 1);
        types[18] = new Span(new TypeDescriptor("SubclusterInfo", (short) -19), 4, 1);
        types[19] = new Span(new TypeDescriptor("Any", (short) -20), 4, 1);
        types[20] = new Span(new TypeDescriptor("AttributeInfo", (short) -21), 4, 1);
        types[21] = new Span(new TypeDescriptor("AttributeArray", (short) -22), 4, 1);
        types[22] = new Span(new TypeDescriptor("StringArray", (short) -23), 4, 1);
        types[23] = new Span(new TypeDescriptor("ClassInfo", (short) -24), 4, 1);
        types[24] = new Span(new TypeDescriptor("sstring", (short) -25), 4, 1);

        // These must match the ids given above: -15 string, -18 ClassIndex, -19 SubclusterInfo.
        stringTypeId = -15;
        classIndexTypeId = -18;
        subclusterTypeId = -19;

        // Populate complex type 14: string = {index: array, values: char16}
        TypeDescriptor stringType = types[14].buffer;
        // Fields name their type by table index (13 = array), not by the negative id.
        stringType.addField(new AttributeEntry("index", (short) 13, typeAt(13), 1, null));
        stringType.addField(new AttributeEntry("values", (short) 8, typeAt(8), 1, null));

        // Populate complex type 15: typedShortRef = {classId: short, ref: shortRef}
        TypeDescriptor typedRefType = types[15].buffer;
        typedRefType.addField(new AttributeEntry("classId", (short) 2, typeAt(2), 1, null));
        typedRefType.addField(new AttributeEntry("ref", (short) 11, typeAt(11), 1, null));

        // Populate complex type 16: longRef = {cluster: unsignedInt, classId: short, ref: shortRef}
        TypeDescriptor longRefType = types[16].buffer;
        longRefType.addField(new AttributeEntry("cluster", (short) 1, typeAt(1), 1, null));
        longRefType.addField(new AttributeEntry("classId", (short) 2, typeAt(2), 1, null));
        longRefType.addField(new AttributeEntry("ref", (short) 11, typeAt(11), 1, null));

        // Populate complex type 17: ClassIndex = {classId: short, size: unsignedInt}
        TypeDescriptor classIndexType = types[17].buffer;
        classIndexType.addField(new AttributeEntry("classId", (short) 2, typeAt(2), 1, null));
        classIndexType.addField(new AttributeEntry("size", (short) 1, typeAt(1), 1, null));

        // Populate complex type 18: SubclusterInfo = {library: unsignedInt, position: unsignedInt}
        TypeDescriptor subclusterType = types[18].buffer;
        subclusterType.addField(new AttributeEntry("library", (short) 1, typeAt(1), 1, null));
        subclusterType.addField(new AttributeEntry("position", (short) 1, typeAt(1), 1, null));

        // Populate complex type 19: Any = {Any: unsignedInt}
        TypeDescriptor anyType = types[19].buffer;
        anyType.addField(new AttributeEntry("Any", (short) 1, typeAt(1), 1, null));

        // Populate complex type 20: AttributeInfo = {name: string, classInfo: short, layout: unsignedByte}
        TypeDescriptor attrInfoType = types[20].buffer;
        // Nested fields reuse descriptors filled in above, so population order matters. string
        // must precede AttributeInfo, AttributeInfo must precede AttributeArray, and both arrays
        // must precede ClassInfo.
        attrInfoType.copyFieldsFrom("name", stringType);
        attrInfoType.addField(new AttributeEntry("classInfo", (short) 2, typeAt(2), 1, null));
        attrInfoType.addField(new AttributeEntry("layout", (short) 5, typeAt(5), 1, null));

        // Populate complex type 21: AttributeArray = {index: array, values: AttributeInfo}
        TypeDescriptor attrArrayType = types[21].buffer;
        attrArrayType.addField(new AttributeEntry("index", (short) 13, typeAt(13), 1, null));
        attrArrayType.copyFieldsFrom("values", attrInfoType);

        // Populate complex type 22: StringArray = {index: array, values: string}
        TypeDescriptor strArrayType = types[22].buffer;
        strArrayType.addField(new AttributeEntry("index", (short) 13, typeAt(13), 1, null));
        strArrayType.copyFieldsFrom("values", stringType);

        // Populate complex type 23: ClassInfo = {name: string, parent: short, attributes: AttributeArray, enumStrings: StringArray}
        TypeDescriptor classInfoType = types[23].buffer;
        classInfoType.copyFieldsFrom("name", stringType);
        classInfoType.addField(new AttributeEntry("parent", (short) 2, typeAt(2), 1, null));
        classInfoType.copyFieldsFrom("attributes", attrArrayType);
        classInfoType.copyFieldsFrom("enumStrings", strArrayType);
    }

    static TypeDescriptor typeAt(int index) {
        // Get the raw type descriptor at the given index
        return types[index].buffer;
    }

    static TypeDescriptor classIndexType() {
        // Before init() the stored ids are 0, so this and subclusterInfoType() return null.
        return typeById(classIndexTypeId);
    }

    static TypeDescriptor subclusterInfoType() {
        return typeById(subclusterTypeId);
    }

    static TypeDescriptor findType(String name) {
        // Throws NullPointerException if init() has not run.
        for (int i = 0; i < types.length; i++) {
            if (types[i].buffer.name.equals(name)) {
                return types[i].buffer;
            }
        }
        return null;
    }

    static TypeDescriptor typeById(int id) {
        // Get type descriptor by its id; ids are negative, -1 is index 0
        if (id >= 0) {
            return null;
        }
        return types[-id - 1].buffer;
    }

    static int sizeOf(int typeId) {
        // Byte size of the type at the given table index
        return types[typeId].start;
    }

    static int layoutOf(int typeId) {
        // Layout code of the type at the given table index
        return types[typeId].end;
    }

    static boolean isTypeId(short value) {
        // True for -1 through -14 (int through array). It is false for -15 string and every id
        // after it.
        if (value < 0 && value > stringTypeId) {
            return true;
        }
        return false;
    }
}
