package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Popup list shown as a dialog above the status bar: an optional title and one row per entry.
 * Each row's action is app.menuReply('i'), which comes back through GuiCanvas.sendMenuReply to
 * setTitle. The menu then closes and runs the entry: without a target, values[i] is run as a
 * script; with a target, the target takes the entry's name as its value and runs values[i] and its
 * own action. The left soft key, or a tap outside the list, cancels.
 */
final class MenuScreen implements Screen {
    // Space kept free around the list
    private static final int margin = 4;

    private final PageEventHandler handler;
    private final String title;
    private final UiNode target;
    private final ObjectList items;
    private final ObjectList values;
    private final String selectedName;
    private final StatusBar bar;
    private final PageView view;
    private final int[] clipBounds = new int[4];

    private int lastWidth = -1;
    private int lastHeight = -1;
    private int pressedKey = -1;

    /**
     * items holds EditableFieldItem rows and values the matching scripts or option actions, both
     * in the same order. The row named selectedName, if any, starts selected.
     */
    static void show(ServerClient app, PageEventHandler handler, String title, UiNode target,
            ObjectList items, ObjectList values, String selectedName) {
        if (items == null || items.size == 0) {
            return;
        }
        MenuScreen menu = new MenuScreen(handler, title, target, items, values, selectedName);
        GuiCanvas.getInstance().pushDialog(menu);
    }

    private MenuScreen(PageEventHandler handler, String title, UiNode target, ObjectList items,
            ObjectList values, String selectedName) {
        this.handler = handler;
        this.title = title;
        this.target = target;
        this.items = items;
        this.values = values;
        this.selectedName = selectedName;
        this.bar = GuiCanvas.getInstance().getViewport();
        this.view = new PageView(null, 0, 0);
        layout();
    }

    /**
     * Lays the rows out for the current canvas size. The list is as wide as the canvas less the
     * margins, and at most as high as the space above the status bar.
     */
    private void layout() {
        int canvasWidth = GuiCanvas.getCanvasInstance().getWidth();
        int canvasHeight = GuiCanvas.getCanvasInstance().getHeight();
        int width = canvasWidth - 2 * margin;
        StyleStack styles = new StyleStack();
        LineLayout rows = new LineLayout(width, styles);

        if (title != null && title.length() > 0) {
            FontLabel heading = new FontLabel(styles, width);
            heading.text = title;
            rows.append(heading);
            rows.endLine();
        }

        int selectedLine = -1;
        for (int i = 0; i < items.size; i++) {
            EditableFieldItem item = (EditableFieldItem)items.elements[i];
            // The reply names the entry's position, which setTitle turns back into an index.
            item.setTitle2("app.menuReply('" + i + "')");
            item.onInit(styles);
            item.setWidth(width);
            if (selectedName != null && selectedName.equalsIgnoreCase(item.getName())) {
                selectedLine = rows.lineCount - 1;
            }
            rows.append(item);
            rows.endLine();
        }

        MapLayerController page = new MapLayerController(handler, width, rows, new ObjectList(),
                MapLayerController.getMode(), true, Session.getLocale());
        if (selectedLine >= 0) {
            page.selectItem(selectedLine, 0);
        }
        view.setPage(page);

        int maxHeight = canvasHeight - bar.height - 2 * margin;
        view.setWidth(width);
        view.setHeight(Math.min(page.countItems(), maxHeight));
        view.x = margin;
        view.y = canvasHeight - bar.height - margin - view.height;
        lastWidth = canvasWidth;
        lastHeight = canvasHeight;
    }

    public final void show() {
    }

    public final void hide() {
    }

    /**
     * Takes the reply app.menuReply('i') of the chosen row.
     */
    public final void setTitle(String reply) {
        int index;
        try {
            index = Integer.parseInt(reply);
        } catch (NumberFormatException e) {
            DebugCanvas.logInfo("unexpected menu reply " + reply);
            return;
        }
        if (index < 0 || index >= items.size) {
            return;
        }
        close();

        String action = (values != null && index < values.size) ? (String)values.elements[index] : null;
        if (target == null) {
            if (!StringUtil.isEmpty(action)) {
                ScriptRunner.getInstance().runScript(action, null, currentDoc(), null);
            }
        } else {
            target.setValue(((UiNode)items.elements[index]).getName());
            MapLayerController container = target.getContainer();
            ISObject doc = (container != null) ? container.getView() : null;
            if (!StringUtil.isEmpty(action)) {
                ScriptRunner.getInstance().runScript(action, target.getHandler(), doc, null);
            }
            target.dispatch(null);
        }
        GuiCanvas.getInstance().requestRepaint();
    }

    /**
     * The script object of the page now on top, for the main menu's doc.link and doc.back.
     */
    private static ISObject currentDoc() {
        PageView page = GuiCanvas.getInstance().getCurrentPageState();
        MapLayerController controller = (page != null) ? page.getPage() : null;
        return (controller != null) ? controller.getView() : null;
    }

    private void close() {
        GuiCanvas.getInstance().popDialog();
    }

    public final void paintWithOffset(Graphics g, int offset) {
        if (GuiCanvas.getCanvasInstance().getWidth() != lastWidth
                || GuiCanvas.getCanvasInstance().getHeight() != lastHeight) {
            layout();
        }
        GuiCanvas.drawShadowRect(g, view.x - 2, view.y - 2, view.width + 4, view.height + 4, 2);
        GuiCanvas.saveClip(g, clipBounds);
        g.clipRect(view.x, view.y, view.width, view.height);
        view.paint(g);
        GuiCanvas.restoreClip(g, clipBounds);
        g.setColor(Palette.STEEL);
        g.drawRect(view.x - 1, view.y - 1, view.width + 1, view.height + 1);
    }

    /**
     * The bar shows Cancel on the left soft key.
     */
    public final void paint(Graphics g) {
        bar.setFirstItem(19);
        bar.setLastItem(39);
        bar.setStatusMode(-1);
        int barTop = GuiCanvas.getCanvasInstance().getHeight() - bar.height;
        g.translate(0, barTop);
        bar.paint(g);
        g.translate(0, -barTop);
    }

    /**
     * UP and DOWN move the selection and FIRE chooses on press. The left soft key cancels on the
     * release of a press seen here.
     */
    public final void handleKey(String type, int keyCode, int gameAction) {
        if (type == "key pressed event") {
            pressedKey = keyCode;
        }
        if (gameAction == Canvas.UP) {
            if (type != "key released event") {
                view.scrollUp();
            }
        } else if (gameAction == Canvas.DOWN) {
            if (type != "key released event") {
                view.scrollDown();
            }
        } else if (gameAction == Canvas.FIRE) {
            if (type == "key pressed event") {
                view.activateSelected();
            }
        } else if (keyCode == -6) {
            if (type == "key released event" && pressedKey == keyCode) {
                close();
            }
        }
        if (type == "key released event") {
            pressedKey = -1;
        }
    }

    /**
     * Touches on the list go to its rows. A release on the bar's left half, or anywhere outside the
     * list, cancels.
     */
    public final void handlePointer(String type, int x, int y, int depthOffset) {
        boolean inList = x >= view.x && x < view.x + view.width
                && y >= view.y && y < view.y + view.height;
        if (inList) {
            view.onPointer(GuiCanvas.pointerEventType(type), x - view.x, y - view.y);
            return;
        }
        if (type != "pointer released event") {
            return;
        }
        if (y < bar.y || x < bar.width / 2) {
            close();
        }
    }

    public final PageView getPage() {
        return view;
    }

    public final void refresh() {
    }

    /**
     * The screens below stay painted under the list.
     */
    public final boolean isActive() {
        return false;
    }

    public final String toString() {
        return "Menu mode";
    }
}
