/*
 * Passes through records from the wrapped cursor, reading one attribute as a small category number
 * and skipping any record whose category bit is set in excludedMask.
 */
package unnamed;

public final class CategoryFilter extends WrapperNode {
    public int excludedMask = 0;

    private final short attributeId;

    public CategoryFilter(short attributeId) {
        super(null);

        this.attributeId = attributeId;
    }

    public final boolean moveTo(Projection projection) throws DataFormatException {
        final BaseCursor cursor = inner;
        final short type = cursor.getKey().getFieldType(attributeId).getSize();

        while (cursor.moveTo(projection)) {
            final short category;

    // The attribute's field size, looked up once before the loop, picks the read: sizes 0 and 1
    // read a byte, sizes 2, 3 and 12 a short, size 4 an int, each narrowed to short; any other
    // size throws on the first record.
    switch (type) {
    case 0:
    case 1:
        category = (short)projection.getByte(attributeId);
        break;
    case 2:
    case 3:
    case 12:
        category = projection.getShort(attributeId);
        break;
    case 4:
        category = (short)projection.getInt(attributeId);
        break;
    default:
        throw new DataFormatException("Unsupported attribute " +
                "type in CategoryFilter");
    }

            // skip categories from bitmask
            if ((1 << category & excludedMask) == 0) {
                // For example, category 3 with excludedMask 8 gives 8 & 8 != 0, so the record is
                // skipped and the loop moves on; false is returned once the inner cursor runs out.
                return true;
            }
        }

        return false;
    }
}
