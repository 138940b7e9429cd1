package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Main input/event canvas.
 * <p>
 * The MIDP 2.0 Canvas object.
 */
public final class PlatformCanvas extends Canvas {
	
	/** ViewGroup content */
	private final ViewGroup content;
	
	/** Core event handler */
	private final ResultListener eventHandler;

	
	/**
	 * Create a new container.
	 * 
	 * @param content		main content
	 * @param eventHandler	event handler
	 */
	public PlatformCanvas(ViewGroup content, ResultListener eventHandler) {
		this.content = content;
		this.eventHandler = eventHandler;
		// Full-screen mode is set first so that the sizes read next are those of the full-screen
		// canvas.
		setFullScreenMode(true);
		content.setWidth((short) getWidth());
		content.setHeight((short) getHeight());
	}
	
	
	/**
	 * Trigger repaint.
	 * 
	 * @param g Canvas graphics context to draw to
	 */
	public final synchronized void paint(Graphics g) {
		// Any failure while painting is logged and goes no further up the platform's paint call.
		try {
			content.paint(g);
		}
		catch (Throwable t) {
			Logger.error("PlatformContainer.draw", t);
		}
	}
	
	
	/**
	 * Forward key presses to the event handler.
	 * 
	 * @param code	key code of key pressed
	 */
	protected final synchronized void keyPressed(int code) {
		try {
			String keyName = "";
			try {
				// getKeyName throws IllegalArgumentException for an invalid code; the key is then
				// still reported with an empty name.
				keyName = getKeyName(code);
			} catch (IllegalArgumentException e) {
				// keep the empty key name
			}
			// An invalid code here throws and is caught below, so no event is sent.
			int gameAction = getGameAction(code);
			// data3 holds the key code and then the game action.
			eventHandler.event(DataLoader.dataEvent, "key pressed event", keyName, 
					new int[] { code, gameAction });
		}
		catch (Throwable t) {
			Logger.error("PlatformContainer.keyPressed " + code, t);
		}
	}
	
	
	/**
	 * Send the event handler an event when a pointer is pressed.
	 * 
	 * @param x	x coordinate
	 * @param y	y coordinate
	 */
	protected final void pointerPressed(int x, int y) {
		// Unlike keyPressed, this is neither synchronized nor guarded against exceptions from the
		// handler.
		eventHandler.event(DataLoader.dataEvent, "pointer pressed event", null, 
				new int[] { x, y });
	}
	
	
	/**
	 * Send the event handler an event when a pointer is released.
	 * 
	 * @param x	x coordinate
	 * @param y	y coordinate
	 */
	protected final void pointerReleased(int x, int y) {
		eventHandler.event(DataLoader.dataEvent, "pointer released event", null, 
				new int[] { x, y });
	}

}
