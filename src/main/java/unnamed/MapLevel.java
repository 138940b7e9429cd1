/*
 * Builds the per-level data of a map quadtree node from its parent, then answers geometric
 * questions about the result. The base class calls the hooks onEntry, onChildRead and onLoaded as
 * properties are read. These hooks copy parent rows into this level through per-class index arrays
 * kept in class 26 tables, and record how parent rows map to rows here in indexMaps. They also
 * rebuild terrain points and reconstruct path-segment points from parent points plus detail
 * values. Once loading is done, buildBounds, the corner masks and the breakpoint methods work on
 * the cached terrainLayer, pathLayer and favouriteLayer. remap and swapMap link rows that came
 * from the same parent row; they only live through one load.
 */
package unnamed;

/**
 * MapLevel are the map quadtrees which extend QuadTreeNode with
 * additional functions specific to map data.
 */
final class MapLevel
    extends QuadTreeNode
{
    /** Stores midpoint coordinates for the MapLevel. */
    int[] midpoints;

    /** List of terrain points for the MapLevel. */
    ClassTable terrainLayer;

    /** List of path segments for the MapLevel. */
    ClassTable pathLayer;

    /** List of favourite islands (class 6) for the MapLevel. */
    private ClassTable favouriteLayer;

    /** Chained index remaps for path segments; a negative entry flips the direction. */
    private int[] remap;

    /** Chained index swaps for favourite islands. */
    private int[] swapMap;

    /** List of index updates for resolving pointer dependencies in data. */
    private IntList[] indexMaps;

    /** List of edge bounds for each path segment bounding box. */
    private int[] bounds;

    /** For each favourite island, a mask of the node corners it encloses. */
    private byte[] cornerMasks;

    /** List of 2D breakpoints on the MapLevel's boundary. */
    PointArray breakpointList;

    /** Boundary distance of each breakpoint from the MapLevel's first corner. */
    int[] breakpoints;

    /**
     * Constructs map quadtrees within Cluster quadtree recursion methods.
     */
    MapLevel(GeoDataset dataset)
    {
        // The base constructor receives the dataset; the schema used throughout is this same
        // object or the one set later by createChild.
        super(dataset);
        new IntList();
        // Sized from numLevels here; when the root reads the class-id-mask header in onChildRead,
        // the array is replaced by one of length dimension.
        midpoints = new int[dataset.numLevels];
    }

    /**
     * Finds the IntList mapping item indices of the parent level to
     * indices at this level for a specified class.
     *
     * @param type the bits corresponding to the target class Id
     * @return the IntList mapping items for the target class
     */
    private IntList findIndexMap(short type)
    {
        // indexMaps runs parallel to parent.properties, so slot i maps rows of the parent's i-th
        // property. It must already exist, since onEntry or onLoaded create it before any caller
        // runs.
        for (int i = 0; i < indexMaps.length; i++) {
            if (parent.properties[i].classInfo.getTypeId() == type)
                return indexMaps[i];
        }
        // Null when the parent has no property of this class; callers treat that as "no mapping".
        return null;
    }

    /**
     * Method for grabbing the mapping from indices in a previous
     * level to the collection of this level. Returns an empty
     * Platform if no mapping is stored for the type.
     *
     * @param type the type of the Array
     * @return an Array of the correct value
     */
    private Platform findIndexArray(short type)
    {
        // The root has no parent rows to map from, so it gets an empty window.
        if (parent == null) return new Platform(null, 0, 0);

        ClassTable parentObjectTable;
        short objectIndex;
        // Extended datasets keep the index arrays in the parent's class 26 table, told apart by
        // this node's index. Otherwise this node carries its own class 26 table and the object
        // index is always 0.
        if (schema.hasExtendedFlag()) {
            parentObjectTable = parent.findPropertyByType((short)26);
            objectIndex = index;
        } else {
            parentObjectTable = findPropertyByType((short)26);
            objectIndex = 0;
        }

        if (parentObjectTable != null) {
            // Each class 26 row holds a class id in slot 0, an object index in slot 1 and an int
            // list in slot 2; the loop is 1-based only to build the row argument i - 1.
            for (short i = 1; i <= parentObjectTable.lengths[0]; i++) {
                ValueCursor iter = new ValueCursor(parentObjectTable, this,
                                                   (short)0, i - 1,
                                                   (short)0);
                // The first row matching both the class id and the object index wins; later
                // duplicates are never read.
                if (iter.getShortAt((short)0) == type &&
                    iter.getShortAt((short)1) == objectIndex)
                {
                    int size = iter.getSizeAt(2);
                    int start = iter.getStartAt(2);
                    int[] data = (int[])iter.getObjectAt((short)2);

                    // The window lists, for each row of this level in order, the 1-based parent
                    // row it comes from; callers subtract 1 before indexing parent arrays.
                    return new Platform(data, start, size);
                }
            }
        }

        // No matching row, or no class 26 table at all, gives size 0, so callers copy nothing.
        return new Platform(null, 0, 0);
    }

    /**
     * Copies the rows of a specified class from the parent into this
     * MapLevel.
     *
     * @param type the type for which we construct objects.
     */
    private void processLayer(short type)
    {
        // The root has nothing to inherit.
        if (parent == null) return;

        ClassTable parentTable = parent.findPropertyByType(type);
        // An absent or empty parent table means this level gets no rows of the class, and no table
        // is created.
        if (!(parentTable == null || parentTable.lengths[0] == 0)) {
            ClassTable table = findPropertyByType(type);
            if (table == null) {
                // The new table reuses the parent's class info, so member layouts line up for
                // copyLayerRange.
                table = this.addProperty(parentTable.classInfo);
            }
            TypeDescriptor tableClass =
                schema.getClassById(type);

            // The index array drives the copy: its entries are parent rows in this level's order.
            Platform parentIndexArray = findIndexArray(type);
            int indexArraySize = parentIndexArray.size;

            int[] countHolder = new int[1];
            int areaCount = 0;
            int count = 0;

            ValueCursor cursor = null;
            // offset is only read when count is nonzero, and both branches that can set count also
            // set offset to 0.
            int offset = 32767;

            // Classes compatible with 10 take their per-row replacement data from the class 20
            // layer entry and set areaCount, which selects the int-list copy below. Classes
            // compatible with 8 use class 23 entries and copy an int and a flag instead.
            if (table.classInfo.isCompatibleWith((short)10)) {
                cursor = findLayerCursor((short)20, type,
                                         countHolder);
                count = areaCount = countHolder[0];
                offset = 0;
            } else
                if (table.classInfo.isCompatibleWith((short)8)) {
                    cursor = findLayerCursor((short)23, type,
                                             countHolder);
                    count = countHolder[0];
                    offset = 0;
                }

            // With layer entries, the index array and the entries' first ints are walked together
            // as two ascending sequences of parent row numbers. Rows that match an entry get their
            // member 0 replaced from that entry.
            if (count != 0) {

                ValueCursor iter;
                int cursorIndex = 0;
                int index = 0;
                int value = 0;

                for (index = 0; index < indexArraySize;) {
                    // phmIndex is the 0-based parent row starting this run.
                    int phmIndex = parentIndexArray.get(index) - 1;
                    // Integer.MAX_VALUE once the entries are used up, so no later parent row can
                    // match.
                    if (cursorIndex < count)
                        value = cursor.advance(cursorIndex).getInt((short)offset);
                    else
                        value = Integer.MAX_VALUE;

                    // A run is a stretch of consecutive parent rows copied in one copyLayerRange
                    // call. For example, index entries 4,5,6,9 with entry value 6 give a run of
                    // 4,5,6 (length 3) ending on the matched row, and the next pass starts at 9.
                    int length = 1;
                    boolean popular = false;
                    if (parentIndexArray.get(index) == value) {
                        // A first row that already equals the entry value forms a run of one.
                        popular = true;
                    } else {
                        while (index + length < indexArraySize &&
                               parentIndexArray.get(index + length) - 1 == phmIndex + length
                               && parentIndexArray.get(index + length) != value)
                        {
                            length++;
                        }
                        // The matched row is taken into the run only when it directly follows it,
                        // so it is always the run's last row.
                        if (index + length < indexArraySize &&
                            parentIndexArray.get(index + length) - 1 == phmIndex + length &&
                            parentIndexArray.get(index + length) == value)
                        {
                            popular = true;
                            length++;
                        }
                    }

                    int subpropertyIndex = 0;

                    // copyLayerRange returns the last member it consumed (list members after an
                    // offset member are handled with it), so the increment moves to the next
                    // independent member.
                    while (subpropertyIndex < parentTable.size()) {
                        subpropertyIndex = copyLayerRange(parentTable,
                                                          subpropertyIndex,
                                                          phmIndex,
                                                          length, tableClass,
                                                          table);
                        subpropertyIndex++;
                    }
                    index += length;

                    // Matched rows are copied like the others first; afterwards member 0 of the
                    // last appended row, which is the matched one, is overwritten from the layer
                    // entry.
                    if (popular) {
                        if (areaCount != 0) {
                            // Slice 1 of the entry holds an int list; its values are copied into
                            // the new row's list, which is resized to the same length.
                            iter = cursor.advance(cursorIndex).slice(1);
                            int[] array1 = new int[1];
                            int[] array2 = iter.getIntArray((short)0, array1);
                            int start1 = array1[0];
                            int size = iter.getSize();

                            // createCursor takes a 1-based row, so table.lengths[0] addresses the
                            // row appended last.
                            iter = table.createCursor(table.lengths[0], 0, this);
                            iter.resize(size);
                            int[] array3 = new int[1];
                            int[] array4 = iter.getIntArray((short)0, array3);
                            int start3 = array3[0];

                            for (int i = 0; i < size; i++) {
                                array4[start3 + i] = array2[start1 + i];
                            }

                        } else {
                            // Without areaCount, a single int and a flag are copied from the
                            // entry's slice 1 into slices 0 and 1 of the row's member 0.
                            ValueCursor source = cursor.advance(cursorIndex).slice(1);
                            iter = table.createCursor(table.lengths[0], 0, this);
                            iter.slice(0).setInt(source.getInt((short)0));
                            iter.slice(1).setFlag(source.getFlag((short)1));
                        }

                        // Each matched entry is used once, which keeps the two sequences in step.
                        cursorIndex++;
                    }
                }
            } else {
                // Without layer entries only runs of consecutive parent rows are found, so each
                // run costs one copy per member. For example, entries 3,4,5,8 copy parent rows
                // 3..5 and then row 8.
                for (int index = 0; index < indexArraySize;) {
                    int phmIndex = parentIndexArray.get(index) - 1;
                    int length = 1;
                    while (index + length < indexArraySize &&
                           parentIndexArray.get(index + length) - 1 == phmIndex + length)
                    {
                        length++;
                    }
                    int subpropertyIndex = 0;

                    while (subpropertyIndex < parentTable.size()) {
                        subpropertyIndex = copyLayerRange(parentTable,
                                                          subpropertyIndex,
                                                          phmIndex,
                                                          length, tableClass,
                                                          table);
                        subpropertyIndex++;
                    }
                    index += length;
                }
            }
        }
    }

    /**
     * Rebuilds the terrain layer of this MapLevel from the parent's
     * terrain points.
     */
    private void rebuildLayers()
    {
        // rebuildLayers only runs where a parent exists; the cast relies on every parent being a
        // MapLevel.
        MapLevel previousQuadTreeNode = (MapLevel)parent;
        if (previousQuadTreeNode == null) return;

        // The class 1 index map is filled here and later lets path and reference copies translate
        // parent terrain rows to rows of this level.
        IntList previousArray = findIndexMap((short)1);
        if (previousArray == null) return;

        ClassTable previousTerrainLayer = previousQuadTreeNode.terrainLayer;
        if (previousTerrainLayer == null) return;

        ClassTable newTerrainLayer = findPropertyByType((short)1);
        if (newTerrainLayer == null) {
            newTerrainLayer = this.addProperty(schema.getClassById((short)1));
        }

        // The map gets one slot per parent terrain row, so any parent row can be looked up;
        // unmapped rows read 0.
        previousArray.setSize(previousTerrainLayer.lengths[0], false);
        // j starts from the rows this level already holds and grows by one for every nonzero index
        // entry.
        int j = newTerrainLayer.lengths[0];

        Platform indexArray = findIndexArray((short)1);
        // Each nonzero entry records parent row to this row, both 1-based. For example, entries 3
        // and 7 set items[2] = 1 and items[6] = 2.
        for (int i = 0; i < indexArray.size; i++) {
            if (indexArray.get(i) != 0) {
                previousArray.items[indexArray.get(i) - 1] = i + 1;
                j++;
            }
        }

        // Coordinate members 1..getDataLength() get placeholder arrays with their lengths already
        // set to j; the resize loop below grows them to j.
        for (int i = 0; i < getDataLength(); i++) {
            newTerrainLayer.data[i + 1] = new int[1];
            newTerrainLayer.lengths[i + 1] = j;
        }
        newTerrainLayer.lengths[0] = j;
        // Member 0 holds one boolean per terrain point.
        newTerrainLayer.data[0] = new boolean[1];

        int lengthTable = j;
        if (lengthTable != 0) {
            // Every member array is resized to j rows. Offset-list members (typeIndex 13) are
            // padded with their last offset so the added rows carry empty lists. The members of
            // that list are then skipped, because their length counts items, not rows.
            for (short i = 0; i < newTerrainLayer.size(); i++) {
                int k = newTerrainLayer.lengths[i];
                newTerrainLayer.data[i] = ClassTable.resizeArray(newTerrainLayer.data[i], lengthTable);
                if (newTerrainLayer.classInfo.getMember(i).typeIndex == 13) {
                    // offset lists are padded with their last offset
                    int i2 = k == 0 ? 0 : ((int[])newTerrainLayer.data[i])[k - 1];
                    int[] offsets = (int[])newTerrainLayer.data[i];
                    for (; k < lengthTable; k++) {
                        offsets[k] = i2;
                    }
                    i += newTerrainLayer.classInfo.getMember((short)(i + 1)).resolvedType.size();
                }
            }
        }

        // Coordinates are taken from the parent rows named by the first j index entries, which
        // must be nonzero for the 1-based lookup.
        for (int k = 0; k < getDataLength(); k++) {
            int[] array3 = (int[])previousTerrainLayer.data[k + 1];
            int[] array4 = (int[])newTerrainLayer.data[k + 1];

            for (int i2 = 0; i2 < j; i2++) {
                array4[i2] = array3[indexArray.get(i2) - 1];
            }
        }
        boolean[] array2 = (boolean[])previousTerrainLayer.data[0];
        boolean[] array3 = (boolean[])newTerrainLayer.data[0];

        // The per-point flags follow the same parent-row order as the coordinates.
        for (int k = 0; k < j; k++) {
            array3[k] = array2[indexArray.get(k) - 1];
        }
    }

    /**
     * Appends a path segment to table3, rebuilding its points from a
     * run of the parent's points in table1 and the detail values of
     * this level in table2.
     */
    private void interpolateRun(int start1, int length1, ClassTable table1,
        int startIndex, int endIndex, int start2,
        int length2, ClassTable table2, ClassTable table3,
        int[] correction)
    {
        // length1 is signed: a negative value walks the parent points backwards from start1. The
        // new row gets |length1| + length2 points.
        int length = Math.abs(length1) + length2;

        table3.fillDefaults();

        // lengths[3], the point count of the first coordinate member, is where this row's points
        // begin in every coordinate list.
        int oldLength = table3.lengths[3];
        ValueCursor iter = table3.createCursor(table3.lengths[0], 2, this);
        // Resizing member 2 of the new last row grows the point lists by length, leaving room for
        // the writes below.
        iter.resize(length);
        ((int[])table3.data[0])[table3.lengths[0]-1] = startIndex;
        ((int[])table3.data[1])[table3.lengths[1]-1] = endIndex;

        // Parent points live in members 3 and up of table1, detail values in members 1 and up of
        // table2; each coordinate is rebuilt separately with its own correction.
        for (int index = 0; index < getDataLength(); index++) {
            int[] selected1 = (int[])table1.data[index+3];
            int end1 = start1 + length1;
            int[] selected2 = (int[])table2.data[index+1];
            int end2 = start2 + length2;
            int[] output = (int[])table3.data[index+3];
            int offset = correction[index];
            int position = oldLength;

            // Without detail values each parent point is shifted by the correction and halved. For
            // example, a value of 10 with offset 4 becomes 7.
            if (end2 - start2 == 0) {
                // no detail: halve the parent's points
                if (end1 < start1) {
                    for (int i1 = start1; i1 > end1; i1--) {
                        output[position++] = (selected1[i1] + offset) / 2;
                    }
                } else {
                    for (int i1 = start1; i1 < end1; i1++) {
                        output[position++] = (selected1[i1] + offset) / 2;
                    }
                }
            } else
                if (end1 - start1 == 0) {
                    System.arraycopy(selected2, start2, output, position, end2 - start2);
                } else {
                    int half = Math.abs(end1 - start1);
                    int whole = half + end2 - start2;

                    // levels is the smallest shift of at least 1 for which parentCount << shift
                    // reaches the total. For example, 3 parent and 5 detail values give a total of
                    // 8; 3 << 1 = 6 < 8 and 3 << 2 = 12, so levels = 2.
                    long parentCount = half;
                    long childCount = end2 - start2;
                    int levels;
                    if (parentCount == 0L) {
                        levels = 0;
                    } else {
                        int shift = 1;
                        long total = childCount + parentCount;
                        while ((parentCount << shift) < total) {
                            shift++;
                        }
                        levels = shift;
                    }

                    int topLevel = levels;
                    int level = levels;
                    int low = start1;
                    int childStart = start2;

                    // each level splits every point into two using one detail value
                    while (level > 0) {
                        // count is whole halved, rounding up, level - 1 times, which gives the
                        // number of points at this level. added is how many detail values this
                        // level consumes. For example, whole 8 and level 2 give count 4 and added
                        // 1.
                        int count = whole;
                        for (int k = 0; k < level - 1; k++) {
                            count = (count + 1) / 2;
                        }
                        int added = count - half;
                        int childEnd = childStart + added;
                        // Each level writes its points at the tail of the new row's range, so the
                        // next level can read them back as its source.
                        int writeStart = oldLength + whole - half - added;

                        // end1 below low means the source is read backwards, one point per detail
                        // value.
                        if (end1 < low) {
                            int index1 = low;
                            int index2 = writeStart;
                            for (int i3 = childStart; i3 != childEnd; i3++) {
                                // div is the source point plus correction. val1 = 2 * detail +
                                // |div % 2|, and the two children are (div - val1) / 2 and (div +
                                // val1) / 2, whose sum is div. For example, div 11 and detail 1
                                // give val1 3 and points 4 and 7.
                                int div = selected1[index1] + offset;
                                int val1 = (selected2[i3] << 1) + Math.abs(div % 2);
                                output[index2++] = (div - val1) / 2;
                                output[index2++] = (div + val1) / 2;
                                index1--;
                            }
                            // A source point left over without a detail value is only shifted and
                            // halved.
                            if (index1 != end1) {
                                output[index2] = (selected1[index1] + offset) / 2;
                            }
                        } else {
                            int index1 = low;
                            int index2 = writeStart;
                            for (int i3 = childStart; i3 != childEnd; i3++) {
                                int div = selected1[index1] + offset;
                                int val1 = (selected2[i3] << 1) + Math.abs(div % 2);
                                output[index2++] = (div - val1) / 2;
                                output[index2++] = (div + val1) / 2;
                                index1++;
                            }
                            if (index1 != end1) {
                                output[index2] = (selected1[index1] + offset) / 2;
                            }
                        }
                        // Levels after the first have their written points doubled.
                        if (level != topLevel) {
                            for (int i3 = writeStart; i3 < oldLength + whole; i3++) {
                                output[i3] <<= 1;
                            }
                        }
                        // The next level reads what this one wrote: its source becomes output from
                        // writeStart, it has half + added points and reads forwards, the detail
                        // pointer moves past the values used, and offset is cleared so the
                        // correction is applied only once.
                        if (--level > 0) {
                            low = writeStart;
                            end1 = writeStart + half + added;
                            selected1 = output;
                            childStart += added;
                            half += added;
                            offset = 0;
                        }
                    }
                }
        }
    }

    /**
     * Appends rows of a parent's table to the matching table of this
     * MapLevel, remapping item references to indices at this level.
     *
     * @param table1 the original table containing the information
     * @param startIndex the member index to copy
     * @param fmapIndex the first row to copy
     * @param index the number of rows being copied
     * @param typeDescriptor the ClassInfo object containing variable names, offsets and types
     * @param mapTree the table which is being appended
     * @return the last member index that was handled
     */
    private int copyLayerRange(ClassTable table1, int startIndex, int fmapIndex,
        int index, TypeDescriptor typeDescriptor,
        ClassTable mapTree)
    {
        IntList phmArray;
        // offsets into a list of item references with flags
        if (typeDescriptor.getMember((short)startIndex).resolvedType.getTypeId() == 5) {
            // The map comes from the class referenced by the list member, translating parent rows
            // of that class to rows of this level.
            phmArray = findIndexMap(typeDescriptor.getMember((short)(startIndex + 1))
                .overflow.getTypeId());

            int[] table1Offsets = (int[])table1.data[startIndex];

            int lengthTable = mapTree.lengths[startIndex];
            // One new offset per copied row; the offsets are filled in at the end of each row's
            // loop.
            mapTree.setLength(startIndex, lengthTable + index);

            int[] arrayOffsets1 = (int[])table1.data[startIndex+1];
            boolean[] arrayOffsets2 = (boolean[])table1.data[startIndex+2];
            for (int i = 0; i < index; i++) {

                // Offsets are cumulative ends, so row r spans [offsets[r-1], offsets[r]) with 0
                // before the first row.
                int start = i + fmapIndex == 0 ? 0 : table1Offsets[i+fmapIndex-1];
                int end = table1Offsets[i+fmapIndex];
                int subindex = 0;

                // With no usable map no references are kept, and every copied row gets an empty
                // list.
                if (phmArray != null && phmArray.size != 0) {
                    for (int j = start; j < end; j++) {
                        if (arrayOffsets1[j] != 0) {
                            int index1 = arrayOffsets1[j]-1;
                            // References to parent rows with no counterpart at this level are
                            // dropped.
                            if (phmArray.items[index1] != 0) {
                                int value = phmArray.items[arrayOffsets1[j]-1];
                                // A nonzero remap entry redirects the reference to the start of
                                // the chain of rows built from the same parent segment. A negative
                                // entry means that row runs the other way, so its flag is
                                // inverted.
                                if (remap != null
                                    && remap.length != 0
                                    && remap[value-1] != 0)
                                {
                                    value = remap[value-1];
                                }
                                boolean needsFlip = value < 0;
                                value = Math.abs(value);
                                // firstItem marks where this reference's entries begin, for the
                                // reversal below.
                                int firstItem = mapTree.lengths[startIndex+1];

                                mapTree.incrementLength(startIndex+1);
                                mapTree.setLastInt(startIndex + 1, value);
                                mapTree.incrementLength(startIndex + 2);

                                if (needsFlip) {
                                    mapTree.setLastBool(startIndex+2, !arrayOffsets2[j]);
                                } else {
                                    mapTree.setLastBool(startIndex+2, arrayOffsets2[j]);
                                }
                                subindex++;

                                // follow the remap chain back to the first entry
                                if (remap != null &&
                                    remap.length != 0 &&
                                    remap[value-1] != 0)
                                {
                                    int next = remap[value-1];
                                    while (Math.abs(next) != value) {
                                        boolean needsFlipLoop = next < 0;
                                        int nextValue = Math.abs(next);
                                        mapTree.incrementLength(startIndex + 1);
                                        mapTree.setLastInt(startIndex + 1, nextValue);
                                        mapTree.incrementLength(startIndex + 2);
                                        if (needsFlipLoop) {
                                            mapTree.setLastBool(startIndex + 2, !arrayOffsets2[j]);
                                        } else {
                                            mapTree.setLastBool(startIndex + 2, arrayOffsets2[j]);
                                        }
                                        next = remap[nextValue-1];
                                        subindex++;
                                    }
                                    // A reference flagged as reversed gets its chain entries and
                                    // their flags reversed in place, so they follow the reversed
                                    // direction.
                                    if (arrayOffsets2[j]) {
                                        // reversed references keep the chain in reverse order
                                        int i1 = mapTree.lengths[startIndex+1];
                                        int[] selected = (int[])mapTree.data[startIndex+1];
                                        for (int k = firstItem, m = i1-1; k < m; k++, m--) {
                                            int temp = selected[k];
                                            selected[k] = selected[m];
                                            selected[m] = temp;
                                        }
                                        boolean[] art = (boolean[])mapTree.data[startIndex+2];

                                        for (int k = firstItem, m = i1-1; k < m; k++, m--) {
                                            boolean temp = art[k];
                                            art[k] = art[m];
                                            art[m] = temp;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                ((int[])mapTree.data[startIndex])[lengthTable + i] = subindex + (lengthTable + i == 0 ? 0 : ((int[])mapTree.data[startIndex])[lengthTable + i-1]);
            }
            return startIndex + 2;
        }
        // item reference with a flag per row
        else if (typeDescriptor.getMember((short)startIndex).resolvedType.getTypeId() == 4) {
            phmArray = findIndexMap(typeDescriptor.getMember((short)startIndex).overflow.getTypeId());

            int lengthTable = mapTree.lengths[startIndex];
            mapTree.setLength(startIndex, lengthTable + index);

            boolean[] selected2 = (boolean[])table1.data[startIndex+1];
            mapTree.setLength(startIndex+1, lengthTable + index);
            boolean[] selected3 = (boolean[])mapTree.data[startIndex+1];
            int[] selected4 = (int[])mapTree.data[startIndex];
            for (int i = 0; i < index; i++) {
                int val = ((int[])table1.data[startIndex])[i + fmapIndex];
                if (val != 0) {
                    // A parent row with no counterpart maps to 0 here.
                    val = phmArray.items[val-1];
                }
                selected4[lengthTable + i] = val;
                selected3[lengthTable + i] = selected2[i + fmapIndex];
            }
            return startIndex + 1;
        }
        // offsets into a single list of item references
        else if (typeDescriptor.getMember((short)startIndex).typeIndex == 13
            && typeDescriptor.countElements((short)startIndex) == 1
            && typeDescriptor.getMember((short)(startIndex + 1)).hasOverflow())
        {
            phmArray = findIndexMap(typeDescriptor.getMember((short)(startIndex + 1))
                                .overflow.getTypeId());
            int listIndex = startIndex + 1;
            int[] items = (int[])table1.data[listIndex];
            // start is the previous row's end; references are read in the parent range [start,
            // end) of each copied row.
            int start = fmapIndex == 0 ? 0 : ((int[])table1.data[startIndex])[fmapIndex - 1];
            for (int table = fmapIndex; table < fmapIndex + index; table++) {
                int end = ((int[])table1.data[startIndex])[table];
                for (int j = start; j < end; j++) {
                    int item = items[j];
                    if (item != 0 && phmArray != null && phmArray.size != 0
                        && phmArray.items[item - 1] != 0)
                    {
                        mapTree.incrementLength(listIndex);
                        mapTree.setLastInt(listIndex, phmArray.items[item - 1]);
                    }
                }
                mapTree.incrementLength(startIndex);
                // The stored offset is the list length at this level, so dropped references shrink
                // the row's range.
                mapTree.setLastInt(startIndex, mapTree.lengths[listIndex]);
                start = end;
            }
            return listIndex;
        }
        else if (typeDescriptor.getMember((short)startIndex).typeIndex == 13) {
            int memberLength = typeDescriptor.countElements((short)startIndex);
            int start = fmapIndex == 0 ? 0 : ((int[])table1.data[startIndex])[fmapIndex-1];
            int end = ((int[])table1.data[startIndex])[fmapIndex + index - 1];
            int leftShift = startIndex;
            // Recursion continues until the returned member index covers all memberLength nested
            // members.
            while (leftShift + 1 <= startIndex+memberLength) {
                if (end - start < 0)
                    break;
                leftShift = copyLayerRange(table1, leftShift + 1, start, end - start, typeDescriptor, mapTree);
            }
            int table1Previous = fmapIndex == 0 ? 0 : ((int[])table1.data[startIndex])[fmapIndex - 1];

            // The rebase keeps each row's item count. For example, parent offsets 4 then 9 and a
            // last offset here of 12 give a new offset of 12 + 9 - 4 = 17.
            int mapTreePrevious = mapTree.lengths[startIndex] == 0 ? 0 : ((int[])mapTree.data[startIndex])[mapTree.lengths[startIndex] - 1];

            for (int table = fmapIndex; table < fmapIndex + index; table++) {
                mapTree.incrementLength(startIndex);
                int val = mapTreePrevious
                        + ((int[])table1.data[startIndex])[table]
                        - table1Previous;
                mapTree.setLastInt(startIndex, val);
                table1Previous = ((int[])table1.data[startIndex])[table];
                mapTreePrevious = val;
            }
            return leftShift;
        } else if (typeDescriptor.getMember((short)startIndex).hasOverflow()) {
            phmArray = findIndexMap(typeDescriptor.getMember((short)startIndex)
                                .overflow.getTypeId());
            int lengthTable = mapTree.lengths[(short)startIndex];
            mapTree.setLength(startIndex, lengthTable + index);
            for (int i = 0; i < index; i++) {
                int val = ((int[])table1.data[startIndex])[i + fmapIndex];
                if (val != 0) {
                    val = phmArray.items[val - 1];
                }
                ((int[])mapTree.data[startIndex])[lengthTable + i] = val;
            }
            return startIndex;
        } else {
            int lengthTable = mapTree.lengths[(short)startIndex];
            int newLength = lengthTable + index;
            mapTree.setLength(startIndex, newLength);
            try {
                if (index > 0) {
                    System.arraycopy(table1.data[startIndex], fmapIndex,
                                     mapTree.data[startIndex], lengthTable,
                                     index);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            return startIndex;
        }
    }

    /**
     * Copies the parent's favourite islands (class 6) into this
     * MapLevel.
     */
    private void processFavouriteIsland()
    {
        // Like processLayer, but favourite islands are chained with swapMap and matched rows are
        // rebuilt from class 17 entries, whose element index 0 matches any entry.
        if (parent == null) return;

        // The source is the parent's cached favouriteLayer, set in the parent's onLoaded, not a
        // lookup by class id.
        ClassTable parentTable = ((MapLevel)parent).favouriteLayer;
        if (parentTable == null || parentTable.lengths[0] == 0) return;

        ClassTable table = findPropertyByType((short)6);
        if (table == null) {
            table = this.addProperty(parentTable.classInfo);
        }

        TypeDescriptor tableClass =
            schema.getClassById((short)6);
        int[] countHolder = new int[1];
        ValueCursor cursor =
            findLayerCursor((short)17, (short)0, countHolder);
        int count = countHolder[0];

        Platform parentIndexArray = findIndexArray((short)6);
        int indexArraySize = parentIndexArray.size;

        IntList phmArray = findIndexMap((short)6);
        ValueCursor iter;

        int cursorIndex = 0;

        // A fresh list used here is not stored in indexMaps, so the mapping built below is local
        // to this call.
        if (phmArray == null) {
            System.out.println("That strange favourite island bug again..");
            phmArray = new IntList();
        }

        // One slot per parent island row, so every parent row can be recorded.
        phmArray.setSize(parentTable.lengths[0], false);

        // When there are class 17 entries, rows of this level that come from the same parent row
        // are linked into a cycle in swapMap. For example, entries 2,2 give swapMap 2,1, so row 1
        // leads to row 2 and back.
        for (int i = 0; i < indexArraySize; i++) {
            if (count != 0) {
                int phmIndex = parentIndexArray.get(i) - 1;
                int value = phmArray.items[phmIndex];
                int phmIndex2 = i + 1;
                MapLevel mapTree = this;

                // swapMap is sized by the class 6 index array on first use and stays until
                // onLoaded clears it.
                if (swapMap == null || mapTree.swapMap.length == 0) {
                    mapTree.swapMap = new int[mapTree.findIndexArray((short)6).size];
                }
                // A row whose parent row has not been seen yet, or whose earlier row has no link,
                // starts a cycle of its own.
                if (value == 0 || mapTree.swapMap[value - 1] == 0) {
                    mapTree.swapMap[i] = i + 1;
                } else {
                    // Otherwise the new row is spliced into the cycle right after the most recent
                    // row from the same parent row.
                    int a = mapTree.swapMap[value - 1];
                    mapTree.swapMap[value - 1] = phmIndex2;
                    mapTree.swapMap[phmIndex2 - 1] = a;
                }
            }
            int phmIndex = parentIndexArray.get(i) - 1;
            // The map ends up naming the last row of this level for each parent row.
            phmArray.items[phmIndex] = i + 1;
        }

        int i = 0;
        // Same merge of the index array with the entries' first ints as in processLayer.
        while (i < indexArraySize) {
            int phmIndex = parentIndexArray.get(i) - 1;
            int value = cursorIndex < count
                            ? cursor.advance(cursorIndex).getInt((short)0)
                            : Integer.MAX_VALUE;

            int length = 1;
            boolean found = false;
            if (parentIndexArray.get(i) == value) {
                found = true;
            } else {
                while (i + length < indexArraySize &&
                       parentIndexArray.get(i+length) - 1 == phmIndex+length &&
                       parentIndexArray.get(i+length) != value)
                    length++;
                if (i + length < indexArraySize &&
                    parentIndexArray.get(i + length) - 1 == phmIndex + length &&
                    parentIndexArray.get(i + length) == value)
                {
                    found = true;
                    length++;
                }
            }

            // Here the matched row is left out of the bulk copy and appended from its entry
            // instead. For example, entries 4,5,6 with value 6 copy rows 4 and 5, then build the
            // third row from the entry.
            if (found) length--;
            // A run of zero rows, when the first row already matches, copies nothing.
            if (length > 0) {
                int subpropertyIndex = 0;

                while (subpropertyIndex < parentTable.size()) {
                    subpropertyIndex = copyLayerRange(parentTable, subpropertyIndex,
                                                      phmIndex, length,
                                                      tableClass, table);
                    subpropertyIndex++;
                }
                i += length;
            }
            if (found) {
                // Slice 1 of the entry carries an int list and a flag list of equal size, copied
                // element by element into member 0 of the new row.
                iter = cursor.advance(cursorIndex).slice(1);
                int[] arrayOffsets1 = new int[1];
                int[] array2 = iter.getIntArray((short)0, arrayOffsets1);
                int start1 = arrayOffsets1[0];
                int[] arrayOffsets2 = new int[1];
                boolean[] array3 = iter.getFlagArray((short)1, arrayOffsets2);
                int start2 = arrayOffsets2[0];
                int size = iter.getSize();

                table.fillDefaults();

                iter = table.createCursor(table.lengths[0], 0, this);
                iter.resize(size);

                int[] array4 = new int[1];
                int[] array5 = iter.getIntArray((short)0, array4);
                int start4 = array4[0];
                int[] array6 = new int[1];
                boolean[] array7 = iter.getFlagArray((short)1, array6);
                int start5 = array6[0];
                for (int j = 0; j < size; j++) {
                    array5[start4 + j] = array2[start1 + j];
                    array7[start5 + j] = array3[start2 + j];
                }
                cursorIndex++;
                // Steps past the matched row that the bulk copy left out.
                i++;
            }
        }
    }

    /**
     * Checks the dependencies for a class ID; every class referenced
     * by a member that is not present yet is copied from the parent
     * first.
     *
     * @param classInfo the class whose referenced classes are checked
     */
    private void processDependencies(TypeDescriptor classInfo)
    {
        // Only direct references are handled: a class needed by a dependency of a dependency is
        // not pulled in here.
        for (int i = 0; i < classInfo.memberCount(); i++) {
            TypedEntry typedEntry = classInfo.getMember((short)i);

            if (typedEntry.hasOverflow()) {
                short subtypeId = typedEntry.overflow.getTypeId();

                // Classes already present, whether read or built earlier, are not copied twice.
                if (findPropertyByType(subtypeId) == null) {
                    if (subtypeId == 6) {
                        processFavouriteIsland();
                    } else {
                        processLayer(subtypeId);
                    }
                }
            }
        }
    }

    /**
     * Finds the cursor over this MapLevel's entry in a layer of the
     * given type.
     *
     * @param type the overarching type for the target Cursor
     * @param index the element id to match, or 0 to match any
     * @param value a list receiving the count variable for the Cursor iterated over
     * @return the Cursor for the layer range at the current level
     */
    private ValueCursor findLayerCursor(short type, short index, int[] value)
    {
        // Without a parent, null is returned and value[0] is left as the caller set it.
        if (parent == null) return null;

        short parentIndex = 0;
        ClassTable parentTable;
        ValueCursor iter = null;

        // Extended datasets search the parent's table for rows keyed by this node's index;
        // otherwise this node's own table is searched for rows keyed 0.
        if (this.schema.hasExtendedFlag()) {
            parentTable = parent.findPropertyByType(type);
            parentIndex = this.index;
        } else {
            parentTable = findPropertyByType(type);
        }

        if (parentTable != null) {
            // Member 0 of a row is the node key and member 5 the element id. The first row
            // matching both wins, and the row argument of getShort and createCursor is 1-based.
            for (int j = 0; j < parentTable.lengths[0]; j++) {
                if (parentTable.getShort(j + 1, (short)0) == parentIndex &&
                    (index == 0 ||
                     (index != 0
                      && index ==
                         parentTable.getShort(j + 1, (short)5)))) {
                    iter = parentTable.createCursor(j + 1, 1, this);
                    break;
                }
            }
        }
        // The count is the length of member 1's list in the found row, or 0 when nothing matched.
        value[0] = iter != null ? iter.getSize() : 0;
        return iter;
    }

    /**
     * When MapLevel descends to a new level, it passes information from
     * the current level to a subsequent one.
     *
     * @param i the quadrant index of the child
     * @param dataset the dataset of the MapLevel
     * @return the new MapLevel
     */
    final Cluster createChild(int i, GeoDataset dataset)
    {
        // The parent adopts the dataset passed in before building the child from it.
        this.schema = dataset;
        MapLevel child = new MapLevel(schema);
        child.type = this.getFieldValue(i);

        // offset and stride are only taken from computeRange when the child keeps the parent's
        // type.
        if (child.type == this.type) {
            int[] offsetPair = this.computeRange(i);
            child.offset = offsetPair[0];
            child.stride = offsetPair[1];
        }
        // Each level down has a max depth one lower, which the point scaling in buildBounds and
        // onChildRead relies on.
        child.setMaxDepth(getMaxDepth() - 1);

        int[] xRange = child.getXRange();
        int[] yRange = child.getYRange();
        int[] offsetArray = child.midpoints;

        // The parent's corner methods fill the child's low corner (xRange) and high corner
        // (yRange) for quadrant i.
        this.getPrevCorners(i, xRange);
        this.getNodeCorners(i, yRange);

        // Midpoints are the per-coordinate averages of the two corners, rounded toward zero. For
        // example, 0 and 101 give 50.
        for (int j = 0; j < xRange.length; j++) {
            offsetArray[j] = (yRange[j] + xRange[j]) / 2;
        }
        return child;
    }

    /** Returns true for classes above the dataset's class id mask. */
    private boolean isLayerClass(short type)
    {
        // Layer classes are those with ids above schema.classIdMask; the comparison is done on the
        // short cast of classIdMask + 1.
        if (type >= (short)(schema.classIdMask + 1)) {
            return true;
        }
        return false;
    }

    /** Prepares the data a property depends on before it is read. */
    final void onEntry(int i)
    {
        // Index maps are created lazily, one per parent property, before the first property is
        // processed. Extended datasets rebuild the terrain at once, because their index arrays
        // come from the parent; others wait for their own class 26 table.
        if (this.indexMaps == null) {
            if (this.parent != null) {
                this.indexMaps = new IntList[this.parent.properties.length];
                for (int j = 0; j < this.parent.properties.length; j++) {
                    this.indexMaps[j] = new IntList();
                }
                if (schema.hasExtendedFlag()) {
                    rebuildLayers();
                }
            }
        }
        TypeDescriptor classData =
            properties[i].classInfo;
        short type = classData.getTypeId();

        // Class 1 needs no preparation and class 3 is built after class 14 is read, so both do
        // nothing here. Class 6 goes straight to the favourite copy, and layer classes first pull
        // in the classes they reference.
        switch (type) {
          case 1: break;
          case 3: return;
          case 6: processFavouriteIsland(); return;
          default:
            if (isLayerClass(type)) {
                processDependencies(classData);
                processLayer(type);
            }
        }
    }

    /**
     * Handles a property after it has been read.
     *
     * @param childIndex the index of the property that was read
     */
    final void onChildRead(int childIndex)
        throws ServiceException
    {
        // The base handling runs first, so the property's rows are already in
        // properties[childIndex].
        super.onChildRead(childIndex);
        short classID = properties[childIndex].classInfo.getTypeId();

        // Only the root takes its extent from terrain points: the second-to-last row gives xRange,
        // the last row gives yRange, and the midpoints lie between them.
        if (classID == 1) {
            if (parent != null) return;
            MapLevel qv = this;
            int[] xRange = qv.getXRange();
            int[] yRange = qv.getYRange();
            int[] offsetArray = qv.midpoints;
            ClassTable table = qv.findPropertyByType((short)1);

            int i1 = table.lengths[0];
            for (int j = 0; j < xRange.length; j++) {
                xRange[j] = table.getInt(i1 - 1, (short)(j + 1));
                yRange[j] = table.getInt(i1, (short)(j + 1));
                offsetArray[j] = (yRange[j] + xRange[j]) / 2;
            }
        }

        else if (classID == 14) {
            MapLevel quadView = this;
            // Class 14 holds detail values that, together with the parent's path segments, yield
            // this level's class 3 segments.
            if (quadView.findPropertyByType((short)14) == null) return;

            if (quadView.findPropertyByType((short)3) == null) {
                quadView.addProperty(quadView.schema.getClassById((short)3));
            }

            ClassTable table1 = quadView.findPropertyByType((short)14);
            ClassTable table2 = quadView.findPropertyByType((short)3);

            ClassTable table3 = ((MapLevel)quadView.parent).pathLayer;

            // Every class 3 column is grown to its current rows plus one per class 14 row,
            // skipping list members that follow offset members.
            int tableLength = table2.lengths[0] + table1.lengths[0];

            ClassTable table4 = table2;

            if (table2.lengths[0] < tableLength) {
                for (short i1 = 0; i1 < table4.size(); i1++) {
                    table4.ensureSize(i1, tableLength);
                    if (table4.classInfo.getMember(i1).typeIndex  == 13) {
                        unnamed.TypedEntry listMember = table4.classInfo.getMember((short)(i1 + 1));
                        i1 += listMember.resolvedType.size();
                    }
                }
            }

            int indexHolder = table2.lengths[3];

            int v;
            // Point capacity: with a single child, the parent's point count plus its segment
            // count; otherwise three slots per detail value. Both are added to the points already
            // held.
            if (quadView.parent.children.length == 1) {
                v = indexHolder + (table3.lengths[3]
                         + table3.lengths[1]);
            } else {
                v = indexHolder + table1.lengths[1] * 3;
            }
            for (int k = 0; k < quadView.getDataLength(); k++) {
                table2.ensureSize(k + 3, v);
            }
            int[] arrayOffsets = new int[1];
            ValueCursor iter =
                quadView.findLayerCursor((short)13, (short)0, arrayOffsets);

            // i2 is the number of class 13 entries; each names a parent segment whose slice
            // differs from the whole segment.
            int i2 = arrayOffsets[0];
            IntList phmArray = quadView.findIndexMap((short)1);
            Platform fmapArray = quadView.findIndexArray((short)3);
            IntList phmArray2;
            (phmArray2 = quadView.findIndexMap((short)3))
                .setSize(table3.lengths[0], false);
            int i3 = 0;
            int i6 = 1;
            int rowCount = table1.lengths[0];
            // Parent columns: member 2 holds cumulative point-list ends, members 0 and 1 the start
            // and end terrain rows; class 14 member 0 holds cumulative detail ends.
            int[] pointEnds = (int[])table3.data[2];
            int[] largestArray = (int[])table3.data[0];
            int[] array8 = (int[])table3.data[1];
            int[] array9 = (int[])table1.data[0];
            // The correction is scale applied to subtract of the two midpoint arrays, with factor
            // 1 << (getMaxDepth() + 1), since + binds tighter than <<.
            int[] correction = ComponentManager.scale(
                ComponentManager.subtract(((MapLevel)quadView.parent).midpoints, quadView.midpoints),
                1 << quadView.getMaxDepth() + 1);

            // i6 walks this level's segment rows (1-based), i7 is the parent segment each comes
            // from, and value is the parent segment named by the next class 13 entry.
            while (i6 <= rowCount) {
                int i7 = fmapArray.get(i6-1);
                int value = i3 < i2
                                ? iter.advance(i3).getInt((short)0)
                                : Integer.MAX_VALUE;

                // A row matched by an entry uses only part of the parent's points: slot 1 is the
                // offset into them and slot 2 the signed count. Slots 3 and 4 are the end terrain
                // rows, which extended datasets translate through the class 1 map.
                if (i7 == value) {
                    ValueCursor entry = iter.advance(i3);
                    int i9 = entry.getInt((short)1);
                    int start1 = (i7 == 1 ? 0 : pointEnds[i7-2]) + i9;
                    int clidb = entry.getInt((short)2);
                    int index1 = entry.getInt((short)3);
                    int index2 = entry.getInt((short)4);
                    if (quadView.schema.hasExtendedFlag()) {
                        index1 = phmArray.items[index1-1];
                        index2 = phmArray.items[index2-1];
                    }
                    // The row's detail values run from the previous class 14 offset to its own.
                    int phmIndex = i6 == 1 ? 0 : ((int[])table1.data[0])[i6-2];
                    quadView.interpolateRun(start1, clidb, table3, index1, index2, phmIndex, ((int[])table1.data[0])[i6 - 1] - phmIndex, table1, table2, correction);
                    int i13 = phmArray2.items[i7-1];
                    // the segment is reversed if it runs backwards
                    boolean flag = !(clidb >= 0 && (clidb != 0 || i9 != 1));
                    MapLevel mapTree = quadView;
                    if (mapTree.remap == null || mapTree.remap.length == 0) {
                        mapTree.remap = new int[mapTree.findIndexArray((short)3).size];
                    }
                    // Rows from the same parent segment are spliced into one remap cycle, with the
                    // sign giving direction. For example, parent segment 7 yielding rows 2 then 3
                    // leaves remap[1] = ±3 and remap[2] = ±2.
                    if (i13 != 0) {
                        int c = mapTree.remap[i13-1];
                        mapTree.remap[i13-1] = flag ? -i6 : i6;
                        mapTree.remap[i6-1] = c;
                    } else {
                        mapTree.remap[i6-1] = flag ? -i6 : i6;
                    }
                    phmArray2.items[i7 - 1] = i6;
                    i6++;
                    i3++;
                    continue;
                }

                // Unmatched rows up to the next entry are rebuilt from their parent segment's
                // whole point list, with both ends mapped through the class 1 map; they get no
                // remap entry.
                while (i6 <= rowCount && (i7 = fmapArray.get(i6-1)) != value) {
                    int start2 = i7 == 1 ? 0 : pointEnds[i7-2];
                    int start3 = pointEnds[i7-1];
                    int startIndex2 = i6 == 1 ? 0 : array9[i6-2];
                    int end2 = startIndex2 + (array9[i6-1] - startIndex2);
                    int startIndex = largestArray[i7-1]-1;
                    int index1 = phmArray.items[startIndex];
                    startIndex = array8[i7-1]-1;
                    int index2 = phmArray.items[startIndex];
                    quadView.interpolateRun(start2, start3 - start2, table3, index1, index2, startIndex2, end2 - startIndex2, table1, table2, correction);

                    phmArray2.items[i7-1] = i6;
                    i6++;
                }
            }
            // Class 14 data has been merged into class 3 and is released.
            table1.data = null;
        } else if (classID == this.schema.classIdMask) {
            ClassTable table = properties[childIndex];

            TypeDescriptor category =
                schema.getClassById(schema.classIdMask);

            ValueCursor iter = table.createCursor(1, category.indexOfMember("rootLevel"), this);

            maxDepth = iter.toShort();

            iter = table.createCursor(1, category.indexOfMember("dimension"), this);
            short dimension = iter.toShort();

            ValueCursor numeratorCursor = table.createCursor(1, category.indexOfMember("resolutionNumerator"), this);
            ValueCursor denominatorCursor = table.createCursor(1, category.indexOfMember("resolutionDenominator"), this);

            int[] numerators = new int[dimension];
            int[] denominators = new int[dimension];

            for (short i = 0; i < dimension; i++) {
                numerators[i] = numeratorCursor.getInt(i);
                denominators[i] = denominatorCursor.getInt(i);
            }

            table.createCursor(1, category.indexOfMember("longName"), this).getString();

            int dsver = 0;
            try {
                iter = table.createCursor(1, category.indexOfMember("properties"), this);

                // Property entries are scanned by name; a "_dsver_" value is parsed as the dataset
                // version, and 0 is kept when absent.
                if (iter.hasFrame()) {
                    int count = iter.getSize();
                    for (int i = 0; i < count; i++) {
                        ValueCursor cursor = iter.advance(i);
                        String propertyName = cursor.getStringAt(cursor.resolve().indexOfMember("name"));
                        if (propertyName.equals("date")) {
                            cursor.getStringAt(cursor.resolve().indexOfMember("value"));
                        } else if (propertyName.equals("_dsver_")) {
                            dsver = Integer.parseInt(
                                cursor.getStringAt(cursor.resolve()
                                                   .indexOfMember("value")));
                        }
                    }
                }
            } catch (Exception e) {
                // missing or malformed properties are ignored
            }

            schema.setLevels(dimension, maxDepth, numerators, denominators, dsver);
            // Ranges and midpoints are reallocated to the real dimension before any terrain is
            // read.
            super.xRange = new int[dimension];
            super.yRange = new int[dimension];
            this.midpoints = new int[dimension];
            // Every class first gets detailBias as its extra value; classMaxLevels entries then
            // override it per class id with their maxLevel.
            for (int i = 0; i < schema.classTable.size; i++) {
                ((TypeDescriptor)schema.classTable.data[i]).setExtra((short)schema.detailBias);
            }

            iter =
                table.createCursor(1, category
                                        .indexOfMember("classMaxLevels"), this);

            for (int i = 0; i < iter.getSize(); i++) {
                ValueCursor cursor = iter.advance(i);
                schema.getClassById(cursor.findByName("classId").toShort())
                    .setExtra((short)cursor.findByName("maxLevel").toByte());
            }
            // Header data is not needed after this and is released.
            table.data = null;
        } else if (classID == 26) {
            // Non-extended datasets rebuild the terrain once their own class 26 table has been
            // read, because findIndexArray reads that table.
            if (this.schema.hasExtendedFlag()) return;
            rebuildLayers();
        } else {
            return;
        }
    }

    /** Called after MapLevel has read quadrant data. */
    final void onLoaded()
    {
        super.onLoaded();

        if (parent != null) {
            // Same lazy setup as onEntry, for nodes that reach onLoaded without having entered a
            // property.
            if (indexMaps == null || indexMaps.length == 0) {
                indexMaps = new IntList[this.parent.properties.length];
                for (int j = 0; j < this.parent.properties.length; j++) {
                    indexMaps[j] = new IntList();
                }
                if (schema.hasExtendedFlag()) {
                    rebuildLayers();
                }
            }
            ClassTable table;

            // Any layer class the parent holds but this node never read is now copied, references
            // first.
            for (int index = 0; index < parent.properties.length; index++) {
                table = parent.properties[index];

                short classID = table.classInfo.getTypeId();

                if (isLayerClass(classID)
                        && findPropertyByType(classID) == null) {
                    processDependencies(table.classInfo);
                    processLayer(classID);
                }
            }
        }
        // The layer caches are set only after every copy, since later geometric methods read them
        // directly.
        terrainLayer = findPropertyByType((short)1);
        pathLayer = findPropertyByType((short)3);
        favouriteLayer = findPropertyByType((short)6);

        // The chains only serve the copies above and must stay until those finish; clearing them
        // here makes the next load start new chains.
        remap = null;
        swapMap = null;

        // release the data of classes 15, 21 and 18 to free memory
        if (!this.schema.hasExtendedFlag()) {
            for (int index = 0; index < properties.length; index++) {
                if (properties[index] != null) {
                    short classID = properties[index].classInfo.getTypeId();
                    if (classID == 15
                        || classID == 21
                        || classID == 18)
                    {
                        properties[index].data = null;
                    }
                }
            }
        }
    }

    /**
     * Copies the coordinates of the point at iter into pointArray.
     *
     * @param iter the cursor containing the coordinate values
     * @param pointArray the array into which the values are copied
     */
    final void readValues(ValueCursor iter, int[] pointArray)
    {
        // Member 0 is skipped: coordinates sit in members 1..getDataLength() of the cursor's row.
        for (short i = 0; i < getDataLength(); i++) {
            pointArray[i] = iter.getInt((short)(i + 1));
        }
        return;
    }

    /**
     * Returns true if two bounding boxes intersect.
     *
     * @return true if bounding boxes intersect, false otherwise
     */
    final static boolean overlaps(int[] minCoord1, int[] maxCoord1,
                                  int[] minCoord2, int[] maxCoord2)
    {
        // if no coordinates lie outside of the range of the other coordinate

        for (int i = 0; i < minCoord1.length; i++) {
            // Intervals are compared as open, so boxes that only touch do not overlap. For
            // example, 0..10 and 10..20 give false.
            if (maxCoord1[i] <= minCoord2[i] ||
                minCoord1[i] >= maxCoord2[i]) return false;
        }
        return true;
    }

    /**
     * Builds a bounding box for each path segment and the corner mask
     * of each favourite island.
     */
    final void buildBounds()
    {
        // Bounds are built once per node and only when path segments exist; the corner masks below
        // are skipped with them.
        if (pathLayer == null || bounds != null) return;
        int dimension = getDataLength();
        // Each segment takes 2 * dimension ints: its minimum coordinates, then its maximum.
        bounds = new int[2*pathLayer.lengths[0] * dimension];

        int[] phmStartArray = (int[])pathLayer.data[0];
        int[] phmEndArray = (int[])pathLayer.data[1];
        int[] breakpointArray = (int[])pathLayer.data[2];

        int[][] offsetArrays = new int[getDataLength()][];
        int[][] terrainArrays = new int[getDataLength()][];

        for (int i = 0; i < dimension; i++) {
            offsetArrays[i] = (int[])pathLayer.data[i+3];
            terrainArrays[i] = (int[])terrainLayer.data[i+1];
        }
        int maxDepth = getMaxDepth();

        for (int i = 0; i < pathLayer.lengths[0]; i++) {
            int edge = i + 1;
            int j = 2*dimension*(edge-1);
            int k = j+dimension;

            // Start with the range of the segment's terrain end points

            int start = phmStartArray[edge-1];
            int end = phmEndArray[edge-1];

            for (int x = 0; x < dimension; x++) {
                bounds[j+x]
                    = Math.min(terrainArrays[x][start-1],
                               terrainArrays[x][end-1]);
                bounds[k+x]
                    = Math.max(terrainArrays[x][start-1],
                               terrainArrays[x][end-1]);
            }
            // The segment's points span [previous end, own end) in the cumulative point ends of
            // member 2.
            int startIndex = i == 0 ? 0 : breakpointArray[i-1];
            int endIndex = breakpointArray[i];

            // Expand coordinate ranges based on points in edge

            for (int x = startIndex; x < endIndex; x++) {
                for (int y = 0; y < dimension; y++) {
                    // Stored points are offsets from the midpoint scaled by 2^maxDepth; an
                    // arithmetic shift rounds down. For example, 96 >> 4 = 6, +50 gives 56, and
                    // -17 >> 4 = -2.
                    int value = (offsetArrays[y][x]>>maxDepth)+midpoints[y];
                    if (value < bounds[j+y]) {
                        bounds[j+y] = value;
                    }
                    if (value > bounds[k+y]) {
                        bounds[k+y] = value;
                    }
                }
            }
        }
        MapLevel qv = this;
        // Masks are built once, and only when favourite islands exist.
        if (favouriteLayer == null || qv.cornerMasks != null) return;

        qv.cornerMasks = new byte[qv.favouriteLayer.lengths[0]];

        int[] start = (int[])qv.favouriteLayer.data[0];
        int[] phmArray = (int[])qv.favouriteLayer.data[1];
        boolean[] phmOrder = (boolean[])qv.favouriteLayer.data[2];
        for (int i = 0; i < qv.favouriteLayer.lengths[0]; i++) {
            int start1;
            if (i == 0) start1 = 0;
            else start1 = start[i-1];
            int end = start[i];

            // An island with no edges is given all four corners.
            if (end - start1 == 0) {
                qv.cornerMasks[i] = 15;
            } else {
                qv.cornerMasks[i] = 0;
                int prevVertex = 0;
                int spareVertex = 0;

                for (int j = start1; j < end; j++) {
                    int edge = phmArray[j];

                    int first, last;
                    int start2 = phmStartArray[edge-1];
                    int end2 = phmEndArray[edge-1];
                    // A false flag walks the edge from its start to its end, a true flag the other
                    // way.
                    if (phmOrder[j] == false) {
                        first = start2;
                        last = end2;
                    } else {
                        first = end2;
                        last = start2;
                    }
                    // A gap between one edge's end and the next edge's start is closed along the
                    // node boundary, adding the corners that route passes.
                    if (first != prevVertex && prevVertex != 0) {
                        qv.cornerMasks[i] |= qv.cornerMask(prevVertex, first);
                    }
                    prevVertex = last;
                    // The first edge's start is kept to close the ring after the last edge.
                    if (j == start1) spareVertex = first;
                }
                if (spareVertex != prevVertex) {
                    qv.cornerMasks[i]
                        |= qv.cornerMask(prevVertex, spareVertex);
                }
            }
        }
    }

    /**
     * Returns the side (0..3) of the node's bounds on which the terrain
     * point lies, or -1 if it lies on none.
     */
    private static int directionOf(int terrainIndex, MapLevel mapTree)
    {
        // Member 1 is the first coordinate and member 2 the second. xRange holds the low corner
        // and yRange the high corner, both ordered by coordinate.
        int x = mapTree.terrainLayer.getInt(terrainIndex, (short)1);
        int y = mapTree.terrainLayer.getInt(terrainIndex, (short)2);

        // Sides are tested in order 0..3, so a corner point reports the first side it lies on; for
        // example, the corner (yRange[0], xRange[1]) reports 0.
        if (y == mapTree.getXRange()[1]) {
            return 0;
        } else if (x == mapTree.getYRange()[0]) {
            return 1;
        } else if (y == mapTree.getYRange()[1]) {
            return 2;
        } else if (x == mapTree.getXRange()[0]) {
            return 3;
        }
        return -1;
    }

    /**
     * Returns a mask indicating which corners are passed on the way
     * along the boundary from from to to.
     *
     * @param from the terrain index where the gap begins
     * @param to the terrain index where the gap ends
     * @return a byte containing a set bit for every corner in the cluster that the favourite intersects
     */
    private final byte cornerMask(int from, int to)
    {
        // Terrain index 0 means no vertex, and no corners are added.
        if (from == 0 || to == 0) return 0;
        byte containsClosingCorner=0;

        int fromDirection = directionOf(from, this);
        int toDirection = directionOf(to, this);

        // A point off the boundary gives no mask.
        if (fromDirection == -1 || toDirection == -1) return 0;

        // Along a side the boundary runs toward increasing first coordinate on side 0, increasing
        // second on 1, decreasing first on 2 and decreasing second on 3, matching distanceFrom. If
        // from lies ahead of to, the route wraps the whole ring.
        if (fromDirection == toDirection) {

            // Both ends lie on the same side; going backwards along it
            // passes all four corners

            boolean cornerFirst = true;
            MapLevel mapTree = this;
            int toCopy = to;
            int fromCopy = from;
            switch (fromDirection) {
              case 0:
                cornerFirst = mapTree.terrainLayer.getInt(fromCopy, (short)1)
                                  > mapTree.terrainLayer.getInt(toCopy, (short)1);
                break;
              case 1:
                cornerFirst = mapTree.terrainLayer.getInt(fromCopy, (short)2)
                                  > mapTree.terrainLayer.getInt(toCopy, (short)2);
                break;
              case 2:
                cornerFirst = mapTree.terrainLayer.getInt(fromCopy, (short)1)
                                  < mapTree.terrainLayer.getInt(toCopy, (short)1);
                break;
              case 3:
                cornerFirst = mapTree.terrainLayer.getInt(fromCopy, (short)2)
                                  < mapTree.terrainLayer.getInt(toCopy, (short)2);
                break;
              default: throw new IllegalArgumentException();
            }
            // A forward gap on a single side passes no corner, and the loop below then adds
            // nothing.
            if (cornerFirst) return 15;
        }

        // set a bit for every side passed from fromDirection to toDirection

        for (int i = fromDirection; i != toDirection; i = (i + 1) % 4)
            containsClosingCorner |= (1 << i % 4);

        return containsClosingCorner;
    }

    /** Copies the bounding box of a path segment into min and max. */
    final void getBounds(int index, int[] min, int[] max)
    {
        // index is a 1-based segment row, laid out as in buildBounds, which must have run first.
        int dimension = getDataLength();
        int j = 2 * dimension * (index - 1);
        int k = j + dimension;
        for (int i = 0; i < dimension; i++) {
            min[i] = bounds[j + i];
            max[i] = bounds[k + i];
        }
    }

    /** Expands min and max by the bounding box of a path segment. */
    final void expandBounds(int index, int[] min, int[] max)
    {
        // Same layout as getBounds; min and max are only widened.
        int dimension = getDataLength();
        int j = 2 * dimension * (index - 1);
        int k = j + dimension;

        for (int i = 0; i < dimension; i++) {
            if (bounds[j + i] < min[i]) min[i] = bounds[j + i];
            if (bounds[k + i] > max[i]) max[i] = bounds[k + i];
        }
    }

    /** Extends a box to the node corners enclosed by a favourite island. */
    final void applyCornerMask(int index, int[] minCoord, int[] maxCoord)
    {
        // index is a 1-based island row; buildBounds must have filled cornerMasks first.
        byte mask = cornerMasks[index-1];
        if (mask == 0) return;
        // Each set bit moves the box to the node's boundary on both coordinates of that corner.
        // Bit 1 is corner (yRange[0], xRange[1]), bit 2 (yRange[0], yRange[1]), bit 4 (xRange[0],
        // yRange[1]) and bit 8 (xRange[0], xRange[1]).
        if ((mask & 1) != 0) {
            maxCoord[0] = getYRange()[0];
            minCoord[1] = getXRange()[1];
        }
        if ((mask & 2) != 0) {
            maxCoord[0] = getYRange()[0];
            maxCoord[1] = getYRange()[1];
        }
        if ((mask & 4) != 0) {
            minCoord[0] = getXRange()[0];
            maxCoord[1] = getYRange()[1];
        }
        if ((mask & 8) != 0) {
            minCoord[0] = getXRange()[0];
            minCoord[1] = getXRange()[1];
        }
    }

    /**
     * Inserts a breakpoint at a boundary point, keeping the list
     * ordered by distance along the boundary.
     */
    private final void insertBreakpoint(int newLatitude, int newLongitude)
    {
        // Points not on the boundary get Integer.MAX_VALUE and are placed after every boundary
        // point.
        int distance
            = distanceFrom(newLatitude, newLongitude, getXRange(), getYRange());

        int len = breakpoints.length;

        int index = len;

        // An equal distance means the point is already listed, so duplicates are ignored.
        // Otherwise index is the first larger distance. For example, 100 among 0, 2^29, 2^30,
        // 3*2^29 goes at index 1.
        for (int i = 0; i < len; i++) {
            if (distance == breakpoints[i]) {
                return;
            } else if (distance < breakpoints[i]) {
                index = i;
                break;
            }
        }

        // The point list grows by one and its tail moves up in step with the distances, so both
        // stay parallel and ordered.
        breakpointList.appendPoint();

        int[] copy = new int[len+1];

        if (index != 0) {
            System.arraycopy(breakpoints, 0, copy, 0, index);
        }

        if (index != len) {
            breakpointList.copyPointsFrom(breakpointList, index, len-index, index+1);
            System.arraycopy(breakpoints, index, copy, index+1, len-index);
        }
        breakpointList.setX(index, newLatitude);
        breakpointList.setY(index, newLongitude);
        breakpoints = copy;
        breakpoints[index] = distance;
    }

    /**
     * Descends through the children adjacent to a side of mapTreeCopy
     * down to referenceDepth and adds breakpoints wherever a corner of
     * one node lies on the side of the other.
     */
    private void propagateBreakpoint(int referenceDepth,
                                     int oppositeStart, int oppositeEnd,
                                     int selfEnd, boolean isNegative, boolean isYEnd, MapLevel mapTreeCopy)
    {
        // At the reference depth both directions are checked: this node's boundary takes the
        // neighbour's corner coordinates, and the neighbour takes this node's. The strict
        // comparisons skip values equal to a corner, which already has a breakpoint.
        if (getMaxDepth() == referenceDepth) {
            // corners of mapTreeCopy that lie on this node's side

            if (isNegative == true) {
                // In the negative case this node's first-coordinate span, xRange[0]..yRange[0], is
                // tested against the neighbour's two side ends, placed at selfEnd on the other
                // coordinate.
                if (getXRange()[0] < oppositeStart &&
                    getYRange()[0] > oppositeStart)
                {
                    insertBreakpoint(oppositeStart, selfEnd);
                }
                if (getXRange()[0] < oppositeEnd &&
                    getYRange()[0] > oppositeEnd)
                {
                    insertBreakpoint(oppositeEnd, selfEnd);
                }
            } else {
                if (getXRange()[1] < oppositeStart &&
                    getYRange()[1] > oppositeStart)
                {
                    insertBreakpoint(selfEnd, oppositeStart);
                }
                if (getXRange()[1] < oppositeEnd &&
                    getYRange()[1] > oppositeEnd)
                {
                    insertBreakpoint(selfEnd, oppositeEnd);
                }
            }

            // corners of this node that lie on mapTreeCopy's side

            if (isNegative == true) {
                // Here this node's low-corner values are tested against the neighbour's
                // first-coordinate span and added to the neighbour's list.
                int ax = getXRange()[0];
                int ay = getYRange()[0];
                if (mapTreeCopy.getXRange()[0] < ax &&
                    mapTreeCopy.getYRange()[0] > ax)
                {
                    mapTreeCopy.insertBreakpoint(ax, selfEnd);
                }
                if (mapTreeCopy.getXRange()[0] < ay &&
                    mapTreeCopy.getYRange()[0] > ay)
                {
                    mapTreeCopy.insertBreakpoint(ay, selfEnd);
                }
            } else {
                int ax = getXRange()[1];
                int ay = getYRange()[1];
                if (mapTreeCopy.getXRange()[1] < ax &&
                    mapTreeCopy.getYRange()[1] > ax)
                {
                    mapTreeCopy.insertBreakpoint(selfEnd, ax);
                }
                if (mapTreeCopy.getXRange()[1] < ay &&
                    mapTreeCopy.getYRange()[1] > ay)
                {
                    mapTreeCopy.insertBreakpoint(selfEnd, ay);
                }
            }

        } else {
            // Above the reference depth the search descends only into children that strictly
            // overlap the side's span and whose edge lies on selfEnd; isYEnd chooses whether the
            // child's xRange or yRange is compared.
            for (int i = 0; i < children.length; i++) {
                if (children[i] == null) continue;
                MapLevel mapTree = (MapLevel)children[i];

                // descend into children that overlap the range and touch the side

                if (isNegative == true) {
                    if (mapTree.getXRange()[0] < oppositeEnd &&
                        mapTree.getYRange()[0] > oppositeStart &&
                        (isYEnd == true && mapTree.getXRange()[1] == selfEnd ||
                         isYEnd == false && mapTree.getYRange()[1] == selfEnd))
                    {
                        mapTree.propagateBreakpoint(referenceDepth,
                            oppositeStart, oppositeEnd, selfEnd, isNegative,
                            isYEnd, mapTreeCopy);
                    }
                } else {
                    if (mapTree.getXRange()[1] < oppositeEnd &&
                        mapTree.getYRange()[1] > oppositeStart &&
                        (isYEnd == true && mapTree.getXRange()[0] == selfEnd ||
                         isYEnd == false && mapTree.getYRange()[0] == selfEnd))
                    {
                        mapTree.propagateBreakpoint(referenceDepth,
                            oppositeStart, oppositeEnd, selfEnd, isNegative,
                            isYEnd, mapTreeCopy);
                    }
                }
            }
        }
    }

    /**
     * Starts the breakpoint list with the four corners of this node and
     * adds the breakpoints shared with neighbouring nodes.
     */
    final void initBreakpoints()
    {
        // start with the four corners

        breakpointList = new PointArray(4);
        // Distances are measured along the boundary, each side spanning its own 2^29 band, so the
        // four corners start at 0, 2^29, 2^30 and 3 * 2^29.
        breakpoints = new int[4];

        breakpointList.setX(0, getXRange()[0]);
        breakpointList.setY(0, getXRange()[1]);
        breakpoints[0] = 0;

        breakpointList.setX(1, getYRange()[0]);
        breakpointList.setY(1, getXRange()[1]);
        breakpoints[1] = 1 << 29;

        breakpointList.setX(2, getYRange()[0]);
        breakpointList.setY(2, getYRange()[1]);
        breakpoints[2] = 1 << 30;

        breakpointList.setX(3, getXRange()[0]);
        breakpointList.setY(3, getYRange()[1]);
        breakpoints[3] = (1 << 30) + (1 << 29);

        // for each side, find the nearest ancestor not sharing it

        MapLevel qv = this;

        // The climb stops at the first ancestor whose xRange[0] differs; that side lies strictly
        // inside it, so its subtree holds the nodes across the side. With no such ancestor the
        // side is on the outer edge and nothing is added.
        while (qv != null && qv.getXRange()[0] == getXRange()[0]) {
            qv = (MapLevel)qv.parent;
        }
        if (qv != null) {
            // The neighbours are searched across the side on which this node's second coordinate
            // equals xRange[0]... the side is passed as the xRange[1]..yRange[1] span with selfEnd
            // xRange[0], non-negative and not isYEnd.
            qv.propagateBreakpoint(getMaxDepth(), getXRange()[1], getYRange()[1], getXRange()[0], false, false, this);
        }

        qv = this;
        // The same climb for the side at yRange[0], with isYEnd set.
        while (qv != null && qv.getYRange()[0] == getYRange()[0]) {
            qv = (MapLevel)qv.parent;
        }
        if (qv != null) {
            qv.propagateBreakpoint(getMaxDepth(), getXRange()[1], getYRange()[1], getYRange()[0], false, true, this);
        }

        qv = this;
        // The negative cases handle the sides at the high corner, passing the low corner's values
        // as the span.
        while (qv != null && qv.getXRange()[1] == getXRange()[1]) {
            qv = (MapLevel)qv.parent;
        }
        if (qv != null) {
            qv.propagateBreakpoint(getMaxDepth(), getXRange()[0], getYRange()[0], getXRange()[1], true, false, this);
        }

        qv = this;
        while (qv != null && qv.getYRange()[1] == getYRange()[1]) {
            qv = (MapLevel)qv.parent;
        }
        if (qv != null) {
            qv.propagateBreakpoint(getMaxDepth(), getXRange()[0], getYRange()[0], getYRange()[1], true, true, this);
        }
    }

    /**
     * Returns the distance of a boundary point along the node's
     * boundary, each side starting at a multiple of 1 << 29.
     */
    private static int distanceFrom(int lat, int lon, int[] xRange, int[] yRange)
    {
        // Sides are tested in boundary order. For example, with xRange 0,0 and yRange 100,100, the
        // point (100, 40) gives 2^29 + 40 and (30, 100) gives 2^30 + 70.
        if (lon == xRange[1]) {
            return lat-xRange[0];
        } else if (lat == yRange[0]) {
            return (lon+(1<<29))-xRange[1];
        } else if (lon == yRange[1]) {
            return (1<<30)+(yRange[0]-lat);
        } else if (lat == xRange[0]) {
            return (1<<30)+(1<<29)+(yRange[1]-lon);
        }
        // Integer.MAX_VALUE marks a point on no side of the node.
        return Integer.MAX_VALUE;
    }

    /** Returns the boundary distance of a terrain point. */
    final int getDistance(int index)
    {
        // Terrain members 1 and 2 are passed as the first and second coordinate, the order
        // distanceFrom expects.
        int x = terrainLayer.getInt(index, (short)1);
        int y = terrainLayer.getInt(index, (short)2);
        return distanceFrom(x, y, getXRange(), getYRange());
    }
}
