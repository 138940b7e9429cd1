/*
 * Checked exception, with or without a message; TileNode.afterSlot throws it when a compact
 * dataset header has fewer than five items.
 */
package unnamed;

public final class DataFormatException extends Exception {

	public DataFormatException() {
	}

	public DataFormatException(String message) {
		super(message);
	}

}
