/*
 * Base of a widget tree: each widget holds its bounds, a parent link, a visibility flag and a
 * name, and subclasses supply paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget3 {
	public short left = 0;
	public short top = 0;
	public short width = 0;
	public short height = 0;

	protected Widget3 parent;

	private boolean visible = true;

	public String name = "";

	public Widget3() {
	}

	public abstract void paint(Graphics g);

	public void layout() {
		layoutAt((short) 0, (short) 0, width, height);
	}

	/**
	 * Layout climbs toward the root, adding this widget's left and top to the offset at each
	 * level; an invisible widget or one with no parent ends the climb.
	 */
	public void layoutAt(short x, short y, short width, short height) {
		if (!isVisible()) {
			return;
		}

		if (parent != null) {
			parent.layoutAt((short) (left + x), (short) (top + y), width,
					height);
		}
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public void setHeight(short height) {
		this.height = height;
	}

	public void setVisible(boolean on) {
		visible = on;
	}

	public boolean isVisible() {
		return visible;
	}

	public final Widget3 getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public Image getIcon() {
		return null;
	}
}
