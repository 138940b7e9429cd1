package unnamed;

/**
 * Painter that turns a node into coordinates, a point stream or a bounding box, depending on
 * getSelector().getKind(); kinds 1 to 6 are handled and any other kind throws RuntimeFailure.
 */
public final class ArrayExpression extends AbstractPainter
{
    /**
     * Writes one value per layer into pTarget, which must hold at least getLayerCount() entries.
     * Kind 5 without a child fills every entry with Integer.MIN_VALUE. Kinds 3 and 6 with an empty
     * slice return without writing pTarget.
     */
    public final void setCoordinates(final int[] pTarget)
    {
        final ValueCursor pNode;

        switch (getSelector().getKind())
        {
        case 1:
            pNode = this;
            break;
        case 2:
            pNode = getChildCursor((short) 0, getHeapStore().dataset.indexer);
            break;
        case 3:
            {
                final ValueCursor pSubNode;
                // Only the first entry of slice 0 is used; entries after it are ignored.
                if ((pSubNode = slice(0)).getSize() == 0)
                {
                    // Compute the center of the map bounds.
                    ComponentManager.divide(ComponentManager.add(getHeapStore().getLowBounds(), getHeapStore().getHighBounds()), 2);
                    return;
                }
                else
                    pNode = pSubNode.advance(0).firstChildInto(getHeapStore().dataset.indexer).getChildCursor((short) 0, getHeapStore().dataset.indexer);
            }
            break;
        case 4:
            pNode = getChildCursor((short) 0, getHeapStore().dataset.indexer);
            break;
        case 5:
            {
                final ValueCursor pSubNode;

                // Retrieve first child of value subtree.
                if ((pSubNode = getChildCursor((short) 0, getHeapStore().dataset.indexer)) != null)
                {
                    // Retrieve its first child.
                    pNode = pSubNode.getChildCursor((short) 0, getHeapStore().dataset.indexer);
                }
                else
                {
                    // No children: mark all coordinates as undefined.
                    for (int nLayerCount = 0; nLayerCount < getHeapStore().getLayerCount(); nLayerCount++)
                        pTarget[nLayerCount] = Integer.MIN_VALUE;

                    // Stop the painting process: There are no children.
                    return;
                }
            }
            break;
        case 6:
            {
                // Same two-level descent as kind 3, but reached through slice 0 of the first
                // child; an empty outer slice is handled like kind 5 without a child.
                final ValueCursor pSubNode;

                // Retrieve first child of value subtree.
                if ((pSubNode = slice(0)).getSize() > 0)
                {
                    final ValueCursor pSubSubNode;

                    // Retrieve its first child's first child.
                    if ((pSubSubNode = pSubNode.advance(0).firstChildInto(getHeapStore().dataset.indexer).slice(0)).getSize() == 0)
                    {
                        // Compute the center of the map bounds.
                        ComponentManager.divide(ComponentManager.add(getHeapStore().getLowBounds(), getHeapStore().getHighBounds()), 2);
                        return;
                    }
                    else
                        pNode = pSubSubNode.advance(0).firstChildInto(getHeapStore().dataset.indexer).getChildCursor((short) 0, getHeapStore().dataset.indexer);
                }
                else
                {
                    // No children: mark all coordinates as undefined.
                    for (int nLayerCount = 0; nLayerCount < getHeapStore().getLayerCount(); nLayerCount++)
                        pTarget[nLayerCount] = Integer.MIN_VALUE;

                    // Stop the painting process: There are no children.
                    return;
                }
            }
            break;
        default:
            // Reached for selector kinds outside 1 to 6; nothing has been written to pTarget at
            // this point.
            throw new RuntimeFailure();
        }

        // Fill target with the component values of the node.
        final ValueCursor pChild = pNode.slice(1);
        // Components come from slice 1 of the chosen node, indexed by layer number.
        for (short nLayer = 0; nLayer < getHeapStore().getLayerCount(); nLayer++)
            pTarget[nLayer] = pChild.getInt(nLayer);
    }

    /**
     * Replaces the contents of stream with the points of this node. The dimension is set first, so
     * every later setPoint and setComponent uses the layer count.
     */
    public final void setStyle(final PointArray stream)
        {
            // Prepare target point array.
            stream.setDimension(getHeapStore().getLayerCount());
            switch (getSelector().getKind())
            {
            case 1:
                {
                    // The node consists of a single point.
                    stream.setCount(1);

                    // Create integer array with proper dimensions.
                    final int[] pTarget = new int[stream.getDimension()];

                    copyValues(this, pTarget);
                    stream.setPoint(0, pTarget);
                    return;
                }

            case 2:
                {
                    // Set position count to zero, we will add them if necessary.
                    stream.setCount(0);

                    // Add basic coordinates.
                    emitChain(stream, (MapLevel) getHeapStore(), this, false, false);

                    // Stop the painting process.
                    return;
                }

            case 3:
                {
                    // Set position count to zero, we will add them if necessary.
                    stream.setCount(0);

                    // Add coordinates of the links in this node.
                    emitSelection(stream, this, (MapLevel) getHeapStore());

                    // Stop the painting process.
                    return;
                }

            case 4:
                {
                    // The node consists of a single point.
                    stream.setCount(1);

                    // Create integer array with proper dimensions.
                    final int[] pTarget = new int[stream.getDimension()];

                    copyValues(getChildCursor((short) 0, getHeapStore().dataset.indexer), pTarget);
                    stream.setPoint(0, pTarget);
                    return;
                }

            case 5:
                {
                    // Add coordinates (may be none if there are no children).
                    stream.setCount(0);

                    final ValueCursor pSubNode;

                    // Retrieve first child of value subtree.
                    if ((pSubNode = getChildCursor((short) 0, getHeapStore().dataset.indexer)) != null)
                    {
                        // Add line to coordinate subtree.
                        emitChain(stream, (MapLevel) getHeapStore(), pSubNode, getFlag((short) 1), false);

                        // Stop the painting process.
                        return;
                    }
                }
                // Reached only when there is no child; the stream is left with zero points.
                break;

            case 6:
                {
                    // Add coordinates (may be none if there are no children).
                    stream.setCount(0);

                    final ValueCursor pSubNode;

                    // Retrieve first child of value subtree.
                    if ((pSubNode = slice(0)).getSize() > 0)
                    {
                        // Add coordinates of the links in the first child.
                        emitSelection(stream, pSubNode.advance(0).firstChildInto(getHeapStore().dataset.indexer), (MapLevel) getHeapStore());

                        // Stop the painting process.
                        return;
                    }
                }
                // Reached only when slice 0 is empty; the stream is left with zero points.
                break;

            default:
                throw new RuntimeFailure();
            }
        }

    /**
     * Appends one corner of the bounds rectangle, setting only the first two components. nIndex 0
     * gives (high x, low y), 1 gives (high x, high y), 2 gives (low x, high y) and 3 gives (low x,
     * low y), so calling 0 to 3 in order walks the rectangle once.
     */
    private static void emitBranchPair(final int nIndex, final int[] aLowBounds, final int[] aHighBounds, final PointArray pNode)
    {
        // Add a default position to the array.
        pNode.appendPoint();

    if (nIndex < 2)
        pNode.setX(pNode.getCount() - 1, aHighBounds[0]);
    else
        pNode.setX(pNode.getCount() - 1, aLowBounds[0]);

    if (nIndex > 0 && nIndex < 3)
        pNode.setY(pNode.getCount() - 1, aHighBounds[1]);
    else
        pNode.setY(pNode.getCount() - 1, aLowBounds[1]);
    }

    /**
     * Appends the breakpoint corners needed to go from node nStartIndex to node nEndIndex along
     * the border. It adds nothing if either index is 0, or if either distance is
     * Integer.MAX_VALUE.
     */
    private static void emitRange(final PointArray pNode, final MapLevel pNet, final int nStartIndex, final int nEndIndex)
    {
        // Check whether to add a path along the map's border.
        if (nStartIndex != 0 && nEndIndex != 0)
        {
            final int nStartDistance;
            final int nEndDistance;

            // Retrieve distances of start and end index.
            nStartDistance = pNet.getDistance(nStartIndex);
            nEndDistance = pNet.getDistance(nEndIndex);

            if (nStartDistance != Integer.MAX_VALUE && nEndDistance != Integer.MAX_VALUE)
            {
                final int[] aBreakPoints = pNet.breakpoints;
                // A section is the first breakpoint index whose value exceeds the distance. A
                // distance at or beyond the last breakpoint leaves the section at 0.
                final int   nLimit = aBreakPoints.length;

                // If the end lies in the start's section, at or after the start distance and
                // strictly above the previous breakpoint, no corner is needed and the method
                // returns early.
                int nStart = 0;
                int nEnd = 0;

                // Retrieve start section.
                for (int nSection = 1; nSection < nLimit; nSection++)
                {
                    // Check whether the distance falls within this section.
                    if (nStartDistance < aBreakPoints[nSection])
                    {
                        // Mark the section.
                        nStart = nSection;

                        // Check whether the end node lies in the same section.
                        if (nSection > 0 && nEndDistance >= nStartDistance && nEndDistance < aBreakPoints[nSection] && nEndDistance > aBreakPoints[nSection - 1])
                        {
                            // Absolutely nothing to be done.
                            return;
                        }

                        // Stop this loop: The section was marked.
                        break;
                    }
                }

                // Retrieve end section.
                for (int nSection = 1; nSection < nLimit; nSection++)
                {
                    // Check whether the end node lies within this section.
                    if (nEndDistance < aBreakPoints[nSection])
                    {
                        // Mark the section.
                        nEnd = nSection;
                        // If both nodes share a section and the end is behind the start, nEnd is
                        // raised by nLimit. No index modulo nLimit can then match it, so all
                        // nLimit corners are added.
                        break;
                    }
                }

                // Check whether both nodes lie in the same section.
                if (nStart == nEnd)
                {
                    // Check whether the current node is already correct.
                    if (nEndDistance >= nStartDistance)
                    {
                        // Keep the current node position.
                        return;
                    }

                    // Walk around the whole border.
                    nEnd += nLimit;
                }

                // Corners are taken cyclically from nStart until nEnd is reached, at most nLimit
                // of them. For example, with nLimit 4, nStart 3 and nEnd 1, corners 3 and 0 are
                // added.
                final PointArray pBreakPoints = pNet.breakpointList;
                int              nPoint;

                // Add the border corners between both sections.
                for (int nOffset = 0; nOffset < nLimit && (nPoint = (nStart + nOffset) % nLimit) != nEnd; nOffset++)
                {
                    // Add current corner position.
                    pNode.addPoint(pBreakPoints.getX(nPoint), pBreakPoints.getY(nPoint));
                }

                // Stop the execution, everything was done.
                return;
            }
        }
    }

    /**
     * Emits a closed outline from the links of pSubNode, joining gaps along the border and closing
     * from the last exit back to the first entry. With no links, the four bounds corners are
     * emitted instead.
     */
    private static void emitSelection(final PointArray pNode, final ValueCursor pSubNode, final MapLevel pNet)
    {
        final ValueCursor pLinks;
        final int         nCount;

        // Check whether the subnode contains any links.
        if ((nCount = (pLinks = pSubNode.sliceInto(pSubNode)).getSize()) == 0)
        {
            // Add the four default points.
            emitBranchPair(0, pNet.getLowBounds(), pNet.getHighBounds(), pNode);
            emitBranchPair(1, pNet.getLowBounds(), pNet.getHighBounds(), pNode);
            emitBranchPair(2, pNet.getLowBounds(), pNet.getHighBounds(), pNode);
            emitBranchPair(3, pNet.getLowBounds(), pNet.getHighBounds(), pNode);

            // Stop the painting process.
            return;
        }

        // The index and reversal arrays are shared storage, so every access adds nIndexOffset.
        final int[]     pIndices = (int[]) pLinks.getObject();
        final int       nIndexOffset = pLinks.getStart();
        final boolean[] pReversed = (boolean[]) pLinks.getObjectAt((short) 1);
        int             nPreviousNodeIndex = 0;
        int             nFirstInputIndex = 0;
        ValueCursor     pInput = null;

        if (nCount > 0)
        {
            // One cursor is reused for every link; locate repositions it on each pass.
            pInput = new ValueCursor();
        }

        for (int nLabelOffset = 0; nLabelOffset < nCount; nLabelOffset++)
        {
            final ClassTable pPaths = pNet.pathLayer;
            // Link indices are one-based; locate is called with nLinkIndex - 1.
            final int        nLinkIndex = pIndices[nIndexOffset + nLabelOffset];

            // Retrieve coordinates of current link (link indices are one-based).
            pInput.locate(pPaths, pNet, (short) 0, nLinkIndex - 1, (short) 0);

            final int nBeginDistance = pInput.getInt((short) 0);
            final int nEndDistance = pInput.getInt((short) 1);
            // Fields 0 and 1 hold the node indices of the link's ends; for a reversed link, entry
            // and exit are swapped.
            int       nEntry = nBeginDistance;
            int       nExit = nEndDistance;

            // Swap both ends if the link is traversed in reverse.
            if (pReversed[nIndexOffset + nLabelOffset])
            {
                nEntry = nEndDistance;
                nExit = nBeginDistance;
            }

            // When the link starts where the previous one ended, emitChain is told to omit that
            // shared node so it is not added twice.
            boolean bConnected = true;

            // Check whether the link continues where the previous one ended.
            if (nEntry != nPreviousNodeIndex)
            {
                bConnected = false;

                // Fill in points along the map border.
                if (nPreviousNodeIndex != 0)
                {
                    // nPreviousNodeIndex is 0 before the first link, so no border filler is added
                    // ahead of it.
                    emitRange(pNode, pNet, nPreviousNodeIndex, nEntry);
                }
            }

            // Link new coordinate subtree.
            emitChain(pNode, pNet, pInput, pReversed[nIndexOffset + nLabelOffset], bConnected);

            // Remember end of previous coordinate subtree.
            nPreviousNodeIndex = nExit;

            // Remember the start of the chain to complete the path later.
            if (nLabelOffset == 0)
            {
                // The first link's entry is kept so the outline can be closed back to it after the
                // loop.
                nFirstInputIndex = nEntry;
            }
        }

        // Check whether we can complete the line along the map border.
        if (nFirstInputIndex != nPreviousNodeIndex)
        {
            // Fill in border points from the last coordinate to the first.
            emitRange(pNode, pNet, nPreviousNodeIndex, nFirstInputIndex);
        }
    }

    /**
     * Appends the points of one link: start node, nLength intermediate points, end node. With
     * bAddFirst one end node is dropped: the start when not reversed, the end when reversed. That
     * end is the one shared with the previous link, so after reversal it would have come first.
     */
    private static void emitChain(final PointArray  pNode,
                                  final MapLevel pNet,
                                  final ValueCursor pLink,
                                  final boolean     bIncludesReversed,
                                  final boolean     bAddFirst)
    {
        final int  nStart;
        final int  nEnd;
        final int  nLength;
        final int  aDefault[];
        final int  nLabelCount;
        final int  nShiftOffset;
        final int  nBitCount;

        // Fields 0 and 1 are one-based node indices passed to loadRow; field 2 holds the
        // intermediate points.
        nStart = pLink.getInt((short) 0);
        nEnd = pLink.getInt((short) 1);
        nLength = pLink.getSizeAt(2);

        // nOffset starts at this link's first point. It moves past the start node when one was
        // written, so the intermediate points follow it.
        int nOffset;

        // Prepare point array.
        final int imEnd = nOffset = pNode.getCount();
        // Example: count 10, nLength 5, bAddFirst false gives 17 points. The capacity is then 3 *
        // 17 / 2 + 3 = 28, leaving room for later links.
        final int nSize = pNode.getCount() + nLength + (bAddFirst?1:2);

        pNode.setCountWithCapacity(nSize, 3 * (nSize) / 2 + 3);

        // Create empty coordinate array.
        aDefault = new int[pNet.getLayerCount()];

        // Check whether we have to change our position before placing coordinates for the new edge.
        if (!bAddFirst || bIncludesReversed)
        {
            // Add coordinates for the start point.
            loadRow(nStart, pNet, aDefault);
            // A reversed link keeps its start node here, because the reversal below moves it to
            // the end.
            pNode.setPoint(nOffset++, aDefault);
        }

        // Retrieve layer count.
        nLabelCount = pNet.getLayerCount();

        // Retrieve scalar shift.
        nBitCount = pNet.getShift();

        // Retrieve offset of coordinates in link.
        nShiftOffset = pLink.getStartAt(2);

        // Loop through all layers.
        for (short nLabelParse = 0; nLabelParse < nLabelCount; nLabelParse++)
        {
            // Retrieve base of the current coordinate.
            final int nStartIndex = pNet.midpoints[nLabelParse];

            // Retrieve coordinate array of this layer.
            final int[] aShifts = (int[]) pLink.getObjectAt((short) (nLabelParse + 2));

            // Place all points to this coordinate.
            for (int nIndex = 0; nIndex < nLength; nIndex++)
                pNode.setComponent(nIndex + nOffset, nLabelParse, (aShifts[nIndex + nShiftOffset] >> nBitCount) + nStartIndex);
        }

        // Check whether we need to add point coordinates for the end point.
        if (!bAddFirst || !bIncludesReversed)
        {
            // Add coordinates for the end point.
            loadRow(nEnd, pNet, aDefault);
            // The end node always goes into the last slot reserved by setCountWithCapacity.
            pNode.setPoint(pNode.getCount() - 1, aDefault);
        }

        // Check whether the data is in reverse order.
        if (bIncludesReversed)
        {
            // Reverse order of points in array.
            pNode.reversePoints(imEnd, pNode.getCount() - imEnd);
        }
    }

    /**
     * Copies one node's coordinates into pTarget, one entry per layer. Table entry 0 is not a
     * layer, so layer k is read from entry k + 1 at nIndex - 1; nIndex must be at least 1.
     */
    private static void loadRow(final int nIndex, final MapLevel pNet, final int[] pTarget)
    {
        final ClassTable pTerrain;

        // Layer arrays start at entry 1 of the table; node indices are one-based.
        pTerrain = pNet.terrainLayer;

        // Retrieve coordinates of the indicated node.
        for (short nLabelParse = 0; nLabelParse < pTarget.length; nLabelParse++)
        {
            pTarget[nLabelParse] = ((int[]) pTerrain.data[nLabelParse + 1])[nIndex - 1];
        }
    }

    /**
     * The number of layers copied is pTarget.length, not the store's layer count.
     */
    private static void copyValues(final ValueCursor pNode, final int[] pTarget)
    {
        // Add component values.
        final ValueCursor pChild = pNode.slice(1);

        for (short nCurrentLayer = 0; nCurrentLayer < pTarget.length; nCurrentLayer++)
        {
            pTarget[nCurrentLayer] = pChild.getInt(nCurrentLayer);
        }
    }

    /**
     * Fills pStream and records in pItems the running point count after each line. For example,
     * lines of 5 and 7 points give items [5, 12]. Only kind 6 produces more than one item.
     */
    public final void setStyleFor(final PointArray pStream, final IntList pItems)
        {
            // Prepare target point array.
            pStream.setDimension(getHeapStore().getLayerCount());

            if (getSelector().getKind() == 6)
            {
                final ValueCursor pNode;
                final int         nCurrent;

                // Set current point count to zero, we will add to it if necessary.
                pStream.setCount(0);

                // Retrieve the subnode in which all of the lines are stored.
                pNode = slice(0);

                // Retrieve number of items in coordinate subtree.
                nCurrent = pNode.getSize();
                pItems.ensureCapacity(nCurrent);

                for (int nIndex = 0; nIndex < nCurrent; nIndex++)
                {
                    final ValueCursor pChild;

                    // Retrieve first child of current node and add its child's coordinates to the array.
                    if (!(pChild = pNode.getChildAt(nIndex, getHeapStore().dataset.indexer).firstChildInto(getHeapStore().dataset.indexer)).hasFrame())
                    {
                        // Reset count and stop loop, we won't be able to handle anything.
                        // This also means that *none* of the nodes will be painted.
                        pStream.setCount(0);
                        // If any line lacks a frame, the stream is emptied and a single item of 0
                        // is reported, so no line is painted.
                        pItems.ensureCapacity(1);
                        pItems.data[0] = 0;

                        return;
                    }

                    // Add coordinates of the current line.
                    emitSelection(pStream, pChild, (MapLevel) getHeapStore());

                    // Save object's current coordinate count.
                    pItems.data[nIndex] = pStream.getCount();
                }
            }
            else
            {
                // Add coordinates to node.
                setStyle(pStream);

                // Save object's current coordinate count.
                pItems.ensureCapacity(1);
                // Other kinds form one item ending at the total point count.
                pItems.data[0] = pStream.getCount();
            }
        }

    /**
     * A single point: the values are read into aMinBounds and copied to aMaxBounds, so min equals
     * max.
     */
    private static final void evaluatePair(final ValueCursor pNode, final int[] aMinBounds, final int[] aMaxBounds)
    {
        // Update coordinate array with coordinates of child.
        ((MapLevel)pNode.getHeapStore()).readValues(pNode, aMinBounds);
        for (int nLabelParse = 0; nLabelParse < aMaxBounds.length; nLabelParse++)
            aMaxBounds[nLabelParse] = aMinBounds[nLabelParse];
    }

    /**
     * Bounds of the nodes listed in slot 0, adjusted by applyCornerMask. An empty list yields the
     * full map bounds.
     */
    private static final void evaluateOrdered(final ValueCursor pNode, final int[] aMinBounds, final int[] aMaxBounds)
    {
        final int   aIndices[];
        final int   nOffset;
        final int   nLabelCount;
        final MapLevel pNet;

        // Retrieve link array of network.
        aIndices = (int[])pNode.getObjectAt((short)0);
        // Slot 0 is shared storage; entries start at nOffset.
        nOffset = pNode.getStartAt(0);
        nLabelCount = pNode.getSizeAt(0);
        pNet = (MapLevel)pNode.getHeapStore();

        // Check whether we can find any coordinates on this position.
        if (nLabelCount > 0)
        {
            // Retrieve bounds of first node in set.
            pNet.getBounds(aIndices[nOffset], aMinBounds, aMaxBounds);

            // Process coordinates from other nodes.
            for (int nIndex = 1; nIndex < nLabelCount; nIndex++)
            {
                // Expand bounds.
                pNet.expandBounds(aIndices[nIndex + nOffset], aMinBounds, aMaxBounds);
            }

            // Apply symbol's shift to bounds.
            pNet.applyCornerMask(pNode.offset + 1, aMinBounds, aMaxBounds);
        }
        else
        {
            // Bounds must include the complete space.
            for (int nLabelParse = 0; nLabelParse < aMaxBounds.length; nLabelParse++)
            {
                // The low and high bounds arrays are read once per layer inside the loop.
                aMinBounds[nLabelParse] = pNet.getLowBounds() [nLabelParse];
                aMaxBounds[nLabelParse] = pNet.getHighBounds() [nLabelParse];
            }
        }
    }

    /**
     * Writes per-layer minimum and maximum for this node. buildBounds runs first so the store's
     * bounds are current before any kind reads them.
     */
    public final void setCoordinatePairs(final int[] aMinBounds, final int[] aMaxBounds)
    {
        // Sync bounds with storage.
        ((MapLevel)getHeapStore()).buildBounds();
        switch (getSelector().getKind())
        {
        case 1:
            evaluatePair(this, aMinBounds, aMaxBounds);
            return;

        // Node offsets are zero-based, while getBounds takes offset + 1.
        case 2:
            ((MapLevel) getHeapStore()).getBounds(offset + 1, aMinBounds, aMaxBounds);
            return;

        case 3:
            evaluateOrdered(this, aMinBounds, aMaxBounds);
            return;

        case 4:
            evaluatePair(getChildCursor((short) 0, getHeapStore().dataset.indexer), aMinBounds, aMaxBounds);
            return;

        case 5:
            {
                final ValueCursor pSubNode;

                // Retrieve first child of value subtree.
                if ((pSubNode = getChildCursor((short) 0, getHeapStore().dataset.indexer)) != null)
                {
                    ((MapLevel) getHeapStore()).getBounds(pSubNode.offset + 1, aMinBounds, aMaxBounds);
                    return;
                }
                else
                {
                    // No children: mark all bounds as undefined.
                    for (int nLabelParse = 0; nLabelParse < getHeapStore().getLayerCount(); nLabelParse++)
                    {
                        // Kind 5 without a child sets both min and max to Integer.MIN_VALUE.
                        aMinBounds[nLabelParse] = Integer.MIN_VALUE;
                        aMaxBounds[nLabelParse] = Integer.MIN_VALUE;
                    }

                    // Stop the painting process: We couldn't find any child elements.
                    return;
                }
            }

        case 6:
            {
                final ValueCursor pSubNode;

                // Retrieve first child of value subtree.
                if ((pSubNode = sliceInto(getHeapStore().dataset.indexer)).getSize() > 0)
                {
                    // Take first sub-child of node and evaluate its bounds.
                    evaluateOrdered(pSubNode.getChildAt(0, pSubNode).firstChildInto(pSubNode), aMinBounds, aMaxBounds);
                    return;
                }
                else
                {
                    // No children: mark all bounds as undefined.
                    for (int nLabelParse = 0; nLabelParse < getHeapStore().getLayerCount(); nLabelParse++)
                    {
                        // Kind 6 with an empty slice also sets both min and max to
                        // Integer.MIN_VALUE.
                        aMinBounds[nLabelParse] = Integer.MIN_VALUE;
                        aMaxBounds[nLabelParse] = Integer.MIN_VALUE;
                    }
                }
            }
            return;
        default:
            throw new RuntimeFailure();

        }
    }
}
