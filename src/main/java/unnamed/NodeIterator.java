package unnamed;

import java.util.NoSuchElementException;

/**
 * Iterator over the nodes of a {@link unnamed.DoublyLinkedList}.
 */
final class NodeIterator {

    /**
	 * The list being operated upon
	 */
    private final DoublyLinkedList list;

    /**
	 * The node that will be returned by a call to {@link #next}
	 */
    private Node next;

    /**
	 * The last node that was returned by {@link #next}.
	 */
    private Node lastReturned;

    /**
	 * Creates an iterator with the given position.
	 */
    private NodeIterator(DoublyLinkedList list, Node next, Node lastReturned) {
        this.list = list;
        this.next = next;
        this.lastReturned = lastReturned;
    }

    /**
	 * Create a {@link unnamed.NodeIterator} over the values in
	 * the given {@link unnamed.DoublyLinkedList}.
	 * <p>
	 * The given int specifies the index of the first element that would be
	 * returned by an initial call to {@link #next}.
	 * </p>
	 * 
	 * @param list
	 *            The list to iterator over
	 * @param index
	 *            The index of the element to be returned by the first call to
	 *            next()
	 */
    NodeIterator(DoublyLinkedList list, int index) {
        this.list = list;
        if (index < 0 || index > list.size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: "
                    + list.size);
        }

        // Walk from whichever end of the list is nearer to the index.
        if (index < (list.size >> 1)) {
            // Iteration follows prev links from header.prev; the header sentinel ends it.
            next = list.header.prev;
            for (int i = 0; i < index; i++) {
                lastReturned = next;
                next = next.prev;
            }
        } else {
            // From the far end, step back along next links size - index times. Example: size 5,
            // index 4 takes one step, to header.next.
            next = list.header;
            for (int i = list.size; i > index; i--) {
                lastReturned = next;
                next = next.next;
            }
        }
    }

    /**
	 * @return true if this list iterator has more elements when traversing the
	 *         list in the forward direction. (In other words, returns true if
	 *         next would return an element rather than throwing an exception.)
	 */
    public final boolean hasNext() {
        return next != this.list.header;
    }

    /**
	 * @return the next element in the list.
	 */
    public final Object next() {
        if (this.next == this.list.header) {
            throw new NoSuchElementException();
        }
        Object value = this.next.value;
        lastReturned = this.next;
        // Advancing follows prev, matching the order the constructor sets up.
        this.next = this.next.prev;
        return value;
    }

    /**
	 * Return a new {@link NodeIterator} whose next node is the last node
	 * returned by this one.
	 */
    public final NodeIterator copy() {
        if (lastReturned == list.header) {
            throw new NoSuchElementException();
        }
        // The copy's first next() returns lastReturned again.
        return new NodeIterator(list, lastReturned, lastReturned.next);
    }

    public final void remove() {
        try {
            // An unlink failure surfaces as IllegalStateException; lastReturned is not cleared.
            this.list.unlink(lastReturned);
        } catch (NoSuchElementException e) {
            throw new IllegalStateException();
        }
    }

    public final void add(Object val) {
        // next is unchanged, so the following next() returns the same node as before the insert.
        this.list.insertBefore(val, next);

        // Remember the newly inserted node.
        lastReturned = next.next;
    }
}
