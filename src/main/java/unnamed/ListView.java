/*
 * Shows a grid of widgets, arranged in rows by a Layout, as a vertically scrolling list with one
 * selected cell. The constructor links every ActionField child and every Field cell back to this
 * view and registers the view as the layout's listener. seekForward and seekBackward share the
 * selection state (selected, selectedRow, selectedCol), move the selection, and return the pixel
 * span the caller should scroll to. paint draws only the rows visible at a given scroll offset.
 * Relative paths resolve against the base URL, and layout events reload the parent page while it
 * is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListView implements EventSink {

    // Arrow shape for scroll indicators
    private static final int[] ARROW_X = { 0, 4, 2, 2, -2, -2, -4, 0 };
    /**
     * Paired with ARROW_X point by point: the tip is at (0,0), the head is 8 pixels wide and 4
     * deep, and the shaft ends 11 pixels below the tip; drawScrollArrow negates these y values for
     * a downward arrow.
     */
    private static final int[] ARROW_Y = { 0, 4, 4, 11, 11, 4, 4, 0 };

    /**
     * Prefix for relative paths in resolveUrl and getFullPath; it is the empty string when the
     * options array does not supply it.
     */
    private final String baseUrl;
    private final String name;
    private final ObjectList children;
    private final Layout rowModel;
    private final short width;
    private final String title;
    private final String label;
    /**
     * Fill colour for the whole view in paint, white (0xFFFFFF) unless option 5 sets it.
     */
    private final int background;
    /**
     * When true, a seek that runs off either end wraps once to the other end before giving up.
     */
    private final boolean looping;

    private Widget selected;
    private short selectedRow;
    /**
     * A value of -1 means no cell of the selected row is chosen yet, so seekForward's first
     * candidate is column 0.
     */
    private short selectedCol;

    /**
     * Children named "show" and "load", or null when absent; detachShowItem and detachLoadItem
     * clear their listeners.
     */
    private final ActionField showItem;
    private final ActionField loadItem;
    /**
     * Created lazily by getHandler and reused afterwards.
     */
    private DocObject handler;
    private ScriptObject listener;
    private PageView parentPage;

    public ListView(short width, Layout rowModel, ObjectList children, Object[] options, boolean looping) {
        this.width = width;
        this.rowModel = rowModel;

        this.showItem = findItem(children, "show");
        this.loadItem = findItem(children, "load");

        for (int i = 0; i < children.size; i++) {
            ((ActionField) children.items[i]).owner = this;
        }

        // endRow is called only when the last row already holds cells, before the loop below reads
        // rowCount.
        if (this.rowModel.getRowSize(this.rowModel.rowCount - 1) > 0) {
            this.rowModel.endRow();
        }

        // Every Field cell in every row gets this view as its menu.
        for (short row = 0; row < this.rowModel.rowCount; row = (short) (row + 1)) {
            int cellCount = this.rowModel.getRowSize(row);
            for (int i = 0; i < cellCount; i++) {
                Widget cell = this.rowModel.getItem(row, i);
                if (cell instanceof Field) {
                    ((Field) cell).menu = this;
                }
            }
        }

        this.children = children;
        // Options are positional: 0 base URL, 1 name, 2 title, 3 label, 5 background colour; any
        // index past the array's end takes its default.
        this.baseUrl = optString(options, 0, "");
        this.name = optString(options, 1, null);
        this.title = optString(options, 2, null);
        this.label = optString(options, 3, null);
        optInt(options, 4, 0);
        int bg = optInt(options, 5, 0xFFFFFF);

        this.background = bg;
        this.selectedRow = 0;
        this.selectedCol = -1;
        this.looping = looping;

        // Registering as the layout's listener routes layout events to event(), which reloads the
        // parent page.
        rowModel.listener = this;
    }

    /**
     * A present entry is cast, so it must be a String or null, or a ClassCastException is thrown.
     */
    private static String optString(Object[] opts, int idx, String dflt) {
        return (opts.length > idx) ? (String) opts[idx] : dflt;
    }

    /**
     * A present entry is unboxed from Integer, so a null entry throws NullPointerException and a
     * non-Integer entry throws ClassCastException.
     */
    private static int optInt(Object[] opts, int idx, int dflt) {
        return (opts.length > idx) ? ((Integer) opts[idx]) : dflt;
    }

    /**
     * A cell is selectable only when isDirty returns true; otherwise nothing changes and false is
     * returned. On success, the previous selection is hidden, the new cell is shown, and its row
     * and column are recorded.
     */
    private boolean selectCell(short row, short col) {
        if (!rowModel.getItem(row, col).isDirty()) {
            return false;
        }
        if (selected != null) {
            selected.setVisible(false);
        }
        selected = rowModel.getItem(row, col);
        selected.setVisible(true);
        selectedRow = row;
        selectedCol = col;
        return true;
    }

    /**
     * Returns {top, bottom} of the row holding the next selectable cell, summing rowHeights while
     * scanning down. If a row ends below currentTop + viewHeight without a hit, it returns {end,
     * end} of that row and leaves the selection alone, so the caller scrolls one step. Example:
     * heights 20 and 30, viewHeight 40, currentTop 0, nothing selectable: row 0 ends at 20, row 1
     * ends at 50, which is past 40, so {50, 50} is returned.
     */
    public final short[] seekForward(short currentTop, short currentScrollY, short viewHeight) {
        while (true) {
            short currentBottom = (short) (currentTop + viewHeight);
            short scrollY = 0;

            int rows = rowModel.rowCount;
            // Start from the top edge of the selected row.
            for (short r = 0; r < selectedRow; r++) {
                scrollY = (short) (scrollY + rowModel.rowHeights[r]);
            }

            for (short row = selectedRow; row < rows; row++) {
                scrollY = (short) (scrollY + rowModel.rowHeights[row]);
                int cellCount = rowModel.getRowSize(row);
                // In the selected row the scan resumes after selectedCol; every later row starts
                // at column 0.
                for (int col = (row == selectedRow) ? selectedCol + 1 : 0; col < cellCount; col++) {
                    short startY = (short) (scrollY - rowModel.rowHeights[row]);
                    if (selectCell(row, (short) col)) {
                        return new short[]{ startY, scrollY };
                    }
                }
                if (scrollY > currentBottom) {
                    return new short[]{ scrollY, scrollY };
                }
            }

            // Without looping, or when this pass already began before the first cell, the current
            // scroll position is returned unchanged.
            if (!looping || (selectedRow == 0 && selectedCol == -1)) {
                return new short[]{ currentScrollY, currentScrollY };
            }

            // Wrap to just before the first cell of row 0, scrolled to the top; the next pass then
            // meets the start condition above, so it cannot wrap again.
            selectedRow = 0;
            selectedCol = -1;
            currentTop = 0;
            int resetScrollY = 0;
            currentScrollY = (short) resetScrollY;
        }
    }

    /**
     * Scans backward from the cell before the current one and returns {top, bottom} of the row
     * holding the first selectable cell. scrollY holds the top of the row being scanned. If a row
     * with no hit starts above currentTop, {top, top} is returned so the caller scrolls up one
     * step.
     */
    public final short[] seekBackward(short currentTop, short currentScrollY, short viewHeight) {
        while (true) {
            short scrollY = 0;

            for (short r = 0; r < selectedRow; r++) {
                scrollY = (short) (scrollY + rowModel.rowHeights[r]);
            }

            for (short row = selectedRow; row >= 0; row--) {
                int cellCount = rowModel.getRowSize(row);
                // When column 0 is selected, selectedCol - 1 is -1, so that row contributes no
                // candidates.
                for (int col = (row == selectedRow) ? selectedCol - 1 : cellCount - 1; col >= 0; col--) {
                    if (selectCell(row, (short) col)) {
                        short endY = (short) (scrollY + rowModel.rowHeights[row]);
                        return new short[]{ scrollY, endY };
                    }
                }
                if (scrollY < currentTop) {
                    return new short[]{ scrollY, scrollY };
                }
                if (row > 0) {
                    // Step scrollY up to the top of the previous row.
                    scrollY = (short) (scrollY - rowModel.rowHeights[row - 1]);
                }
            }

            // When the pass already started from the end, or looping is off, give up. Otherwise
            // wrap: selectedCol is set to the row size, one past the last cell, so the next pass
            // starts at the last cell.
            if (!looping || (selectedRow == rowModel.rowCount - 1
                    && selectedCol == rowModel.getRowSize(selectedRow))) {
                break;
            }

            selectedRow = (short) (rowModel.rowCount - 1);
            selectedCol = (short) rowModel.getRowSize(selectedRow);
        }

        // No selectable cell was found, so the selection is cleared, the old widget is hidden, and
        // {0, 0} is returned.
        selectedRow = 0;
        selectedCol = -1;
        if (selected != null) {
            selected.setVisible(false);
        }
        selected = null;
        return new short[]{ 0, 0 };
    }

    public final Widget getSelected() {
        return selected;
    }

    /**
     * Joins consecutive ARROW points with seven lines around (cx, cy). For a down arrow the y
     * offsets are negated, so the tip stays at cy and the shaft extends upward.
     */
    private static void drawScrollArrow(Graphics g, int cx, int cy, boolean up) {
        int sign = up ? 1 : -1;
        int segments = ARROW_X.length - 1;
        for (int i = 0; i < segments; i++) {
            g.drawLine(
                cx + ARROW_X[i],       cy + ARROW_Y[i] * sign,
                cx + ARROW_X[i + 1],   cy + ARROW_Y[i + 1] * sign
            );
        }
    }

    /**
     * Fills the view with the background, then renders only the rows that overlap 0..viewHeight,
     * placing each at its top minus scrollY. Example: heights 20, 30 and 40 with scrollY 25 and
     * viewHeight 40: row 0 spans -25..-5 and is skipped, while rows 1 (-5..25) and 2 (25..65) are
     * drawn.
     */
    public final void paint(Graphics g, EventSink sink, short scrollY, short viewWidth, short viewHeight) {
        g.setColor(background);
        g.fillRect(0, 0, viewWidth, viewHeight);

        int rows = rowModel.rowCount;
        short cursor = (short) (-scrollY);

        for (short row = 0; row < rows; row++) {
            short currentY = cursor;
            int cellCount = rowModel.getRowSize(row);
            short rowHeight = rowModel.rowHeights[row];

            if (cursor + rowHeight >= 0 && cursor <= viewHeight) {
                for (short col = 0; col < cellCount; col++) {
                    Widget cell = rowModel.getItem(row, col);
                    cell.render(g, sink, cell.getX(), cursor);
                }
            }
            // The cursor advances past every row, including skipped ones, so later rows keep their
            // positions.
            cursor = (short) (currentY + rowHeight);
        }

        // Arrows are centred 6 pixels from the right of the list's own width, not viewWidth. The
        // up arrow appears once scrolled down, and the down arrow while content extends below the
        // view.
        int arrowX = width - 4 - 2;

        if (scrollY > 0) {
            g.setColor(0x444444);
            drawScrollArrow(g, arrowX, 3, true);
        }

        if (scrollY + viewHeight < this.getTotalHeight()) {
            g.setColor(0x444444);
            drawScrollArrow(g, arrowX, viewHeight - 3, false);
        }
    }

    /**
     * Returns the first child whose name equals targetName, or null; every entry is cast, so the
     * list must hold only ActionFields.
     */
    private static ActionField findItem(ObjectList list, String targetName) {
        for (int i = 0; i < list.size; i++) {
            ActionField item = (ActionField) list.items[i];
            if (targetName.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    // Sum of row heights, cached in the layout; -1 means not computed yet
    public final short getTotalHeight() {
        // The sum is stored in the layout's cacheState after the first call, so later height
        // changes are not seen until cacheState is set back to -1.
        Layout m = rowModel;
        if (m.cacheState == -1) {
            m.cacheState = 0;
            for (short r = 0; r < m.rowCount; r++) {
                m.cacheState = (short) (m.cacheState + m.rowHeights[r]);
            }
        }
        return m.cacheState;
    }

    public final void setParentPage(PageView page) {
        this.parentPage = page;
    }
    public final String getTitle() {
        return title;
    }
    public final String getLabel() {
        return label;
    }

    public final String resolveUrl(String path) {
        // Example: with base "res", "a.png" becomes "res/a.png"; with an empty base the result
        // starts with "/".
        if (path.indexOf("://") == -1 && !path.startsWith("i:")) {
            return baseUrl + "/" + path;
        }
        return path;
    }

    public final PageView getParentPage() {
        return parentPage;
    }
    public final short getWidth() {
        return width;
    }

    public final String getFullPath() {
        // Unlike resolveUrl, an empty base yields just the name, and a null name counts as empty.
        String resolvedName = (name != null) ? name : "";
        if ("".equals(baseUrl)) {
            return resolvedName;
        }
        return baseUrl + '/' + resolvedName;
    }

    public final void navigateTo(PropSet propSet) {
        // Unnamed lists do nothing. parentPage must already be set, since it is dereferenced. The
        // method unloads the screen entry when the page's listener is active, deletes the stored
        // entry, clears the page's content and marks it loaded, then saves propSet under the same
        // path with the root view's width.
        if (name == null) return;

        if (parentPage.listener != null && parentPage.listener.active) {
            App.getInstance().getScreen().unload(getFullPath());
        }
        App.getInstance().getStorage().delete(getFullPath());
        PageView pv = parentPage;
        pv.setContent((ListView) null);
        pv.loaded = true;
        App.getInstance().getStorage().save(getFullPath(), propSet, this.parentPage, null,
                                             ((RootView) App.getInstance().getRoot()).width, (byte) 3);
    }

    public final ScriptObject getHandler() {
        if (handler == null) {
            handler = new DocObject(this);
        }
        return handler;
    }

    public final void setListener(ScriptObject l) {
        listener = l;
    }

    public final ScriptObject getListener() {
        return listener;
    }

    public final Field getElementById(String id) {
        // Returns the first Field among the layout's items whose title equals id. A missing match,
        // or a null title, throws; the exception is rethrown unchecked without a throws clause.
        try {
            Layout m = rowModel;
            for (int i = 0; i < m.itemCount; i++) {
                if (m.items[i] instanceof Field && ((Field) m.items[i]).title.equals(id)) {
                    return (Field) m.items[i];
                }
            }
            throw new Exception("No element found with id " + id);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void event(Object sender, Object target, Object user, Object data) {
        // Any event, whatever its arguments, reloads the parent page, but only while that page is
        // set and shown.
        if (parentPage != null && parentPage.isShown()) {
            parentPage.reload();
        }
    }

    public final void error(Object sender, Object target, Object user, String error) {
    }

    public final void detachLoadItem() {
        if (loadItem != null) {
            loadItem.setListener((ScriptObject) null);
        }
    }

    public final void detachShowItem() {
        if (showItem != null) {
            showItem.setListener((ScriptObject) null);
        }
    }

    // Accessors for the list's private state
    static PageView parentPageOf(ListView view) {
        return view.parentPage;
    }

    static ObjectList childrenOf(ListView view) {
        return view.children;
    }

    static Layout rowModelOf(ListView view) {
        return view.rowModel;
    }

    static String nameOf(ListView view) {
        return view.name;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
