package unnamed;

import java.util.NoSuchElementException;

public final class LinkedListIterator
{
	/**
	 * Next <code>ListNode</code> of this iterator.
	 */
	public ListNode next;
	/**
	 * Last <code>ListNode</code> returned by this iterator.
	 */
	public ListNode lastReturned;
	/**
	 * Related list.
	 */
	public final IntrusiveList list;

	/**
	 * Constructs a <code>LinkedListIterator</code> with the specified <code>IntrusiveList</code> and node.
	 *
	 * @param list <code>IntrusiveList</code> for this iterator.
	 * @param next Next <code>ListNode</code> of this iterator.
	 * @param lastReturned Last <code>ListNode</code> in this iterator.
	 */
	public LinkedListIterator(IntrusiveList list, ListNode next, ListNode lastReturned)
	{
		this.list = list;
		this.next = next;
		this.lastReturned = lastReturned;
	}

	/**
	 * Constructs a <code>LinkedListIterator</code> with the specified <code>IntrusiveList</code> and index.
	 *
	 * @param list <code>IntrusiveList</code> for this iterator.
	 * @param index Index for the list.
	 *
	 * @throws IndexOutOfBoundsException if index is out of range.
	 */
	LinkedListIterator(IntrusiveList list, int index)
	{
		this.list = list;
		if (index < 0 || index > list.size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + list.size);

		// Walks from the nearer end. Index 0 is sentinel.prev and index size is the sentinel, so
		// with size 10, index 3 takes three prev steps and index 8 takes two next steps.
		if (index < (list.size >> 1))
		{
			next = list.sentinel.prev;
			for (int i = 0; i < index; i++)
			{
				lastReturned = next;
				next = next.prev;
			}
		}
		else
		{
			next = list.sentinel;
			for (int i = list.size; i > index; i--)
			{
				// In this branch lastReturned ends on the node after the position in iteration
				// order, or stays null when index equals size.
				lastReturned = next;
				next = next.next;
			}
		}
	}

	/**
	 * Returns true while the iteration has not come back to the sentinel.
	 */
	public final boolean hasNext()
	{
		return next != list.sentinel;
	}

	/**
	 * Returns the next element in the underlying list.
	 *
	 * @return Next object in this iterator.
	 *
	 * @throws NoSuchElementException if there is no <code>next</code>.
	 */
	public final Object next()
	{
		// The sentinel marks the end of iteration.
		if (next == list.sentinel) throw new NoSuchElementException();

		Object object = next.item;
		lastReturned = next;
		// Iteration follows prev links, from sentinel.prev back around to the sentinel.
		next = next.prev;
		return object;
	}

	/**
	 * Removes from the underlying list the last element returned by the iterator.
	 *
	 * @throws IllegalStateException if the list cannot remove the last returned node.
	 */
	public final void remove()
	{
		try
		{
			// lastReturned is not cleared, so a second call passes the same node again.
			list.removeNode(lastReturned);
		}
		catch (NoSuchElementException e)
		{
			throw new IllegalStateException();
		}
	}
}
