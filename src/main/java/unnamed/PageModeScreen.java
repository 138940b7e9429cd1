/*
 * Panel that shows a PageView below its layout bar, sized to the canvas minus the layout height.
 * It slides in with an eased timer and closes itself after a slide-out. One constructor takes a
 * ready page; the other starts a page load through the client's page loader with a forwarding
 * listener, and setContent installs a page and repaints. Key and pointer input go to the page
 * view, and pageMode decides whether the menu is shown and which right padding applies.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A generic page mode map item, manages a page view and content.
 */
public class PageModeScreen extends MenuPanel {

    /** Page that will be rendered. */
    protected final PageView pageView;

    //true - page mode; false - single screen.

    private final boolean pageMode;

    /**
     * Animation timer: drawContent creates a mode 2 timer on first draw for the slide-in, and
     * onBack replaces it with mode 3, whose end closes the screen.
     */
    private EasedTimer overlay = null;

    public PageModeScreen(ServerClient client, MapLayerController page, boolean pageMode) {
        super(client, GuiCanvas.getInstance().getViewport());
        this.pageMode = pageMode;
        // The page view is sized to the full canvas width and the canvas height minus this panel's
        // layout height.
        this.pageView = new PageView(page, ((Displayable) GuiCanvas.getCanvasInstance()).getWidth(),
        ((Displayable) GuiCanvas.getCanvasInstance()).getHeight() - this.layout.height);
    }

    public PageModeScreen(ServerClient client, String url, PageEventHandler dispatcher) {
        super(client, GuiCanvas.getInstance().getViewport());
        this.pageMode = true;
        ForwardingListener listener = new ForwardingListener(this,
        client.pageLoader,
        dispatcher,
        url);
        // The page view starts without a page; the load is requested at canvas width with type
        // byte 1.
        this.pageView = new PageView(null, ((Displayable) GuiCanvas.getCanvasInstance()).getWidth(),
        ((Displayable) GuiCanvas.getCanvasInstance()).getHeight() - this.layout.height);
        client.pageLoader.loadPage(url, listener, ((Displayable) GuiCanvas.getCanvasInstance()).getWidth(), (byte) 1);
    }

    public final void setContent(MapLayerController page) {
        this.pageView.setPage(page);
        ((Canvas) GuiCanvas.getInstance()).repaint();
    }

    //--- Event Handling ------------------------------------------------------

    public final void onKeyPressed(String action, int key, int status) {
        // Strings are compared by identity, so only that exact literal instance matches; status 1
        // scrolls up and 6 scrolls down.
        if (action == "key pressed event") {
            if (status == 1) {
                this.pageView.scrollUp();
            }

            if (status == 6) {
                this.pageView.scrollDown();
            }
        }
    }

    //--- UI ------------------------------------------------------------------

    public final PageView getPage() {
        return this.pageView;
    }

    protected void onBack() {
        this.overlay = EasedTimer.create(null, 3);
    }

    protected final void onOptionTwo() {
        this.pageView.activateSelected();
    }

    protected void showMenu() {
        if (this.pageMode) {
            super.showMenu();
        }
    }

    protected int getPointerRightPadding() {
        if (this.pageMode) {
            return super.getPointerRightPadding();
        } else {
            // Single-screen mode uses a fixed padding of 39 instead of the inherited value.
            return 39;
        }
    }

    protected int getLayoutHeight() {
        return 16;
    }

    protected void drawContent(Graphics graphics, int width, int height) {
        if (this.overlay == null) {
            this.overlay = EasedTimer.create(null, 2);
        }
        // Once the mode 3 slide-out finishes, the screen closes itself and skips painting.
        if (this.overlay.mode == 3 && this.overlay.isFinished()) {
            GuiCanvas.getInstance().closeTopScreen();
            return;
        }

        // Set size of the page
        this.pageView.onPointerPressed(width, height);

        boolean finished;

        // Update animation.
        if (!(finished = this.overlay.isFinished())) {
            this.overlay.update();
        }

        // Translate everything vertically by current step.
        int offset = (int)((this.pageView.height + this.layout.height) * (1.0 - this.overlay.getProgress()));
        graphics.translate(0, offset);

        // Draw shadow on top.
        GuiCanvas.drawShadowRect(graphics, 0, -5, width, 5, 1);

        graphics.setColor(0x000000);
        graphics.drawLine(0, -1, width, -1);

        // Render the page.
        this.pageView.y = 0;

        this.pageView.paint(graphics);

        // Undo the translation.
        graphics.translate(0, -offset);

        // Continue to request rendering if the animation is not
        // yet finished.
        if (!finished) {
            // A new frame is requested after every unfinished step, so the animation keeps running
            // until the timer reports finished.
            startAnimation();
        }
    }

    public final void onPointerPressed(String event, int x, int y) {
        // Pointer coordinates are made relative to the page view's origin before being forwarded
        // with the decoded event type.
        int dx = x - this.pageView.x;
        int dy = y - this.pageView.y;
        this.pageView.onPointer(GuiCanvas.pointerEventType(event), dx, dy);
    }

    //--- Overrides -----------------------------------------------------------

    public void hide() {
        this.pageView.stopPage();
    }

    public final void show() {
        super.show();
        this.pageView.showPage();
    }

    public String toString() {
        return "Page mode";
    }
}
