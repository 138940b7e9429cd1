package unnamed;

/**
 * Iterator for iterating over selected tiles.
 * 
 * The {@link TileIterator} skips any tiles/
 * rows in tiles that do not match the tile
 * filter.
 */
public final class TileIterator extends WrapperNode {
    /** Minimum count for a column to be selected. */
    private final short minLevel;

    /** Maximum count for a column to be selected. */
    private final short maxLevel;

    /** The current zoom level. */
    private short zoomLevel;

    /** The number of entries counted for each column of each tile. */
    private byte[][] tileCounts;

    /** The tiles whose data will be selected. */
    private ObjectList tiles;

    /** The index for the current tile. */
    private int tileIndex;

    /** The column index in the current tile. */
    private int columnIndex;

    /** The data block for the current tile. */
    private DataBlock currentData;

    /** The current tile. */
    private TileNode currentTile;

    /** The current image container. */
    private DataBlock currentImage;

    /**
     * max is clamped to 32767 so it fits a short; min is cast as is, so values outside the short
     * range wrap.
     */
    public TileIterator(BaseCursor cursor, int min, int max) throws DataFormatException {
        super(cursor);
        minLevel = (short) min;
        maxLevel = (max > Short.MAX_VALUE) ? Short.MAX_VALUE : (short) max;
        tileIndex = 0;
        columnIndex = 0;
        currentData = null;
        zoomLevel = 0;
        countTiles();
    }

    @Override
    public final void unwrapAndClose() throws DataFormatException {
        // Unwrapping changes the innermost cursor, so the column counts are rebuilt for it.
        super.unwrapAndClose();
        countTiles();
    }

    /**
     * Count the number of entries in each column of each tile
     * for the current zoom level.
     */
    private void countTiles() throws DataFormatException {
        TileCursor tileCursor = (TileCursor) getInnermost();
        if (tileCursor == null) {
            tiles = null;
        } else {
            tiles = tileCursor.children;
        }
        if (tiles == null) {
            return;
        }

        tileIndex = 0;
        columnIndex = 0;
        zoomLevel = inner.getKey().typeCode;

        // For fast lookup of the number of columns used, we create
        // a cache of tile counts for the current zoom level.
        tileCounts = new byte[tiles.size][];
        for (int i = 0; i < tiles.size; i++) {
            DataBlock image;
            if ((image =((TileNode) tiles.elements[i]).findSlot(zoomLevel)) != null) {
                // One counter per column of the tile's data at this zoom level; counters are
                // bytes, so each holds at most 127.
                tileCounts[i] = new byte[image.counts[0]];
            } else {
                tileCounts[i] = null;
            }
        }

        Projection entry = inner.getEntry();
        int i = 0;
        // Walks every entry of the inner cursor; the previous entry's tile index is tried first,
        // and the other tiles are scanned only on a miss.
        while (inner.moveTo(entry)) {
            TileNode tile = (TileNode) entry.getSource();
            int found;
            if (((TileNode) tiles.elements[i]) != tile) {
                int scan = 0;
                while (true) {
                    if (scan >= tiles.size) {
                        throw new Error("Tile not found");
                    }
                    if (((TileNode) tiles.elements[scan]) == tile) {
                        found = scan;
                        break;
                    }
                    scan++;
                }
            } else {
                found = i;
            }
            i = found;
            // The decoded key is a 1-based column number, so key 1 counts into column 0.
            tileCounts[i][Cluster.decodeKey(entry.getLong()) - 1]++;
        }
        advanceTile();
    }

    /**
     * Set the current tile to the next tile which has data for the
     * current zoom level.
     */
    private void advanceTile() {
        // Skips tiles with no data for the zoom level; when none is left, tileIndex equals
        // tiles.size and the current tile keeps its old value.
        while (tileIndex < tiles.size) {
            currentData = ((TileNode) (tiles.elements[tileIndex])).findSlot(zoomLevel);
            if (currentData != null) {
                break;
            }
            tileIndex++;
        }

        if (tileIndex < tiles.size) {
            currentTile = (TileNode) (tiles.elements[tileIndex]);
            currentImage = currentData;
        }
    }

    @Override
    public final boolean moveTo(Projection entry) throws DataFormatException {
        // Yields only columns whose count lies within minLevel and maxLevel, both inclusive.
        while (tileIndex < tiles.size) {
            if (columnIndex >= currentData.counts[0]) {
                tileIndex++;
                advanceTile();
                columnIndex = 0;
                continue;
            }
            int tileCount = (int) tileCounts[tileIndex][columnIndex];
            if ((tileCount >= minLevel) && (tileCount <= maxLevel)) {
                entry.assign(currentImage, currentTile, (short) 0, columnIndex, (short) 0, null);
                columnIndex++;
                return true;
            }
            columnIndex++;
        }
        return false;
    }

    @Override
    public final void next() {
        // Restarts from the first tile without recounting; counts are rebuilt only by countTiles.
        tileIndex = 0;
        columnIndex = 0;
        advanceTile();
    }
}
