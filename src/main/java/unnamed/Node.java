/*
 * Doubly linked list cell holding one value and its neighbours.
 */
package unnamed;

public final class Node {
    Object value;
    Node prev;
    Node next;

    Node(Object value, Node prev, Node next) {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }
}
