/*
 * Holds one page: a line layout of screen items, its actions, and title, description, url and
 * color read from a properties array. The constructor links every action and UiNode item back to
 * this controller and registers as the layout's listener, so layout results trigger repaints.
 * Keyboard-style navigation keeps the selected item in row and column; findRange advances from
 * there and selectItem moves the selection. reloadPage marks the page as loading, and loadIfNeeded
 * uses that flag to avoid a second request.
 */
package unnamed;

public final class MapLayerController implements ResultListener {
    public final String title;
    final ObjectList actions;
    public final LineLayout layers;
    final int id;
    public final String description;
    public final String url;
    final int color;
    final boolean wrapAround;
    private final RouteOverlay showAction;
    final RouteOverlay loadAction;
    public final RouteOverlay reloadAction;
    final PageEventHandler listener;
    final String key;
    ScreenItem selected;
    int row;
    int column;
    public boolean loading = false;
    private DocObject cachedView;
    public ISObject view;

    public MapLayerController(PageEventHandler listener, int id, LineLayout layout, ObjectList actions, Object[] properties, boolean wrapAround, String key) {
        this.key = key;
        this.listener = listener;
        this.id = id;
        this.layers = layout;
        // Each lookup keeps the first action with that name, or null when none exists.
        this.showAction = findAction(actions, "show");
        this.loadAction = findAction(actions, "load");
        this.reloadAction = findAction(actions, "reloadInvalidated");
        int index = 0;

        while(true) {
            if(index >= actions.size) {
                // A trailing line that already holds items is closed so the item loops below see
                // it as a full line.
                if(this.layers.lineItemCount(this.layers.lineCount - 1) > 0) {
                    this.layers.endLine();
                }

                for(index = 0; index < this.layers.lineCount; ++index) {
                    int item = 0;

                    for(int itemCount = this.layers.lineItemCount(index); item < itemCount; ++item) {
                        ScreenItem screenItem;
                        if((screenItem = this.layers.itemAt(index, item)) instanceof UiNode) {
                            ((UiNode)screenItem).setContainer(this);
                        }
                    }
                }

                this.actions = actions;
                // Properties are read by position: 0 title, 1 description, 2 url, 3 an int that is
                // read but not kept, 4 color. A shorter array gives the defaults for the missing
                // positions.
                this.title = optString(properties, 0, "");
                this.description = optString(properties, 1, "");
                this.url = optString(properties, 2, null);
                optInt(properties, 3, 0);
                this.color = optInt(properties, 4, 16777215);
                this.row = 0;
                this.column = -1;
                this.wrapAround = wrapAround;
                layout.listener = this;
                return;
            }

            ((RouteOverlay)actions.elements[index]).setContainer(this);
            ++index;
        }
    }

    public static Object[] getMode() {
        // Default properties in the positions the constructor reads, for building a page with no
        // metadata.
        return new Object[]{"", "", null, new Integer(0), new Integer(16777215)};
    }

    public final void loadIfNeeded(PropSet context) throws AppException {
        if(!this.loading) {
            this.reloadPage(this.title, context);
        }

    }

    public final void reloadPage(String page, PropSet context) throws AppException {
        // An empty title means there is nothing to load, so the request fails with AppException
        // before any state changes.
        if(StringUtil.isEmpty(this.title)) {
            throw new AppException();
        } else {
            this.loading = true;
            ServerClient.instance.pageLoader.redirect(this.title);
            this.listener.reloadPage(page, context);
        }
    }

    private static String optString(Object[] values, int index, String fallback) {
        // A value of the wrong type at an existing index throws ClassCastException instead of
        // returning the fallback.
        return values.length > index?(String)values[index]:fallback;
    }

    private static int optInt(Object[] values, int index, int fallback) {
        return values.length > index?((Integer)values[index]).intValue():fallback;
    }

    final boolean selectItem(int line, int item) {
        // Only items that report isFocused can be selected; otherwise the current selection is
        // left unchanged.
        if(!this.layers.itemAt(line, item).isFocused()) {
            return false;
        } else {
            if(this.selected != null) {
                this.selected.setSelected(false);
            }

            this.selected = this.layers.itemAt(line, item);
            this.selected.setSelected(true);
            this.row = line;
            this.column = item;
            return true;
        }
    }

    /**
     * Selects the next selectable item after row/column and returns its top and bottom offsets. If
     * the search passes start+height first, it returns the offset reached. At the end it returns
     * {end, end}, or with wrapAround set it restarts from the top.
     */
    public final int[] findRange(int start, int end, int height) {
        boolean wrapped = false;
        do {
            int limit = start + height;
            int lineCount = this.layers.lineCount;
            int offset = 0;

            int line;
            for(line = 0; line < this.row; ++line) {
                offset += this.layers.lineHeights[line];
            }

            for(line = this.row; line < lineCount; ++line) {
                offset += this.layers.lineHeights[line];
                int itemCount = this.layers.lineItemCount(line);

                for(int item = line == this.row?this.column + 1:0; item < itemCount; ++item) {
                    int top = offset - this.layers.lineHeights[line];
                    if(this.selectItem(line, item)) {
                        return new int[]{top, offset};
                    }
                }

                if(offset > limit) {
                    return new int[]{offset, offset};
                }
            }

            if(!this.wrapAround || wrapped) {
                return new int[]{end, end};
            }

            wrapped = true;
            this.row = 0;
            this.column = -1;
            // The wrapped flag allows just one restart; the restart searches from the top with
            // limit equal to height.
            start = end = 0;
        } while(true);
    }

    private static RouteOverlay findAction(ObjectList actions, String name) {
        for(int i = 0; i < actions.size; ++i) {
            RouteOverlay action;
            if(name.equals((action = (RouteOverlay)actions.elements[i]).getName())) {
                return action;
            }
        }

        return null;
    }

    public final int countItems() {
        LineLayout layout;
        // A totalHeight of -1 marks the sum as not yet computed; it is filled once from the line
        // heights and reused afterwards.
        if((layout = this.layers).totalHeight == -1) {
            layout.totalHeight = 0;

            for(int i = 0; i < layout.lineCount; ++i) {
                layout.totalHeight += layout.lineHeights[i];
            }
        }

        return layout.totalHeight;
    }

    public static String resolveUrl(String base, String link) {
        if(link.indexOf("://") > 0 || link.startsWith("i:")) {
            return link;
        } else {
            int hostEnd;
            if(link.startsWith("/")) {
                int schemeIndex = base.indexOf("://");
                hostEnd = base.indexOf('/', schemeIndex + "://".length());
                // base without a path ends at the host
                if(hostEnd == -1) {
                    hostEnd = base.length();
                }
                return base.substring(0, hostEnd) + link;
            } else {
                int lastSlash = base.lastIndexOf('/');
                return base.substring(0, lastSlash + 1) + link;
            }
        }
    }

    public static String parentPath(String path) {
        int lastSlash;
        // Keeps the trailing slash, e.g. "a/b/c" gives "a/b/"; a path without '/' gives "".
        return (lastSlash = path.lastIndexOf('/')) != -1?path.substring(0, lastSlash + 1):"";
    }

    public final ISObject getView() {
        // The view is built once and cached, so every call returns the same object.
        if(this.cachedView == null) {
            this.cachedView = new DocObject(this);
        }

        return this.cachedView;
    }

    public final void event(Object eventId, Object source, Object data, Object extra) {
        GuiCanvas.getInstance().requestRepaint();
    }

    public final void error(Object eventId, Object source, Object data, String message) {
    }

    public final void hideShowAction() {
        if(this.showAction != null) {
            // The show action is dispatched with no target object.
            this.showAction.dispatch((ISObject)null);
        }

    }

    public final void releaseAll() {
        int lineCount = this.layers.lineCount;

        // Calls onHide on every item so that each can release what it holds while the page is
        // hidden.
        for(int line = 0; line < lineCount; ++line) {
            int item = 0;

            for(int itemCount = this.layers.lineItemCount(line); item < itemCount; ++item) {
                this.layers.itemAt(line, item).onHide();
            }
        }

    }
}
