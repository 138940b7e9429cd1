/*
 * Identifies one tile request by its x, y and layer dataset, with its stream and buffers.
 */
package unnamed;

import java.io.InputStream;

final class TileKey {
    int tileX;
    int tileY;
    QuadTreeNode layer;
    InputStream stream;
    QuadTreeNode altLayer;
    int extentX;
    int extentY;
    Extent tileData;
    Extent tileBuffer;

    /**
     * Datasets are compared by reference, not by name.
     */
    final boolean equalsTile(TileKey other) {
        return tileX == other.tileX && tileY == other.tileY && layer.dataset == other.layer.dataset;
    }

    final String buildUrl(TileLoader function) {
        return TileLoader.cacheKeyOf(function, layer.dataset.name, tileX, tileY);
    }

}
