/*
 * Holds one final TileLoader reference, set by its package-private constructor.
 */
package unnamed;

public final class AppRef {	
	final TileLoader config;
	AppRef(TileLoader config) {
		this.config = config;
	}
}
