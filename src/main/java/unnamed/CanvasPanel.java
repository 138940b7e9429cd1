/*
 * Abstract base for a rectangular area painted onto a shared Canvas. It keeps position, size and
 * visibility, and subclasses supply paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class CanvasPanel {

	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public boolean visible = true;

	public final Canvas canvas;

	public CanvasPanel( Canvas canvas ) {
		this.canvas = canvas;
	}

	public abstract void paint( Graphics g );

	public void setWidth( int width ) {
		this.width = width;
	}

	public void setHeight( int height ) {
		this.height = height;
	}

	/**
	 * Returns false so pointer events are not handled unless a subclass overrides this.
	 */
	public boolean onPointer( int eventType, int x, int y ) {
		return false;
	}
}
