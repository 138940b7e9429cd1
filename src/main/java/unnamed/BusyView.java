package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Busy mode: draws a centered busy indicator and ignores page, message and
 * progress calls.
 */
public final class BusyView implements Environment {

	private final BusyIndicator busyIndicator = new BusyIndicator(100);

	public final void show() { busyIndicator.start(); }
	public final void refresh() {}
	public final boolean isActive() { return true; }

	public final void drawBusy(Graphics g, int gameTime) {
		busyIndicator.draw(g,
				((Displayable) GuiCanvas.getCanvasInstance())
						.getWidth() / 2,
				((Displayable) GuiCanvas.getCanvasInstance())
						.getHeight() / 2,
				3);
	}

	public final void onPaint(Graphics g) {}

	public final PageView getPage() { return null; }

	public final void onMessage(String message, int code, int tag) {}

	public final void setTitle(String message) {}

	public final void onProgress(String message, int code, int tag, int extra) {}

	public final void hide() { busyIndicator.stop(true); }

	public final String toString() { return "Busy mode"; }
}
