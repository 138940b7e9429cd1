package unnamed;

import java.io.InputStream;

final class CacheKey {
	final TileNode owner;
	final int startX, endX;
	final short kind;
	int position;
	InputStream stream;
	TileNode target;
	Shape first, second;

	/**
	 * Only startX, endX and the owner's dataset decide equals and hashCode. kind and the mutable
	 * fields can change while a key sits in a map.
	 */
	CacheKey(TileNode owner, int startX, int endX, short kind) {
		super();
		this.owner = owner;
		this.startX = startX;
		this.endX = endX;
		this.kind = kind;
	}

	// key values are compared by identity, not by value
	final boolean matchesKey(CacheKey key) {
		return startX == key.startX && endX == key.endX
				&& owner.getStore() == key.owner.getStore();
	}

	public final boolean equals(Object key) {
		return key instanceof CacheKey ? matchesKey((CacheKey) key)
				: false;
	}

	public final int hashCode() {
		return startX ^ endX ^ owner.getStore().hashCode();
	}
}
