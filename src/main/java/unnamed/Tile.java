/*
 * Draws one tile, picked by index, from a TiledImage strip at a position with top/left or
 * bottom/right anchoring, and tests whether a point hits it with an inset margin. Nothing is drawn
 * or hit while the strip's image is the shared placeholder. A static heapSort orders the start of
 * a Sortable array in ascending order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
    private int tileIndex;
    public int inset;
    private TiledImage tileSet;
    public int anchorX = Graphics.LEFT;
    public int anchorY = Graphics.TOP;
    public int x = 0;
    public int y = 0;

    public Tile(TiledImage tileSet, int inset, int tileIndex, byte mode) {
        this(tileSet, inset, tileIndex);
    }

    public Tile(TiledImage tileSet, int inset, int tileIndex) {
        // Only the upper bound is checked.
        if(tileIndex >= tileSet.getNumTiles()) {
            throw new IllegalArgumentException("tileIndex must be < numTiles");
        } else {
            this.tileSet = tileSet;
            this.tileIndex = tileIndex;
            this.inset = inset;
        }
    }

    public final void setTileSize(int width, int height) {
        this.tileSet.loadTile(width, height);
    }

    public final void setTop(int top) {
        // Anchoring at the bottom draws the tile above the given line, e.g. top 100 with inset 3
        // puts its bottom edge at 97.
        this.y = top - this.inset;
        this.anchorY = Graphics.BOTTOM;
    }

    public final void setLeft(int left) {
        // Anchoring at the right likewise puts the tile's right edge at left - inset.
        this.x = left - this.inset;
        this.anchorX = Graphics.RIGHT;
    }

    public final void paint(Graphics graphics) {
        Image image;
        if((image = this.tileSet.getImage()) == null) {
            return;
        }
        if(image == TiledImage.placeholder) {
            return;
        }
        // Tiles lie side by side in one row of the strip, so index 3 with tile width 16 is read
        // from x = 48.
        graphics.drawRegion(image, this.tileSet.getTileWidth() * this.tileIndex, 0, this.tileSet.getTileWidth(), this.tileSet.getTileHeight(), 0, this.x, this.y, this.anchorX | this.anchorY);
    }

    public final boolean contains(int px, int py) {
        if(this.tileSet.getImage() == TiledImage.placeholder) {
            return false;
        }
        // The box is the drawn tile grown by inset on each side. For example, left anchoring at x
        // 10 with inset 2 and width 16 gives left 8 and right 28 before the right-anchor shift is
        // applied.
        int left = this.anchorX == Graphics.LEFT?this.x - this.inset:this.x - this.inset - this.tileSet.getTileWidth();
        int top = this.anchorY == Graphics.TOP?this.y - this.inset:this.y - this.inset - this.tileSet.getTileHeight();
        int right = left + this.tileSet.getTileWidth() + 2 * this.inset;
        int bottom = top + this.tileSet.getTileHeight() + 2 * this.inset;
        // Edges are inclusive, so a point exactly on the grown border counts as a hit.
        if(px < left) {
            return false;
        }
        if(px > right) {
            return false;
        }
        if(py < top) {
            return false;
        }
        if(py > bottom) {
            return false;
        }
        return true;
    }

    private Tile() {}

    /** Heap-sorts the first count items into ascending order by compareTo. */
    public static void heapSort(Sortable[] items, int count) {
        if(count <= 1) {
            return;
        }
        // Builds a max-heap over items[0..last] by sifting down every parent, from count / 2 - 1
        // down to 0; count must not exceed items.length.
        int last = count - 1;
        int start = count / 2;
        do {
            start--;
            int root = start;
            int parent;
            do {
                parent = root;
                int left = (root << 1) + 1;
                int right = (root << 1) + 2;
                if(left <= last && items[left].compareTo(items[parent]) > 0) {
                    root = left;
                }
                if(right <= last && items[right].compareTo(items[root]) > 0) {
                    root = right;
                }
                if(root != parent) {
                    Sortable swap = items[root];
                    items[root] = items[parent];
                    items[parent] = swap;
                }
            } while(root != parent);
        } while(start > 0);
        // Each pass swaps the current maximum to items[end] and sifts the new root down within
        // items[0..end-1]. For example, [1,3,2] becomes the heap [3,1,2], then [2,1,3], then
        // [1,2,3]. Equal items may change order.
        int end = count;
        do {
            last--;
            end--;
            Sortable top = items[end];
            items[end] = items[0];
            items[0] = top;
            int root = 0;
            int parent;
            do {
                parent = root;
                int left = (root << 1) + 1;
                int right = (root << 1) + 2;
                if(left <= last && items[left].compareTo(items[parent]) > 0) {
                    root = left;
                }
                if(right <= last && items[right].compareTo(items[root]) > 0) {
                    root = right;
                }
                if(root != parent) {
                    Sortable swap = items[root];
                    items[root] = items[parent];
                    items[parent] = swap;
                }
            } while(root != parent);
        } while(end > 1);
    }
}
