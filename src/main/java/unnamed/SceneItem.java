/*
 * Base for scene elements that are drawn and handle events, kept in an order defined by compareTo.
 * It holds position and size, a visibility byte that starts at 1, and a selection flag.
 */
package unnamed;

public abstract class SceneItem extends LayoutParams implements Sortable
{
    int depth2;
    public int x;
    public int width;
    public int y;
    public int height;
    byte visibility;
    boolean selected;
    public Anchor style;

    public SceneItem()
    {
        this.visibility = 1;
        this.selected = false;
    }

    public boolean isInteractive()
    {
        return false;
    }

    public abstract void draw(LabelLayout layout);

    public abstract boolean handleEvent(int action, LabelLayout layout, int param);

    /**
     * Sorts higher depth first, then higher depth2, then lower startRow, then the larger right
     * edge (x + width) first. With all else equal, right edges of 50 and 80 put the item ending at
     * 80 first.
     */
    public final int compareTo(Sortable src)
    {
        final SceneItem other = (SceneItem) src;
        if (other.depth != this.depth) {
            return other.depth - this.depth;
        }
        if (other.depth2 != this.depth2) {
            return other.depth2 - this.depth2;
        }
        if (this.startRow != other.startRow) {
            return this.startRow - other.startRow;
        }
        return other.x + other.width - (this.x + this.width);
    }
}
