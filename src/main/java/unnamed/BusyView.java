/*
 * A Screen that shows only a busy indicator centred on the canvas. show starts the indicator and
 * hide stops it. Every page, message, progress and input callback does nothing, isActive always
 * returns true and getPage returns null.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Busy mode: draws a centered busy indicator and ignores page, message,
 * progress and input calls.
 */
public final class BusyView implements Screen {

	private final BusyIndicator busyIndicator = new BusyIndicator(100);

	public final void show() { busyIndicator.start(); }
	public final void refresh() {}
	public final boolean isActive() { return true; }

	public final void paintWithOffset(Graphics g, int offset) {
		// The centre is worked out from the canvas size on every paint, so the indicator stays
		// centred if the canvas is resized.
		busyIndicator.draw(g,
				((Displayable) GuiCanvas.getCanvasInstance())
						.getWidth() / 2,
				((Displayable) GuiCanvas.getCanvasInstance())
						.getHeight() / 2,
				3);
	}

	/**
	 * Plain paint draws nothing; the indicator appears only through paintWithOffset.
	 */
	public final void paint(Graphics g) {}

	public final void handleKey(String type, int keyCode, int gameAction) {}

	public final void handlePointer(String type, int x, int y, int depthOffset) {}

	public final PageView getPage() { return null; }

	public final void onMessage(String message, int code, int tag) {}

	public final void setTitle(String message) {}

	public final void onProgress(String message, int code, int tag, int extra) {}

	public final void hide() { busyIndicator.stop(true); }

	public final String toString() { return "Busy mode"; }
}
