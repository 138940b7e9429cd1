/*
 * A menu panel that loads a named page into a PageView sized to the canvas minus the status bar
 * and paints it as its content. Up and down keys scroll the view, option two activates the
 * selected entry, and pointer events are passed on in view coordinates. Back hands onDone to the
 * display thread, while the menu action runs the app.exit script.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class IntroMode extends MenuPanel {
    final PageView view;
    private final Runnable onDone;
    private final PageEventHandler eventHandler;
    private final int rowHeight = 22;

    public IntroMode(ServerClient connection, StatusBar statusBar, String maplet, Runnable onDone) {
        super(connection, statusBar);
        this.onDone = onDone;

        final int width = GuiCanvas.getCanvasInstance().getWidth();
        // Leaves room for the status bar below the page.
        final int height = GuiCanvas.getCanvasInstance().getHeight() - statusBar.height;
        view = new PageView(null, width, height);
        eventHandler = new HintOnLoadListener(this, connection.pageLoader);
        connection.pageLoader.loadPage(maplet, eventHandler, width, (byte)(3));
    }

    public final void hide() {
    }

    public final void show() {
        super.show();
    }

    public final PageView getPage() {
        return view;
    }

    protected final int getLayoutHeight() {
        return rowHeight;
    }

    protected final int getHeaderHeight() {
        return 3;
    }

    protected final int getPointerRightPadding() {
        return 20;
    }

    protected final void onBack() {
        // callSerially runs onDone on the display's event thread after the current event; with a
        // null onDone, back does nothing.
        if (onDone != null) Display.getDisplay(Session.getMidlet()).callSerially(onDone);
    }

    protected final void showMenu() {
        ScriptRunner.getInstance().runScript("app.exit", null, null, null);
    }

    protected final void drawContent(Graphics graphics, int width, int height) {
        view.onPointerPressed(width, height);
        view.paint(graphics);
    }

    public final void onKeyPressed(String event, int keyDescription, int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                // Scrolls on the key-released event only, ignoring presses and repeats.
                if (event != "key released event") return;
                view.scrollUp();
                break;
            case Canvas.DOWN:
                if (event != "key released event") return;
                view.scrollDown();
                break;
        }
    }

    protected final void onOptionTwo() {
        view.activateSelected();
    }

    public final void onPointerPressed(String name, int x, int y) {
        final int type = GuiCanvas.pointerEventType(name);
        // Converts canvas coordinates to coordinates relative to the view's origin.
        view.onPointer(type, x - view.x, y - view.y);
    }

    public final void refresh() {
        synchronized (this) {
            // Blocks until the view has a page, waking only when notify is called on this panel;
            // interrupts are ignored and the wait resumes.
            while (view.getPage() == null)
                try {
                    wait();
                } catch (InterruptedException e) {
                }
        }
    }

    public final String toString() {
        return "Intro mode";
    }
}
