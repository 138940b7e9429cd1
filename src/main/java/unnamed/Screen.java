package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on GuiCanvas's page or dialog stack. The topmost one gets the input and is painted last.
 */
public interface Screen {

	public void show();

	public void hide();

	/**
	 * Receives the replies of app.menuReply(...) through GuiCanvas.sendMenuReply.
	 */
	public void setTitle(String title);

	/**
	 * Paints the content, shifted down by offset.
	 */
	public void paintWithOffset(Graphics g, int offset);

	/**
	 * Paints the bar and overlays, after the content.
	 */
	public void paint(Graphics g);

	public void handleKey(String type, int keyCode, int gameAction);

	/**
	 * depthOffset is the offset the screen's content is painted at.
	 */
	public void handlePointer(String type, int x, int y, int depthOffset);

	public PageView getPage();

	public void refresh();

	public boolean isActive();
}
