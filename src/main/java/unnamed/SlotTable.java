package unnamed;

/**
 * Maps an index read from a painter field to a stored object. Slots that were never set, and
 * indices outside the array, yield the default.
 */
public final class SlotTable
{
    private Object[] slots;

    // Value of numeric index.
    private short slotIndex;

    // ID specifying the index's type.
    private short slotKind;

    // Default value.
    private Object defaultSlotValue;

    // Constructor.
    public SlotTable(final Object pDefaultSlotValue)
    {
        this.defaultSlotValue = pDefaultSlotValue;

        slots = new Object[4];
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = pDefaultSlotValue;
        }
    }

    public final void bindSlot(final TypeDescriptor pTypeInfo, final String sName)
    {
        // Calculate index of the member.
        slotIndex = pTypeInfo.indexOfMember(sName);

        // Determine the member's type.
        slotKind  = pTypeInfo.getMemberType(slotIndex).getTypeCode();
    }

    /**
     * Grows the array to nSlot + 4 and fills new slots with the default. For example, length 4 and
     * setSlot(6) give length 10 with slot 6 set. A negative nSlot throws.
     */
    public final void setSlot(final int nSlot, final Object pValue)
    {
        if (nSlot >= slots.length)
        {
            final Object[] pNew;
            final SlotTable            pThis;

            pNew = new Object[nSlot + 4];
            pThis = this;

            // Copy current values to larger array.
            System.arraycopy(pThis.slots, 0, pNew, 0, pThis.slots.length);

            // Fill remaining slots with default value.
            for (int nParse = pThis.slots.length; nParse < pNew.length; nParse++)
            {
                pNew[nParse] = pThis.defaultSlotValue;
            }

            // Replace the internal array.
            pThis.slots = pNew;
        }

        // Store the item in the array.
        slots[nSlot] = pValue;
    }

    /**
     * Only null slots take the new default; slots holding the old default keep it.
     */
    public final void setDefault(final Object pDefaultSlotValue)
    {
        this.defaultSlotValue = pDefaultSlotValue;

        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] == null)
            {
                slots[i] = pDefaultSlotValue;
            }
        }
    }

    /**
     * bindSlot must run first to choose the field and how it is read. Kinds 2 and 12 both use
     * lookupShort; any other kind gives -1 and so the default.
     */
    public final Object getSlot(final AbstractPainter pNode)
    {
        int nIndex;

        nIndex = -1;

        switch (slotKind)
        {
        case 0:
            nIndex = pNode.getInt(slotIndex);
            break;

        case 2:
            nIndex = pNode.lookupShort(slotIndex);
            break;

        case 4:
            nIndex = pNode.lookupInt(slotIndex);
            break;

        case 12:
            nIndex = pNode.lookupShort(slotIndex);
            break;

        default:
            break;
        }

        // Fall back to the default value for indices outside the table.
        if (nIndex < 0 || nIndex >= slots.length)
        {
            return defaultSlotValue;
        }

        return slots[nIndex];
    }

/**
 * Sorts in place in ascending zOrder using a max-heap; the order of equal elements is not
 * preserved. Arrays of length 0 or 1 are left unchanged.
 */
public static void heapSort(Interactive[] pFrameArray)
    {
        final int nFrameCount;

        // Take current frame count.
        nFrameCount = pFrameArray.length;

        // Do nothing if there aren't enough array elements in the heap.
        if (nFrameCount <= 1)
        {
            // Finished.
            return;
        }

        {
            // nNodeCount is the index of the last element still in the heap, one less than
            // nHeapSize.
            int nNodeCount;
            int nNode;

            // Index of the last node in the heap.
            nNodeCount = nFrameCount - 1;

            // Build the heap, starting at the last internal node.
            for (int nFirst = nFrameCount / 2 - 1; nFirst >= 0; nFirst--)
            {
                // Sift-down for each internal node. For 6 elements the starting nodes are indices
                // 2, 1 and 0.
                nNode = nFirst;

                while (true)
                {
                    int nLeftLeaf;
                    int nLargest;
                    int nRightLeaf;

                    // Reset largest.
                    nLargest = nNode;

                    // Left branch pointer.
                    nLeftLeaf = (nNode << 1) + 1;

                    // Right branch pointer.
                    nRightLeaf = (nNode << 1) + 2;

                    // Check whether the index in the left leaf is larger than the index in the splitting node.
                    if (nLeftLeaf <= nNodeCount && pFrameArray[nLeftLeaf].zOrder(pFrameArray[nLargest]) > 0)
                    {
                        // Remember leaf with the largest child in this level.
                        nLargest = nLeftLeaf;
                    }

                    // Check whether the index in the right leaf is larger than the index in the largest leaf found in the splitting node.
                    if (nRightLeaf <= nNodeCount && pFrameArray[nRightLeaf].zOrder(pFrameArray[nLargest]) > 0)
                    {
                        // Remember leaf with the largest child in this level.
                        nLargest = nRightLeaf;
                    }

                    // Check whether the splitting node has larger children. If so, then swap their positions and continue below.
                    if (nLargest != nNode)
                    {
                        final Interactive pTemp;

                        // Swap splitting node and largest child.
                        pTemp = pFrameArray[nLargest];
                        pFrameArray[nLargest] = pFrameArray[nNode];
                        pFrameArray[nNode] = pTemp;

                        nNode = nLargest;
                    }
                    else
                    {
                        // The children are all smaller.
                        break;
                    }
                }
            }

            // Each pass moves the current maximum to the end, then restores the heap over the
            // shrunken range.
            int nHeapSize = nFrameCount;
            do
            {
                final int nNext;

                // Decrease heap size.
                nNodeCount--;

                // Index of the last item in the heap.
                nNext = --nHeapSize;

                // Swap root with last leaf.
                {
                    final Interactive pTemp;

                    // Swap top of heap with last item.
                    pTemp = pFrameArray[nNext];
                    pFrameArray[nNext] = pFrameArray[0];
                    pFrameArray[0] = pTemp;
                }

                // Prepare for next node.
                nNode = 0;

                while (true)
                {
                    int nLeftLeaf;
                    int nLargest;
                    int nRightLeaf;

                    // Reset largest.
                    nLargest = nNode;

                    // Left branch pointer.
                    nLeftLeaf = (nNode << 1) + 1;

                    // Right branch pointer.
                    nRightLeaf = (nNode << 1) + 2;

                    // Check whether the index in the left leaf is larger than the index in the splitting node.
                    if (nLeftLeaf <= nNodeCount && pFrameArray[nLeftLeaf].zOrder(pFrameArray[nLargest]) > 0)
                    {
                        // Remember leaf with the largest child in this level.
                        nLargest = nLeftLeaf;
                    }

                    // Check whether the index in the right leaf is larger than the index in the largest leaf found in the splitting node.
                    if (nRightLeaf <= nNodeCount && pFrameArray[nRightLeaf].zOrder(pFrameArray[nLargest]) > 0)
                    {
                        // Remember leaf with the largest child in this level.
                        nLargest = nRightLeaf;
                    }

                    // Check whether the splitting node has larger children. If so, then swap their positions (indices) and continue the loop.
                    if (nLargest != nNode)
                    {
                        // Swap splitting node and largest child.
                        final Interactive pTemp;

                        pTemp   = pFrameArray[nLargest];
                        pFrameArray[nLargest] = pFrameArray[nNode];
                        pFrameArray[nNode]    = pTemp;

                        nNode = nLargest;
                    }
                    else
                    {
                        // Node hasn't any larger children: Go to next node.
                        break;
                    }
                }

                // Repeat while more than one item remains in the heap.
            }
            while (nHeapSize > 1);
        }
    }

    /**
     * Leaves the slot array and default null.
     */
    public SlotTable()
    {}
}
