/*
 * Circular doubly linked list built around a sentinel node, which links to itself when the list is
 * empty. Nodes are inserted after a given node or removed by node, and size is adjusted each time.
 * addLast inserts directly after the sentinel.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntrusiveList
{

    public transient ListNode sentinel;
    public transient int size;

    public IntrusiveList()
    {
        sentinel = new ListNode(null, null, null);
        size = 0;
        sentinel.prev = sentinel;
        sentinel.next = sentinel;
    }

    public final void addLast(Object value)
    {
        insertAfter(value, sentinel);
    }

    public final LinkedListIterator nodeIterator(int index)
    {
        return new LinkedListIterator(this, index);
    }

    public final ListNode insertAfter(Object value, ListNode position)
    {
        // The new node's prev is position and its next is position's old successor; the next two
        // lines point those neighbours at it.
        ListNode node = new ListNode(value, position, position.next);
        node.next.prev = node;
        node.prev.next = node;
        size++;
        return node;
    }

    /**
     * The node's own links are left unchanged after removal; removing the sentinel throws.
     */
    public final void removeNode(ListNode node)
    {
        if(node == sentinel)
        {
            throw new NoSuchElementException();
        } else
        {
            node.next.prev = node.prev;
            node.prev.next = node.next;
            size--;
            return;
        }
    }
}
