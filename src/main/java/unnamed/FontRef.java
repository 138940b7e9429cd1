/*
 * Public holder of one final Dataset2 reference, set at construction.
 */
package unnamed;

public final class FontRef {
	public final Dataset2 state;
	public FontRef(Dataset2 state) {
		this.state = state;
	}
}
