/*
 * Holds one item together with links to the previous and next nodes of a doubly linked chain.
 */
package unnamed;

/**
 * Item value holder.
 */
public final class ListNode {

	public Object item;

	public ListNode prev;

	public ListNode next;

	ListNode(
		Object item,
		ListNode last,
		ListNode next)
	{
		this.item = item;
		this.prev = last;
		this.next = next;
	}

	private ListNode() {
	}
}
