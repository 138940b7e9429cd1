/*
 * Abstract base for full-screen panels: it paints subclass content above a status bar docked at
 * the bottom of the canvas and routes key and pointer input. The '0' key, the two soft keys and
 * FIRE are handled here, and every other key goes to onKeyPressed. Pointer events above the bar go
 * to onPointerPressed; presses and releases on the bar are split into five equal slots mapped to
 * back, three options and the menu. Subclasses supply the layout height, content drawing and back
 * action, and may call handleDrag to turn horizontal swipes into left/right key events. relayout
 * pushes the subclass padding values into the bar on show and whenever paintWithOffset sees a new
 * canvas width.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for gui screens
 */
public abstract class MenuPanel
implements Screen, Runnable {
    protected final ServerClient app;
    // ui
    protected final StatusBar layout;
    /**
     * Event handler shared by every item built in createMenuItem and by MenuScreen.show, bound to
     * the app's page loader.
     */
    private final PageEventHandler menuStyle;

    /**
     * Canvas width at the last relayout; starting at 0 makes the first paintWithOffset relayout
     * unless the width is 0.
     */
    private int lastWidth = 0;

    /**
     * Key of the last press, or -1; the soft keys and FIRE act only on a release whose key matches
     * it, so a release without its own press is ignored.
     */
    private int pressedKey = -1;
    /**
     * Swipe start point, or -1 after a release; handleDrag ignores drags while dragStartX is -1.
     */
    private int dragStartX = -1;
    private int dragStartY = -1;
    /**
     * Minimum horizontal travel for a swipe, a fifth of the smaller side: 48 on a 240x320 canvas.
     * After a swipe fires it is raised to the full width so the same drag normally fires only
     * once.
     */
    private int dragThreshold =
            Math.min(GuiCanvas.getCanvasInstance().getWidth() / 5,
                     GuiCanvas.getCanvasInstance().getHeight() / 5);
    /**
     * Set from the moment a drag passes the threshold until the release, so the whole rest of the
     * gesture is reported as a swipe.
     */
    private boolean dragging = false;
    /**
     * The y of the last press handed to the content, so that its drag and release go where it
     * went.
     */
    protected int pressY;

    /**
     * Init
     */
    public MenuPanel(ServerClient app,
                     StatusBar layout) {
        this.menuStyle = new PageEventHandler(app.pageLoader);
        this.app = app;
        this.layout = layout;
    }

    /**
     * @see unnamed.Screen#refresh()
     */
    public void refresh() {
        // nothing to do
    }

    /**
     * @see unnamed.Screen#setTitle(java.lang.String)
     */
    public void setTitle(String title) {
        // nothing to do
    }

    /**
     * Return true if the panel is active
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Draw the content in the provided graphics canvas
     */
    public final void paintWithOffset(Graphics g, int offset) {
        // A width change re-sends the padding values to the status bar before the content is
        // drawn.
        if (lastWidth != GuiCanvas.getCanvasInstance().getWidth()) {
            relayout();
            lastWidth = GuiCanvas.getCanvasInstance().getWidth();
        }

        // Content height is what remains above the bar after the offset, e.g. 320 - 40 - 20 = 260
        // for a 40-high bar and an offset of 20.
        int height = GuiCanvas.getCanvasInstance().getHeight() - layout.height - offset;
        // Content draws from y = 0; the translation is undone afterwards so the caller's origin is
        // unchanged.
        g.translate(0, offset);        
        this.drawContent(g, GuiCanvas.getCanvasInstance().getWidth(), height);
        g.translate(0, -offset);        
    }

    /**
     * Paint the layout and the overlay
     */
    public final void paint(Graphics g) {
        // The bar's top edge is stored on each paint; handlePointer compares against layout.y to
        // tell content taps from bar taps, so pointer routing follows the last paint.
        layout.y = GuiCanvas.getCanvasInstance().getHeight() - layout.height;
        g.translate(layout.x, GuiCanvas.getCanvasInstance().getHeight() - layout.height);
        layout.paintBarItems(g, this.showsHeader(), this.getHeaderHeight());
        g.translate(-layout.x, -(GuiCanvas.getCanvasInstance().getHeight() - layout.height));
        // The overlay is drawn last, over the bar, and gets the full canvas size.
        this.drawOverlay(g, GuiCanvas.getCanvasInstance().getWidth(), GuiCanvas.getCanvasInstance().getHeight());
    }

    /**
     * Pass the layout settings of this panel to the status bar
     */
    protected final void relayout() {
        // Top and left paddings are passed only on devices with pointer events; the layout height,
        // bottom and right values are always passed.
        layout.setFirstItem(getLayoutHeight());
        if (GuiCanvas.getCanvasInstance().hasPointerEvents()) {
            layout.setSecondItem(getPointerTopPadding());
        }
        layout.setStatusMode(getPointerBottomPadding());
        if (GuiCanvas.getCanvasInstance().hasPointerEvents()) {
            layout.setFourthItem(getPointerLeftPadding());
        }
        layout.setLastItem(getPointerRightPadding());
    }

    /**
     * Return true if the status bar shows the name
     * of the page area. Return false to hide the
     * name of the page area
     */
    protected boolean showsHeader() {
        return true;
    }

    /**
     * @see unnamed.Screen#handleKey(java.lang.String, int, int)
     */
    public final void handleKey(String type, int key, int code) {
        // Remember the press so that a soft key or FIRE acts only on the release of the same key.
        if (type == "key pressed event") {
            pressedKey = key;
        }

       // '0' acts on the press, not on the release, and opens the last used map.
       if (key == '0') {
            if (type == "key pressed event") {
                app.gotoLastUsedMap();
            }
        }

        // left soft key
        else if (key == -6) {
            if (type == "key released event" && pressedKey == key) {
                this.onBack();
            }
        }

        // right soft key
        else if (key == -7) {
            if (type == "key released event" && pressedKey == key) {
                this.showMenu();
            }

        }

        else if (code == Canvas.FIRE) {
            // FIRE is matched by its game action code rather than the key, so any key mapped to
            // FIRE runs the centre option.
            if (type == "key released event" && pressedKey == key) {
                this.onOptionTwo();
            }
        }

        else {
            // Every other key, whether pressed or released, goes to the subclass.
            this.onKeyPressed(type, key, code);
        }

        // Clearing after each release means a second release without a new press does nothing.
        if (type == "key released event") {
            pressedKey = -1;
        }
    }

    public final void handlePointer(String type, int x, int y, int width) {
        // Above the bar the event belongs to the content: y is reduced by the width argument, and
        // a press records the result in pressY.
        if (y < layout.y) {
            y -= width;
            if (type == "pointer pressed event") {
                pressY = y;
            }
            this.onPointerPressed(type, x, y);
            return;
        }

        else if (type == "pointer pressed event") {
            // The bar is split by x into five equal slots; with a 240-wide bar, x = 100 lies in
            // 96..143 and selects slot 3. Drags on the bar are ignored.
            if (x < layout.width / 5) {
                layout.setSelectedSlot(1);
            }
            else if (x < 2 * layout.width / 5) {
                layout.setSelectedSlot(2);
            }
            else if (x < 3 * layout.width / 5) {
                layout.setSelectedSlot(3);
            }
            else if (x < 4 * layout.width / 5) {
                layout.setSelectedSlot(4);
            }
            else {
                layout.setSelectedSlot(5);
            }
            // Repaint so the highlighted slot shows while the pointer is held down.
            GuiCanvas.getInstance().requestRepaint();
        }
        else if (type == "pointer released event") {
           // The release's own x picks the action, so releasing over a different slot than the one
           // pressed runs that other slot's action.
           layout.setSelectedSlot(-1);
            if (x < layout.width / 5) {
                this.onBack();
            }
            else if (x < 2 * layout.width / 5) {
                this.onOptionOne();
            }
            else if (x < 3 * layout.width / 5) {
                this.onOptionTwo();
            }
            else if (x < 4 * layout.width / 5) {
                this.onOptionThree();
            }
            else {
                this.showMenu();
            }
        }
    }

    /**
     * Create a menu entry which replies with its id when selected
     */
    private UiNode createMenuItem(StyleStack styles,
                                String title,
                                int id) {
        // Each entry is a read-only field whose second title holds the script text
        // app.menuReply('n'), e.g. app.menuReply('3') for id 3.
        EditableFieldItem item = new EditableFieldItem(menuStyle, styles);
        item.setLabel(title);
        item.setReadOnly(true);
        item.setTitle2("app.menuReply('" + id + "')");
        return item;
    }

    /**
     * Return the layout height in pixels
     */
    protected abstract int getLayoutHeight();

    /**
     * Return the height of the layout header
     */
    protected int getHeaderHeight() {
        // Default header height passed to paintBarItems together with showsHeader.
        return 5;
    }

    /**
     * The -1 defaults are handed to the status bar unchanged by relayout; only the right padding
     * has a real default, 15.
     */
    protected int getPointerTopPadding() {
        return -1;
    }

    protected int getPointerBottomPadding() {
        return -1;
    }

    protected int getPointerLeftPadding() {
        return -1;
    }

    protected int getPointerRightPadding() {
        return 15;
    }

    /**
     * Run by the left soft key and by a release on the first bar slot.
     */
    protected abstract void onBack();

    /**
     * Empty hooks for bar slots 2 to 4; FIRE also calls onOptionTwo.
     */
    protected void onOptionOne() {
    }

    protected void onOptionTwo() {
    }

    protected void onOptionThree() {
    }

    /**
     * Show the main menu
     */
    protected void showMenu() {
       // The label list and the script list are filled in the same order, so the label with id n
       // sits at the same index as its script in ops.
       DebugCanvas.logWithTag("menu", null, null);

        // menu
        StyleStack styles = new StyleStack();
        ObjectList menu = new ObjectList();

        // The first entry switches on SessionManager.hasAccount() in both lists, offering sign out
        // when an account exists and sign in otherwise.
        menu.add(this.createMenuItem(styles,
                                      SessionManager.hasAccount() ?
                                              UiStrings.getString(68) :
                                              UiStrings.getString(67), 0));
        menu.add(this.createMenuItem(styles,
                                      UiStrings.getString(69), 1));
        menu.add(this.createMenuItem(styles,
                                      UiStrings.getString(26), 2));
        menu.add(this.createMenuItem(styles,
                                      UiStrings.getString(25), 3));
        menu.add(this.createMenuItem(styles,
                                      UiStrings.getString(70), 4));
        menu.add(this.createMenuItem(styles,
                                      UiStrings.getString(80), 5));
        menu.add(this.createMenuItem(styles,
                                      UiStrings.getString(20), 6));

        // actions
        ObjectList ops = new ObjectList();


        // Pages base with a trailing slash, prefixed to each .idoc link below.
        String pages = AppScriptHandler.getPagesUrl() + "/";

       ops.add(SessionManager.hasAccount() ?
               "app.flurry({event:'menu->sign out'}); app.signOut()" :
               "app.flurry({event:'menu->sign in'}); doc.link('" + pages + "signin.idoc" + "')");
       ops.add("app.flurry({event:'menu->add layer'}); doc.link('" + pages + "add2.idoc" + "')");
       ops.add("app.flurry({event:'menu->remove layer'}); layer.remove()");
       ops.add("app.reloadPage()");
       ops.add("app.flurry({event:'menu->more'}); doc.link('" + pages + "more3.idoc" + "')");
       ops.add("app.flurry({event:'menu->about'}); doc.link('" + pages + "about.idoc" + "')");
       ops.add("app.flurry({event:'menu->exit'}); app.exit()");

       MenuScreen.show(app, menuStyle, "", null, menu, ops, null);
    }

    /**
     * Draw the screen content in the provided graphics canvas
     */
    protected abstract void drawContent(Graphics g, int w, int h);

    /**
     * Provide pointer events not handled by the status bar
     */
    protected abstract void onPointerPressed(String type, int x, int y);

    /**
     * Provide key events not handled by the panel
     */
    protected abstract void onKeyPressed(String type, int key, int code);

    /**
     * Turn horizontal swipes into left/right key events.
     * Return true while a swipe is in progress or has just ended
     */
    protected final boolean handleDrag(String type, int x, int y) {
        // A drag counts only after a press set the start point. A swipe needs horizontal travel
        // above the threshold and larger than the vertical travel: from (200,100) to (120,110), dx
        // = 80 and dy = -10, so with a threshold of 48 it sends RIGHT for a leftward finger move.
        if (type == "pointer dragged event" &&
                    dragStartX != -1) {
            int dx = dragStartX - x;
            int dy = dragStartY - y;
            if (Math.abs(dx) > dragThreshold &&
                    Math.abs(dx) > Math.abs(dy)) {
                dragging = true;
                dragThreshold = GuiCanvas.getCanvasInstance().getWidth();
                // The synthetic event carries key 0 with the game action as its code, so it
                // reaches the subclass rather than handleKey.
                this.onKeyPressed("key pressed event",
                             0,
                             dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
            }
            // True on every drag after the swipe fired, so the caller can drop those events.
            return dragging;
        }
        else if (type == "pointer pressed event") {
            // Each press resets the threshold, undoing the raise left by a previous swipe.
            dragThreshold =
                    Math.min(GuiCanvas.getCanvasInstance().getWidth() / 5,
                             GuiCanvas.getCanvasInstance().getHeight() / 5);
            dragStartX = x;
            dragStartY = y;
            return false;
        }
        else if (type == "pointer released event") {
            // Report whether this gesture was a swipe, then clear all drag state for the next one.
            boolean d = dragging;
            dragging = false;
            dragStartX = -1;
            dragStartY = -1;
            return d;
        }
        return false;
    }

    /**
     * Draw the overlay
     */
    protected void drawOverlay(Graphics g, int w, int h) {
    }

    /**
     * Draw the scroll bar
     */
    protected static void drawScrollBar(Graphics g,
                                        int pages,
                                        int currPage,
                                        int w, int y) {
        // Each page gets an equal segment: w = 240 and 3 pages give 80 each, drawn from i*80 to
        // i*80+78, which leaves a gap, in two rows ending at y. With 0 pages nothing is drawn.
        double ww = 1.0 * w / pages;
        for (int i = 0; i < pages; i++) {
            g.setColor(i == currPage ?
                                0xeeeeee :
                                Palette.rgb(60, 80, 100));
            g.drawLine((int) (i * ww), y - 1,
                    (int) (i * ww + ww - 2), y - 1);
            g.drawLine((int) (i * ww), y,
                    (int) (i * ww + ww - 2), y);
        }
    }

    /**
     * Init and show the screen
     */
    public void show() {
        // Each show recomputes the status bar layout.
        relayout();
    }

    /**
     * Start the animation
     */
    protected final void startAnimation() {
        // Each call starts a new thread that runs run() once.
        new Thread(this).start();
    }

    /**
     * Repaint now and again after a short delay
     */
    public void run() {
        // Two repaints about 800 ms apart; an interrupt only cuts the wait short.
        GuiCanvas.getInstance().requestRepaint();
        try {
            Thread.sleep(800);
        }
        catch (InterruptedException ioe) {
        }
        GuiCanvas.getInstance().requestRepaint();
    }

}
