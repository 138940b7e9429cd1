/*
 * Holds a key, a count that starts at zero and an ImageBuffer payload.
 */
package unnamed;

final class Slot {
	String key;
	int count = 0;

	ImageBuffer payload;

	Slot() {
	}
}
