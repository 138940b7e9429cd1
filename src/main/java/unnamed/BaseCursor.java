package unnamed;

/**
 * Abstract cursor over a Dataset2; it can be positioned on a Projection and then stepped forward.
 */
public abstract class BaseCursor {

	BaseCursor() {
	}

	public abstract Projection getEntry();

	public abstract boolean moveTo(Projection start) throws DataFormatException;

	public abstract void next();

	public abstract int index();

	/**
	 * True only if the cursor has ended and its index is not greater than target.
	 */
	public final boolean isAtOrBefore(int target) {
		return (index() <= target && hasEnded());
	}

	public abstract boolean hasEnded();

	public abstract Dataset2 getStore();
	
	public abstract TypeDescriptor getKey();

	/**
	 * Splitting is off by default; subclasses can enable it.
	 */
	public boolean allowsSplit() {
		return false;
	}

	/**
	 * The cursor that does the real work beneath any wrappers; a plain cursor is its own.
	 */
	public BaseCursor getInnermost() {
		return this;
	}
}
