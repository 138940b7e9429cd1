/*
 * Base for nodes that render into and test against a CollisionGroup, with public ordering fields.
 * New nodes start with state 1 and visible2 false. zOrder gives their relative order.
 */
package unnamed;

public abstract class SortedNode extends Descriptor implements Interactive {
    public int        priority;
    public int        depth;
    public int        sortKey;
    public   int          weight;
    byte                 state        = 1;
    boolean              visible2     = false;
    public                   IndexTable kind;
    int                  index;

    public abstract void  render(CollisionGroup space);
    public abstract boolean accept(int side,CollisionGroup cell);

    public void reset() {}

    /**
     * Puts larger size first, then larger index, then smaller x; the cast needs other to be a
     * SortedNode.
     */
    public final int zOrder(Interactive other) {
        SortedNode  oth = (SortedNode) other;
        if ( oth.size != this.size )
            return oth.size - this.size;
        else if ( oth.index != this.index )
            return oth.index - this.index;
        else
            return this.x - oth.x;
    }
}
