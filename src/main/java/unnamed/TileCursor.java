/*
 * Iterates the rows of one zoom slot across a list of TileNodes. seek advances index to the next
 * child whose findSlot(zoom) returns a block. moveTo steps subIndex through that block's rows,
 * loading each into the given Projection. In paired mode each entry's transformed bounds are
 * checked against the requested bounds, and entries outside are skipped. next rewinds to the first
 * child with data.
 */
package unnamed;

final class TileCursor extends BaseCursor {

	final ObjectList children;
	private int index;
	private int subIndex;
	private final short zoom;
	private DataBlock current;
	private final int style;
	private final Dataset2 source;

	private final int[] lowBounds;
	private final int[] highBounds;
	private final boolean enabled;
	private final boolean paired;
	private final int[] tmpLow;
	private final int[] tmpHigh;

	public TileCursor(ObjectList children, short zoom, int style, Dataset2 store, int[] ptlowerBounds, int[] ptupperBounds, boolean enabled, boolean paired) {
		this.children = children;
		index = 0;
		subIndex = 0;
		this.zoom = zoom;
		this.style = style;
		current = null;
		this.source = store;
		this.lowBounds = ptlowerBounds;
		this.highBounds = ptupperBounds;
		this.enabled = enabled;
		this.paired = paired;
		// Scratch arrays sized like the lower bounds receive each entry's transformed bounds; they
		// exist only in paired mode.
		if (paired) {
			tmpLow = new int[ptlowerBounds.length];
			tmpHigh = new int[ptlowerBounds.length];
		} else {
			tmpLow = null;
			tmpHigh = null;
		}
		// Positions on the first child with data so moveTo can read current straight away.
		seek();
	}

	public final boolean moveTo(final Projection buffer) {
		while (true) {
			if (index >= children.size)
				return false;
			// When current is exhausted, seek moves on. If it runs past the end, current may be
			// null, but the size check above returns first on the next iteration.
			if (subIndex >= current.counts[ 0]) {
				index++;
				seek();
				subIndex = 0;
			} else {
		buffer.assign(current, (TileNode) children.elements[index], (short) 0, subIndex, (short) 0, null);
				subIndex++;
				if (!paired)
					return true;
				// in paired mode only entries inside the requested bounds are returned
				buffer.transformPoint(tmpLow, tmpHigh);
				if (MultiLanguage.allInside(lowBounds, highBounds, tmpLow, tmpHigh))
					return true;
			}
		}
	}

	public final Dataset2 getStore() {
		return source;
	}

	/**
	 * Returns the style given at construction, not the position.
	 */
	public final int index() {
		return style;
	}

	public final void next() {
		index = 0;
		subIndex = 0;
		current = null;
		seek();
	}

	public final TypeDescriptor getKey() {
	 TypeDescriptor type	=	source.getClassByIndex(zoom);
		return	type;
	}
		
	/**
	 * Returns the enabled flag given at construction.
	 */
	public final boolean hasEnded() {
		return enabled;
	}
		
	public final Projection getEntry() {
		return source.createCursor();
	}
		
	/**
	 * Children without a block for this zoom are skipped. In paired mode the child found is cast
	 * to TileNode2, so paired cursors need TileNode2 children.
	 */
	private void seek() {
		while (index < children.size) {
			current = ((TileNode) children.elements[index]).findSlot(zoom);
			if (current != null) {
				break;
			}
			index++;
		}
		if (index < children.size && paired) {
			((TileNode2) children.elements[index]).buildBounds();
		}
	}
}
