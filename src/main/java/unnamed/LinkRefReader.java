package unnamed;

/**
 * Creates a link reference cursor by matching an object in a tree.
 * 
 *
 */
public final class LinkRefReader extends DelegatingNode {

    /** The node attribute name to search for. */
    private final String attrName;

    /** The type id of the referenced values. */
    private int valueIndex;

    /** The matching attribute index in the node. */
    private short attrIndex;

    /** The current attribute value in the node. */
    private ValueCursor currentValues;

    /** The index of the current item in the current value. */
    private int itemIndex;

    /** How references are read from the attribute (0 to 3). */
    private int mode;

    public LinkRefReader(AbstractCursor base, String attribute) {
        super(base);
        currentValues = new ValueCursor();
        valueIndex = 0;
        itemIndex = -1;
        
        attrName = attribute;
        
        // Resolves the mode at construction from the inner cursor's type.
        onRelease();
    }

    protected final void onRelease() {
        try {
            // With no inner cursor, mode stays 0 and valueIndex stays 0.
            if (unwrap() == null)
                return;

            // get the cursor attribute index
            final TypeDescriptor node = super.inner.getBounds();
            attrIndex = node.indexOfMember(attrName);

            final TypeDescriptor subtype;
            // Picks one of four modes: an array of type 11 gives 2, an array of LinkRefRev gives
            // 3, a single type 11 gives 0, and a single LinkRefRev gives 1. Any other type throws.
            if ((subtype = node.getMemberType(attrIndex)).isArray()) {
                if (subtype.getArrayItemType() == TypeDescriptor
                        .getType(11)) {
                    valueIndex = node.getMemberSubtype(attrIndex).getTypeId();
                    
                    // fetch path from child ref array
                    mode = 2;
                } else {
                    if (!subtype.getArrayItemType().getName().equals(
                            "LinkRefRev"))
                        throw new ServiceException(
                                "Attribute is not a reference");

                    // For LinkRefRev, the value type is taken from its first member rather than
                    // from the node's member subtype.
                    valueIndex = subtype
                            .getArrayItemType().getMemberSubtype((short)0)
                            .getTypeId();
                    
                    // fetch object from referenced node array
                    mode = 3;
                }
            } else {
                if (subtype == TypeDescriptor
                        .getType(11)) {
                    valueIndex = node.getMemberSubtype(attrIndex).getTypeId();
                    
                    // fetch path from valid child ref
                    mode = 0;
                } else {
                    if (!subtype.getName().equals("LinkRefRev"))
                        throw new ServiceException(
                                "Attribute is not a reference");
                    
                    // fetch object from valid referenced node
                    valueIndex = subtype.getMemberSubtype((short)0).getTypeId();
                    mode = 1;
                }
            }

        } catch (ServiceException aerr) {
            // pass the checked exception on unchanged
            throw sneakyThrow(aerr);
        }
    }

    public final boolean accepts(AbstractPainter target) {
        AbstractPainter node = super.inner.getCurrent();
        ValueCursor entry = null;
        switch (mode) {
        case 0: {
            // fetch path from valid child ref
            while (super.inner.accepts(node)) {
                entry = node.childAt(attrIndex);
                if (entry != null) {
                    target.addCursor(entry);
                    return true;
                } else
                    continue;
            }
            break;
        }
        case 1: {
            // fetch object from valid referenced node
            if (super.inner.accepts(node)) {
                target.addCursor(node.slice(attrIndex).childAt((short)0));
                return true;
            }

            break;
        }
        case 2: {
            // fetch path from child ref array
            if (currentValues.isNull() || itemIndex >= currentValues.getSize())
                do {
                    if (super.inner.accepts(node)) {
                        currentValues = node.slice(attrIndex);
                        itemIndex = 0;
                    } else
                        break;
                } while (currentValues.getSize() <= 0);

            // Returns one array item per call, keeping itemIndex between calls.
            if (!currentValues.isNull()
                    && itemIndex < currentValues.getSize()) {
                target.addCursor(currentValues.advance(itemIndex).firstChild());
                ++itemIndex;
                return true;
            }

            break;
        }
        case 3: {
            // fetch object from referenced node array
            if (currentValues.isNull() || itemIndex >= currentValues.getSize())
                do {
                    if (super.inner.accepts(node)) {
                        currentValues = node.slice(attrIndex);
                        itemIndex = 0;
                    } else
                        break;
                } while (currentValues.getSize() <= 0);

            // Same as mode 2, but takes the first child of each item.
            if (!currentValues.isNull()
                    && itemIndex < currentValues.getSize()) {
                target.addCursor(currentValues.advance(itemIndex).childAt((short)0));
                ++itemIndex;
                return true;
            }

            break;
        }
        }
        return false;
    }

    public final TypeDescriptor getBounds() {
        // valueIndex is narrowed to short for the member lookup.
        return super.inner.getNode().getMember((short)valueIndex);
    }

    /** Throws the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        throw (T) thrown;
    }

}
