/*
 * Paints child widgets in insertion order, each clipped to the overlap of its own bounds and the
 * current clip. It translates the graphics so each child draws from its own origin, and restores
 * the clip afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ViewGroup extends Widget3 {
    public ObjectList items = new ObjectList();

    /**
     * Sets the child's parent link on insertion.
     */
    public final void addChild(Widget3 widget) {
        this.items.add(widget);
        widget.parent = this;
    }

    /**
     * Removes only the first match and does nothing when the widget is absent.
     */
    public void removeChild(Widget3 widget) {
        int index = this.items.indexOf(widget);
        if (index >= 0) {
            this.items.removeAt(index);
        }
    }

    public final Widget3 getChild(int index) {
        // Reads the backing array directly with no check against `size`.
        return (Widget3) this.items.elements[index];
    }

    public void paint(Graphics g) {
        if (!isVisible()) {
            return;
        }
        short count = (short) this.items.size;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        for (short i = 0; i < count; i++) {
            Widget3 widget = this.getChild(i);
            if (widget != null && widget.isVisible()) {
                // Uses strict comparisons, so a widget only touching the clip edge is skipped:
                // with the clip spanning x 0 to 100, a widget at left 100 is not painted.
                boolean inVisibleArea = widget.left < oldClipX + oldClipWidth && widget.left + widget.width > oldClipX && widget.top < oldClipY + oldClipHeight && widget.top + widget.height > oldClipY;
                if (inVisibleArea) {
                    int optClipX = Math.max(oldClipX, widget.left);
                    int optClipY = Math.max(oldClipY, widget.top);
                    int optRight = Math.min(oldClipX + oldClipWidth, widget.left + widget.width);
                    int optBottom = Math.min(oldClipY + oldClipHeight, widget.top + widget.height);
                    // The clip is set in parent coordinates before translating, so the child
                    // paints within its intersected area with its top-left at 0,0.
                    g.setClip(optClipX, optClipY, optRight - optClipX, optBottom - optClipY);
                    g.translate(widget.left, widget.top);
                    widget.paint(g);
                    g.translate(-widget.left, -widget.top);
                }
            }
        }
        // Restores the caller's clip after painting all children.
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
