package unnamed;

/**
 * An item that Tile.heapSort orders; the sign convention is the one the implementations choose.
 */
public interface Sortable {

	int compareTo(Sortable other);
}
