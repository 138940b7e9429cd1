/*
 * Wraps another cursor and, for each of its entries, yields the object or objects that a named
 * reference attribute points to. resolveTarget sorts the attribute into one of four modes, once at
 * construction and again after unwrapAndClose. moveTo then advances the inner cursor and copies
 * each referenced object into the caller's Projection. In the two array modes, pendingValue and
 * position carry state between moveTo calls, so each array element is returned on its own call
 * before the inner cursor moves on.
 */
package unnamed;

public final class AttributeRefCursor extends WrapperNode {

    // Name of the reference attribute in the inner cursor's type
    private final String attributeName;
    
    // How the reference is followed: 0 single reference, 1 single LinkRefRev,
    // 2 reference array, 3 LinkRefRev array
    private int mode;
    
    // Type id of the referenced objects
    private int refIndex;
    
    // Index of the attribute within the inner cursor's type
    private short attributeId;
    
    // Array currently being iterated in modes 2 and 3
    private DataObject pendingValue;
    
    // Position within pendingValue
    private int position;


    public AttributeRefCursor(BaseCursor cursor, String attributeName) throws DataFormatException
    {
        super(cursor);
        // An empty DataObject rather than null lets the first array-mode moveTo call isDetached
        // and getSize without a null check.
        pendingValue = new DataObject();
        refIndex = 0;
        position = -1;
        this.attributeName = attributeName;
        // Runs last because it reads attributeName, which must already be set.
        resolveTarget();
    }

    /**
     * Picks mode and refIndex from the attribute's declared type. Does nothing when there is no
     * innermost cursor. Throws DataFormatException unless the type is typeAt(11), a LinkRefRev, or an
     * array of either.
     */
    private void resolveTarget() throws DataFormatException
    {
        if (this.getInnermost() == null) {
            return;
        }
        final TypeDescriptor owner = this.inner.getKey();
        // The same attributeId serves as the field index here and as the offset passed to offsetBy
        // in moveTo.
        this.attributeId = owner.indexOfField(this.attributeName);
        TypeDescriptor fldType;
        if ((fldType = owner.getFieldType(this.attributeId)).isArray()) {
            // For arrays of registry type 11, the target type comes from the owner's value type
            // for this field. Any other element type must be named LinkRefRev, and its value slot
            // 0 gives the target type.
            if (fldType.getArrayItemClass2() == TypeRegistry.typeAt(11)) {
                this.refIndex = owner.getValueType(this.attributeId).typeCode;
                this.mode = 2;
            }
            else {
                if (!fldType.getArrayItemClass2().name.equals("LinkRefRev")) {
                    throw new DataFormatException("Attribute is not a reference");
                }
                this.refIndex = fldType.getArrayItemClass2().getValueType((short)0).typeCode;
                this.mode = 3;
            }
        }
        else if (fldType == TypeRegistry.typeAt(11)) {
            this.refIndex = owner.getValueType(this.attributeId).typeCode;
            this.mode = 0;
        }
        else {
            if (!fldType.name.equals("LinkRefRev")) {
                throw new DataFormatException("Attribute is not a reference");
            }
            this.refIndex = fldType.getValueType((short)0).typeCode;
            this.mode = 1;
        }
    }

    public final boolean moveTo(Projection target) throws DataFormatException
    {
        // One Projection is reused for the whole walk; each inner.moveTo call refills it with the
        // next inner entry.
        Projection current = this.inner.getEntry();
        switch (this.mode) {
            case 0:
                // Skips inner entries whose attribute child is null, so only present references
                // are returned; it ends with false once the inner cursor runs out.
                while (this.inner.moveTo(current)) {
                    final DataObject entry;
                    if ((entry = current.getChild(this.attributeId)) != null) {
                        target.copyFrom(entry);
                        return true;
                    }
                }
                break;
            case 1:
                // Gives exactly one result per inner entry: child 0 of the LinkRefRev found at the
                // attribute's offset.
                if (this.inner.moveTo(current)) {
                    target.copyFrom(current.offsetBy((int)this.attributeId).getChild((short)0));
                    return true;
                }
                break;
            case 2:
                // Loads the next array only when there is none yet or the current one is used up,
                // skipping empty arrays. With array sizes 2, 0, 1 over three entries, the calls
                // return a0, a1, c0 and then false.
                if (this.pendingValue.isDetached() || this.position >= this.pendingValue.getSize()) {
                    do {
                        if (!this.inner.moveTo(current)) {
                            // When the inner cursor ends, pendingValue is left as the last, fully
                            // used array, so the check below fails and false is returned.
                            break;
                        }
                        this.pendingValue = current.offsetBy((int)this.attributeId);
                        this.position = 0;
                    } while (this.pendingValue.getSize() <= 0);
                }
                if (!this.pendingValue.isDetached() && this.position < this.pendingValue.getSize()) {
                    // Each element of a plain reference array gives its first child as the result.
                    target.copyFrom(this.pendingValue.get(this.position).getFirstChild());
                    ++this.position;
                    return true;
                }
                break;
            case 3:
                // Same refill and skip logic as mode 2, but each element is a LinkRefRev and its
                // child 0 is returned.
                if (this.pendingValue.isDetached() || this.position >= this.pendingValue.getSize()) {
                    do {
                        if (!this.inner.moveTo(current)) {
                            break;
                        }
                        this.pendingValue = current.offsetBy((int)this.attributeId);
                        this.position = 0;
                    } while (this.pendingValue.getSize() <= 0);
                }
                if (!this.pendingValue.isDetached() && this.position < this.pendingValue.getSize()) {
                    target.copyFrom(this.pendingValue.get(this.position).getChild((short)0));
                    ++this.position;
                    return true;
                }
                break;
        }
        return false;
    }

    public final TypeDescriptor getKey()
    {
        // Reports the type of the referenced objects, not the inner cursor's type; refIndex is
        // narrowed to short for the lookup.
        return this.inner.getStore().getClassByIndex((short)this.refIndex);
    }

    public final void unwrapAndClose() throws DataFormatException
    {
        // Re-resolving after the superclass call makes mode, attributeId and refIndex match
        // whatever cursor is innermost afterwards; if none is left, resolveTarget changes nothing.
        super.unwrapAndClose();
        this.resolveTarget();
    }
}
