/*
 * Picks out the cells of a RangeCursor table's tiles whose symbol count lies between minLevel and
 * maxLevel, both 1, so only symbols seen exactly once are returned. onRelease builds a count row
 * per tile from every value the inner cursor accepts, then accepts walks tiles and cells through
 * the shared tileIndex and cellIndex, and advanceTile skips tiles with no level table for the
 * current tile set.
 */
package unnamed;

public final class TileLevelIterator extends DelegatingNode {
  private final short maxLevel;
  private final short minLevel;

  private short tileSetId;
  private ObjectList tiles;
  private int tileIndex;
  private int cellIndex;
  private byte[][] counts; /* [tile idx] [symbol idx] = count */

  private ClassTable currentTileData;
  private QuadTreeNode currentTile;
  private ClassTable tileData;

  public TileLevelIterator(AbstractCursor input) {
    super(input);
    minLevel = 1; maxLevel = 1;
    tileIndex = 0; cellIndex = 0; currentTileData = null; tileSetId = 0;
    // Counts are built at once, not left for a later release.
    onRelease();
  }

  protected final void onRelease() {
    RangeCursor rc = (RangeCursor)getSource();
    tiles = rc == null ? null : rc.table;
    // With no table, counts stays null and the indexes stay at zero.
    if (tiles == null) return;

    tileIndex = 0; cellIndex = 0; tileSetId = inner.getBounds().getId();
    counts = new byte[tiles.size][];
    for (int i = 0; i < tiles.size; ++i) {
      QuadTreeNode t = (QuadTreeNode)tiles.items[i];
      ClassTable edges = t.getLevelTable(tileSetId);
      if (edges != null) {
        // One byte per cell; tiles with no level table get a null row.
        counts[i] = new byte[edges.lengths[0]];
      } else counts[i] = null;
    }
    ValueCursor v = inner.getCurrent();
    int ti = 0;
    while (inner.accepts(v)) {
      QuadTreeNode tile = v.getTile();
      // The last tile index is cached and searched again only when the tile changes; a tile
      // missing from the table is an Error.
      if (tiles.items[ti] != tile) {
        int found = -1;
        for (int f = 0; f < tiles.size; ++f)
          if (tiles.items[f] == tile) { found = f; break; }
        if (found == -1) throw new Error("Tile not found");
        ti = found;
      }
      // The low 22 bits hold a 1-based symbol id, so id n is counted at index n - 1.
      int symbolId = (int)v.getLongValue() & 0x3fffff;
      // Counts stop at 127 instead of wrapping to a negative byte.
      if (counts[ti][symbolId - 1] != Byte.MAX_VALUE) counts[ti][symbolId - 1]++;
    }
    advanceTile();
  }

  private void advanceTile() {
    while (tileIndex < tiles.size) {
      QuadTreeNode t = (QuadTreeNode)tiles.items[tileIndex];
      currentTileData = t.getLevelTable(tileSetId);
      if (currentTileData == null) tileIndex++;
      else break;
    }
    // Past the last tile, currentTile and tileData keep their earlier values.
    if (tileIndex < tiles.size) {
      currentTile = (QuadTreeNode)tiles.items[tileIndex];
      tileData = currentTileData;
    }
  }

  public final boolean accepts(ValueCursor output) {
    while (tileIndex < tiles.size) {
      if (cellIndex >= currentTileData.lengths[0]) {
        tileIndex++; advanceTile(); cellIndex = 0;
        continue;
      }
      // Cells with a count of 0 or more than 1 are skipped.
      if (counts[tileIndex][cellIndex] < minLevel || counts[tileIndex][cellIndex] > maxLevel) {
        cellIndex++; continue;
      }
      output.assign(tileData, currentTile, (short)0, cellIndex, (short)0);
      // Advancing after a match lets the next call resume at the following cell.
      cellIndex++;
      return true;
    }
    return false;
  }

  public final void reset() {
    // Rewinds without recounting, reusing the counts from onRelease.
    tileIndex = 0; cellIndex = 0;
    advanceTile();
  }

}
