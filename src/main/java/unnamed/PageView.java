/*
 * A canvas panel that draws one MapLayerController page through a ViewportScroller and turns
 * pointer gestures and scroll calls into scrolling or item activation. The page field is guarded
 * by the synchronized accessors; paint and the pointer handlers read it once and work on that
 * snapshot. Painting advances the scroller's pending EasedTimer and draws only the rows that
 * overlap the panel. It adds up or down arrows when content lies past either edge and requests
 * repaints while the animation runs. Without a page, a busy indicator is drawn instead, and
 * setPage starts or stops it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable view of the current MapLayerController page. Draws the page rows,
 * scroll arrows, and a busy indicator while no page is set.
 */
public final class PageView extends CanvasPanel {

    /**
     * This is the outline of an arrow relative to its tip, with the body extending down 11 pixels.
     * drawArrow negates Y to point the arrow down.
     */
    private static final int[] ARROW_X = { 0, 4, 2, 2, -2, -2, -4, 0 };
    private static final int[] ARROW_Y = { 0, 4, 4, 11, 11, 4, 4, 0 };

    private final BusyIndicator busyIndicator = new BusyIndicator(100);
    private final ViewportScroller scroller;
    private MapLayerController page;
    private boolean hintShown = false;
    private int pressY = -1;
    private boolean dragging = false;
    private int pointerX = -1;
    private int pointerY = -1;
    /**
     * Because the field is static, every PageView shares this one buffer for the clip saved and
     * restored around row painting.
     */
    private static final int[] savedClip = new int[4];

    public PageView(MapLayerController initial, int w, int h) {
        super(GuiCanvas.getCanvasInstance());
        scroller = new ViewportScroller(this, initial);
        setWidth(w);
        setHeight(h);
        setPage(initial);
    }

    public final void dispatchEvent(PropSet args) throws AppException {
        MapLayerController p;
        // Arguments are forwarded to the page only when one is set.
        if ((p = getPage()) != null) p.loadIfNeeded(args);
    }

    public final synchronized boolean isScrolling() {
        // The result is true only while the current page is marked loading.
        return page != null && page.loading;
    }

    public final void paint(Graphics g) {
        MapLayerController cur = getPage();
        int ox = x;
        int oy = y;
        int w = width;
        int h = height;
        try {
            // The origin moves to the panel corner; the finally block undoes this even if painting
            // throws.
            g.translate(ox, oy);
            if (cur == null) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, w, h);
                busyIndicator.draw(g, w - 5, 5, Graphics.TOP | Graphics.RIGHT);
            } else {
                ViewportScroller sc = scroller;
                int realH = h;
                int realW = w;
                ViewportScroller s = sc;
                MapLayerController m = cur;
                Graphics gg = g;

                // requestedSize is the offset being drawn, scrollOffset is the target and
                // appliedSize is the start. Each frame sets the drawn offset to start plus (target
                // minus start) times progress; for example, 0, 100 and 0.25 give 25. A finished
                // timer snaps to the target and clears pendingUpdate.
                boolean done = s.pendingUpdate == null;
                if (!done) {
                    if (s.requestedSize == s.scrollOffset) {
                        done = true;
                    } else if (!s.pendingUpdate.isFinished()) {
                        s.pendingUpdate.update();
                        s.requestedSize = (int) (s.appliedSize
                                + (s.scrollOffset - s.appliedSize) * s.pendingUpdate.getProgress());
                    } else {
                        s.requestedSize = s.scrollOffset;
                        s.pendingUpdate = null;
                        done = true;
                    }
                }
                boolean animDone = done;
                if (!animDone) {
                    // This call is paired with adjustOverlayCount(false) after row painting, so
                    // each animated frame leaves the count balanced.
                    GuiCanvas.getInstance().adjustOverlayCount(true);
                }
                GuiCanvas.saveClip(gg, savedClip);
                gg.clipRect(0, 0, realW, realH);
                if (m != null) {
                    int offY = s.requestedSize;
                    Graphics g2 = gg;
                    MapLayerController lvl = m;
                    // A colour of -1 means no background fill.
                    if (lvl.color != -1) {
                        g2.setColor(lvl.color);
                        g2.fillRect(0, 0, realW, realH);
                    }
                    int orgY = offY;
                    Graphics g3 = gg;
                    MapLayerController ble = lvl;
                    int rows = ble.layers.lineCount;
                    // Rows start at minus the scroll offset, which puts their tops in panel
                    // coordinates. For example, an offset of 30 and rows 20 high put row 0 at -30
                    // and row 1 at -10.
                    int accY = -orgY;
                    for (int i = 0; i < rows; i++) {
                        int drawY = accY;
                        int idx = i;
                        int rowY = accY;
                        Graphics g4 = g3;
                        MapLayerController mlc = ble;
                        int cells = mlc.layers.lineItemCount(idx);
                        int rowH = mlc.layers.lineHeights[idx];
                        // Rows entirely above or below the panel are skipped but still add their
                        // height.
                        if (rowY + rowH >= 0 && rowY <= realH) {
                            for (int j = 0; j < cells; j++) {
                                ScreenItem si = mlc.layers.itemAt(idx, j);
                                // Each item's own X is used as its draw X, and the row top is used
                                // as Y.
                                int itemW = si.getX();
                                si.paint(g4, itemW, drawY);
                            }
                        }
                        accY += rowH;
                    }
                }
                // Requesting another repaint while animating keeps paint running until the timer
                // finishes.
                if (!animDone) ((Canvas) GuiCanvas.getInstance()).repaint();
                GuiCanvas.restoreClip(gg, savedClip);
                if (!animDone) GuiCanvas.getInstance().adjustOverlayCount(false);

                int scrollY = s.requestedSize;
                MapLayerController mm = m;
                Graphics gg2 = gg;
                // The arrows sit 2 pixels in from the right edge beyond their 4-pixel half width.
                int arrowX = realW - 4 - 2;
                if (scrollY > 0) {
                    gg2.setColor(0x444444);
                    drawArrow(gg2, arrowX, 3, true);
                }
                // countItems serves here as the total content height, so the down arrow shows
                // while content extends below the panel's bottom edge.
                if (scrollY + realH < mm.countItems()) {
                    gg2.setColor(0x444444);
                    drawArrow(gg2, arrowX, realH - 3, false);
                }
            }
        } finally {
            g.translate(-ox, -oy);
        }
        MapLayerController cur2 = cur;
        // A page whose key differs from the session locale is asked to load again after each
        // paint. Any AppException is swallowed so painting does not fail.
        if (cur2 != null
                && !Session.getLocale().equalsIgnoreCase(cur2.key)) {
            try {
                cur2.loadIfNeeded(new PropSet());
            } catch (AppException ignore) {
            }
        }
    }

    private static void drawArrow(Graphics g, int cx, int cy, boolean up) {
        int dir = up ? 1 : -1;
        int last = ARROW_X.length - 1;
        for (int i = 0; i < last; i++) {
            g.drawLine(cx + ARROW_X[i], cy + ARROW_Y[i] * dir,
                    cx + ARROW_X[i + 1], cy + ARROW_Y[i + 1] * dir);
        }
    }

    /**
     * Applies a new panel width and height, but not while a form is shown or the page is loading.
     * The width counts as unchanged only if it matches both the panel and the page id. A width
     * change on a page with a non-empty title marks the page loading and asks its listener to
     * reload it.
     */
    public final void onPointerPressed(int w, int h) {
        MapLayerController cur = getPage();
        if (GuiCanvas.getInstance().isFormShown()) return;
        if (isScrolling()) return;
        boolean sameW = width == w && (cur == null || cur.id == w);
        boolean sameH = height == h;
        if (sameW && sameH) return;
        setWidth(w);
        setHeight(h);
        if (cur != null && !sameW) {
            MapLayerController targetPage = cur;
            if (!StringUtil.isEmpty(cur.title)) {
                targetPage.loading = true;
                targetPage.listener.reloadPage(targetPage.title, new PropSet());
            }
        }
    }

    /**
     * The indicator runs only while there is no page. The hint flag, the scroller range and the
     * last pointer position are reset for the new page.
     */
    public final synchronized void setPage(MapLayerController p) {
        if (p == null) busyIndicator.start();
        else busyIndicator.stop(true);
        page = p;
        hintShown = false;
        scroller.setRange(p);
        pointerX = -1;
        pointerY = -1;
    }

    public final synchronized MapLayerController getPage() {
        return page;
    }

    public final void scrollUp() {
        scroller.updateScroll(false);
    }

    public final void scrollToText(String query) {
        ViewportScroller sc = scroller;
        String target = query;
        // Without a range there is nothing to search or scroll.
        if (sc.range == null) return;
        int h = sc.map.height;
        int[] result = new int[] { 0, 0 };
        MapLayerController m = sc.range;
        String s = target;
        MapLayerController lya = m;
        // The search starts at the page's current row and ends at the first UiNode whose name
        // matches, ignoring case, and whose selectItem succeeds. If no node matches, result stays
        // {0, 0}.
        int row = lya.row;
        search:
        while (row < lya.layers.lineCount) {
            int cells = lya.layers.lineItemCount(row);
            for (int col = 0; col < cells; col++) {
                ScreenItem item = lya.layers.itemAt(row, col);
                if (item instanceof UiNode
                        && ((UiNode) item).getName().equalsIgnoreCase(s)) {
                    if (lya.selectItem(row, col)) {
                        result[0] = 0 - lya.layers.lineHeights[row];
                        result[1] = 0;
                        break search;
                    }
                }
            }
            row++;
        }
        int[] arr = result;
        sc.position = ViewportScroller.computeScrollPosition(arr[0], arr[1],
            true, sc.requestedSize, sc.position, h);
        // The target is clamped between 0 and the content height minus the view height. For
        // example, a position of 500 with content 400 and view 100 gives 300. Content shorter than
        // the view gives 0.
        sc.scrollOffset =
            Math.max(Math.min(Math.max(sc.position, 0), sc.range.countItems() - h), 0);
        // The eased animation starts from the offset currently drawn.
        sc.appliedSize = sc.requestedSize;
        sc.pendingUpdate = EasedTimer.create(sc, 2);
    }

    public final void scrollDown() {
        scroller.updateScroll(true);
    }

    /**
     * Handles a pointer event: 0 = press, 1 = release, 2 = drag. Dragging past a
     * threshold scrolls the page; a release on a selectable item activates it.
     */
    public final boolean onPointer(int action, int px, int py) {
        MapLayerController cur = getPage();
        switch (action) {
            case 0:
                // A press records the starting Y and ends any earlier drag.
                pressY = py;
                dragging = false;
                break;
            case 1:
                break;
            case 2: {
                int dy = py - pointerY;
                // Once the pointer has moved more than 20 scaled units from the press, dragging
                // stays true until the next press.
                dragging = dragging || Math.abs(py - pressY) > GuiCanvas.getInstance().scaleToScreen(20);
                if (dragging && scroller.range != null) {
                    ViewportScroller sc = scroller;
                    int maxOffset = sc.range.countItems() - sc.map.height;
                    // A drag scrolls at once without easing. The offset moves opposite to the
                    // pointer, is clamped to the content, and the target is set to the same value.
                    sc.requestedSize = Math.max(Math.min(sc.requestedSize - dy, maxOffset), 0);
                    sc.scrollOffset = sc.requestedSize;
                    canvas.repaint();
                }
                pointerX = px;
                pointerY = py;
                return false;
            }
            default:
                return false;
        }
        pointerX = px;
        pointerY = py;
        if (!dragging && cur != null) {
            int hitX = pointerX;
            // Adding the scroll offset turns the pointer Y into content coordinates for the row
            // search.
            int hitY = pointerY + scroller.requestedSize;
            boolean release = action == 1;
            boolean activated;
            if (cur.layers.lineCount != 0) {
                int row = 0;
                int rowTop = 0;
                // The loop ends at the row containing the hit, or at lineCount when the hit is
                // below every row.
                for (; row < cur.layers.lineCount; row++) {
                    int rowH = cur.layers.lineHeights[row];
                    if (hitY >= rowTop && hitY < rowTop + rowH) {
                        break;
                    }
                    rowTop += rowH;
                }
                if (row == cur.layers.lineCount) {
                    activated = false;
                } else {
                    int cells = cur.layers.lineItemCount(row);
                    ScreenItem hit = null;
                    for (int col = 0; col < cells; col++) {
                        hit = cur.layers.itemAt(row, col);
                        int left = hit.getX();
                        int right = left + hit.getWidth();
                        if (hitX >= left && hitX < right) {
                            break;
                        }
                        hit = null;
                    }
                    if (hit == null) {
                        activated = false;
                    } else if (!hit.isFocused()) {
                        activated = false;
                    } else {
                        if (cur.selected != null) {
                            cur.selected.setSelected(false);
                        }
                        // A press selects the item. A release clears the page's row, column and
                        // selection, shows the item and returns true.
                        if (!release) {
                            cur.selected = hit;
                            cur.selected.setSelected(true);
                            activated = false;
                        } else {
                            cur.row = 0;
                            cur.column = -1;
                            cur.selected = null;
                            hit.onShow();
                            activated = true;
                        }
                    }
                }
            } else {
                activated = false;
            }
            if (activated) {
                return true;
            }
        }
        return false;
    }

    public final synchronized boolean hasSelection() {
        return page != null && page.selected != null;
    }

    public final synchronized boolean activateSelected() {
        MapLayerController p;
        if ((p = getPage()) == null) return false;
        if (p.selected == null) return false;
        // The item is shown, but the selection is left in place.
        p.selected.onShow();
        return true;
    }

    public final void showPage() {
        MapLayerController p;
        if ((p = getPage()) != null) p.hideShowAction();
    }

    public final void showHint() {
        MapLayerController p = getPage();
        if (p == null) return;
        // The hint action runs once per page, because setPage clears hintShown.
        if (hintShown) return;
        if (p.loadAction != null) p.loadAction.dispatch(null);
        hintShown = true;
    }

    public final synchronized void stopPage() {
        if (page != null) page.releaseAll();
    }
}
