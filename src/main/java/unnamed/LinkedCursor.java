package unnamed;

/**
 * LinkedCursor keeps a second <code>RoutePosition</code> that holds the position before the last advance.
 */
final class LinkedCursor extends RoutePosition {

    /**
     * Flag copied along with the position.
     */
    boolean flag;

    /**
     * Position before the last advance.
     */
    final RoutePosition inner = new RoutePosition(this);

    LinkedCursor(final Route route) {
        super(route);
        flag = false;
    }

    /**
     * Copies the state of the specified position.
     */
    final void copyFrom(final LinkedCursor cursor) {
        super.copyFrom(cursor);
        // inner is copied too, so the copy also keeps its position from before the last advance.
        inner.copyFrom(cursor.inner);
        flag = cursor.flag;
    }

    final boolean advance() {
        // Snapshot taken before super.advance, so inner holds the prior position even when advance
        // returns false.
        inner.copyFrom(this);
        return super.advance();
    }

    final synchronized void reset() {
        super.reset();
        // Right after reset, inner equals the current position.
        inner.copyFrom(this);
    }

    /**
     * Returns the current class, with -1 mapped to 0.
     */
    final short currentClass() {
        if (super.currentClass() == -1) {
            return 0;
        }
        return super.currentClass();
    }
}
