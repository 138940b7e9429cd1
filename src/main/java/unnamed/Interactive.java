/*
 * Declares what a view must provide for stacking order, focus, coordinate hit-testing, visibility,
 * drawing onto a Graphics with a map, and button input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface for Views with event handling.
 */
public interface Interactive {
	
	public int zOrder(Interactive r);
	
	public boolean isFocusable(int keyCode);
	
	public boolean isInside(int x, int y);
	
	public boolean isHit(int x, int y);
	
	public boolean isVisibleIn(Graphics g);
	
	public boolean isActive();
	
	public void drawTo(Graphics g,GeoMap map);
	
	public boolean handleInput(int button, int modifier,GeoMap map);
}
