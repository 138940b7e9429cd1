package unnamed;

/**
 * This class implements the combination of a quadtree Cursor, which visits nodes,
 * and a range query cursor.
 *
 */
final class RangeCursor extends AbstractCursor {
    /**
     * level of detail to render
     */
    private final int lod;
    /**
     * zoom level index
     */
    private final short zoomLevel;

    private final boolean dedupe;

    private final boolean removeDups;
    /**
     * List of visited nodes.
     */
    final ObjectList table;
    /**
     * Row index of current node
     */
    private int rowIndex;
    /**
     * Coordinates filled in by the painter, compared against the query keys and values.
     */
    private final int[] lastKeys, lastValues;
    /**
     * These are the query bounds that each painted sample is tested against when dedupe is set.
     */
    private final int[] keys, values;
    /**
     * Index of the current sample in the current range
     */
    private int sampleIndex;

    private final boolean includeEnds;
    /**
     * The current range column in the current row in the result set.
     */
    private ClassTable currentRange;
    /**
     * The current dataset
     */
    private final GeoDataset dataset;

    /**
     * Create a range cursor that returns all ranges in the table
     *
     * @param lod    level of detail
     * @param table  result set of range query on tree
     * @param column integer column number
     * @param dedupe check each sample against the query keys and values
     */
    public RangeCursor(ObjectList table, short column, int lod, GeoDataset dataset, int keys[], int values[],
                       boolean includeEnds, boolean dedupe, boolean removeDups) {
        // the current row
        this.table = table;
        rowIndex = 0;
        // index of start of current range
        sampleIndex = 0;

        // name of the class and range column to take
        zoomLevel = column;
        currentRange = null;

        this.lod = lod;
        this.dataset = dataset;
        this.keys = keys;
        this.values = values;
        this.includeEnds = includeEnds;
        this.dedupe = dedupe;
        this.removeDups = removeDups;
        if (dedupe) {
            // The buffers exist only when dedupe is set. Both are sized from keys.length.
            lastKeys = new int[keys.length];
            lastValues = new int[keys.length];
        } else {
            lastKeys = null;
            lastValues = null;
        }
        // Positions the cursor on the first row that has a range. currentRange stays null only if
        // no row has one.
        seekValid();
    }

    /**
     * Fill the painter with samples from this set of items.  If there is no data member, we return false.
     *
     * @param it
     * @return true if painter was filled, false if painted is empty
     */
    public final boolean accepts(AbstractPainter it) {
        while (true) {
            // fail when at end
            if (rowIndex >= table.size) {
                return false;
            }
            // get at least 1 sample from current range
            if (sampleIndex >= currentRange.lengths[0]) {
                ++rowIndex;
                // seekValid skips rows without a range, and sampleIndex restarts at 0 for the new
                // row.
                seekValid();
                sampleIndex = 0;
                continue;
            }
            it.assign(currentRange, (QuadTreeNode)table.items[rowIndex], (short) 0, sampleIndex, (short) 0);
            /* successful read. Advance to next record. Remember
            * that next row may not exist. */
            ++sampleIndex;
            if (!dedupe) {
                // Without dedupe, every sample is accepted as soon as it is assigned.
                break;
            }
            // The local names are swapped: the locals lastKeys and lastValues hold the query
            // bounds, and otherKeys and otherValues are the buffers that the painter fills.
            int lastKeys[] = this.keys;
            int lastValues[] = this.values;
            int otherKeys[] = this.lastKeys;
            int otherValues[] = this.lastValues;
            it.setCoordinatePairs(otherKeys,otherValues);
            // Returns true only when the sample overlaps the query; otherwise the loop moves on to
            // the next sample.
            if (MapLevel.overlaps(lastKeys, lastValues, otherKeys, otherValues)) {
                return true;
            }
       }
       return true;
    }

    public final GeoDataset getNode() {
        return dataset;
    }

    public final int getIndex() {
        return lod;
    }

    /**
     * Reset the cursor to the first value
     */
    public final void reset() {
        // the current row
        rowIndex = 0;
        // index of start of current range
        sampleIndex = 0;

        currentRange = null;
        seekValid();
    }

    /**
     * Seeks to the next valid range.
     */
    private void seekValid() {
        while (rowIndex < table.size) {
            currentRange = ((QuadTreeNode) table.items[rowIndex]).getRange(zoomLevel);
            // if there is no data
            if (currentRange == null) {
                ++rowIndex;
            } else {
                break;
            }
        }
        // Bounds are built only when dedupe is set, and only for the row the cursor now points at.
        if ((rowIndex < table.size) && (dedupe)) {
            ((MapLevel)table.items[rowIndex]).buildBounds();
        }
    }

    public final TypeDescriptor getBounds() {
        return dataset.getClassById(zoomLevel);
    }

    public final boolean isValid() {
        return includeEnds;
    }

    public final boolean isDone() {
        return removeDups;
    }

    public final AbstractPainter getCurrent() {
        if (dataset.hasGrid()) {
            // A new painter is created on every call; its type depends on whether the dataset has
            // a grid.
            return new Interpolator();
        } else {
            return new ArrayExpression();
        }
    }
    
}
