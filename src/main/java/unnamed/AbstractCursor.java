/*
 * Abstract cursor contract over painters and nodes, with one final position test built on the
 * subclass hooks.
 */
package unnamed;

public abstract class AbstractCursor {

    public abstract boolean accepts(AbstractPainter painter);

    public abstract AbstractPainter getCurrent();

    public abstract void reset();

    public abstract int getIndex();

    /**
     * True when the cursor is done, or when it is valid and at the given index; a done cursor
     * matches any index.
     */
    public final boolean isAt(int index) {
        if (this.getIndex() != index || !this.isValid()) {
            if (!this.isDone()) {
                return false;
            }
        }

        return true;
    }

    public abstract boolean isValid();

    public abstract boolean isDone();

    public abstract Dataset2 getNode();

    public abstract TypeDescriptor getBounds();

    public boolean canSkip() {
        return false;
    }
}
