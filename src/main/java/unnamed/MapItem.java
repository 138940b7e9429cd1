package unnamed;

/**
 * A symbol of a SymbolLayer, placed in map coordinates.
 */
public interface MapItem {
    void draw(GraphicsPainter painter, Projection2 projection);

    /** The item's box in map coordinates, in the caller's arrays. */
    void getBounds(int[] topLeft, int[] bottomRight, Projection2 projection);
}
