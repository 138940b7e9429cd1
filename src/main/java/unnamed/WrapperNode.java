/*
 * Cursor that forwards navigation, key, index, end state, store and entry queries to an inner
 * cursor, so subclasses override only what they change. Wrappers may nest: getInnermost follows
 * the chain to the first cursor that is not a wrapper, and unwrapAndClose recurses the same way
 * before advancing that cursor once.
 */
package unnamed;

public abstract class WrapperNode extends BaseCursor {

	public BaseCursor inner;

	public WrapperNode(BaseCursor inner) {
		super ();
		this.inner = inner;
	}

	@Override
	public void next() {
		inner.next();
	}
	
	@Override
	public TypeDescriptor getKey() {
		return inner.getKey();
	}
	
	public final int index() {
		return inner.index();
	}

	public final boolean hasEnded() {
		return inner.hasEnded();
	}
	
	@Override
	public final Dataset2 getStore() {
		return inner.getStore();
	}

	public void unwrapAndClose() throws DataFormatException {
		// Does nothing when no inner cursor is set.
		if (inner != null) {
			if (inner instanceof WrapperNode) {
				((WrapperNode) inner).unwrapAndClose();
			} else {
				inner.next();
			}
		}
	}
	
	@Override
	public final Projection getEntry() {
		return inner.getEntry();
	}

	
	@Override
	public final boolean allowsSplit() {
		return true;
	}

	/**
	 * Returns the cursor beneath the chain of nested wrappers.
	 */
	@Override
	public final BaseCursor getInnermost() {
		WrapperNode result = this;
		// Stops at the last wrapper whose inner is null or not a wrapper: A wrapping B wrapping
		// plain C ends at B and returns C.
		for (WrapperNode current = this; current != null; current = (WrapperNode) result.inner) {
			result = current;
			BaseCursor next;
			if ((next = current.inner) == null || !(next instanceof WrapperNode))
				break;
		}
		return result.inner;
	}

	
}
