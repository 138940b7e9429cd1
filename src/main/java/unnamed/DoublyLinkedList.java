/*
 * Circular doubly linked list built around a sentinel header node whose prev and next start out
 * pointing to itself. size counts the nodes linked in besides the header.
 */
package unnamed;

import java.util.NoSuchElementException;

final class DoublyLinkedList
{
	protected transient Node header;
	protected transient int size;

	public DoublyLinkedList()
	{
		this.header = new Node( null, null, null );
		this.size = 0;
		this.header.prev = this.header.next = this.header;
	}

	public final Object getFirst()
	{
		if( this.size == 0 )
		{
			throw new NoSuchElementException();
		}
		return this.header.prev.value;
	}

	public final Object removeFirst()
	{
		// On an empty list header.prev is the header itself, so unlink throws
		// NoSuchElementException.
		Object retVal = this.header.prev.value;

		unlink(this.header.prev);

		return retVal;
	}

	public final void addLast( Object o )
	{
		insertBefore( o, this.header );
	}

	public final int getSize()
	{
		return this.size;
	}

	public final NodeIterator listIterator( int index )
	{
		return new NodeIterator( this, index );
	}

	protected final Node insertBefore( Object value, Node successor )
	{
		// Both neighbours are relinked to the new node, and size grows by one.
		Node e = new Node( value, successor, successor.next );

		e.next.prev = e;
		e.prev.next = e;

		this.size += 1;

		return e;
	}

	protected final void unlink( Node nd )
	{
		if( nd == this.header )
		{
			throw new NoSuchElementException();
		}

		nd.next.prev = nd.prev;
		nd.prev.next = nd.next;
		this.size -= 1;
	}
}
