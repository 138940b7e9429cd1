/*
 * A modal dialog screen driven by a parameter Hashtable built by buildDialogParams or
 * createDialog. paintWithOffset rebuilds the content page only when the canvas size changes and
 * draws it in a band just above the status bar. The page is an ad page for the ad dialog id and an
 * options block otherwise; paint draws the status bar with the two option labels. Key and pointer
 * input either scrolls or activates the page, or sends a "Dialog reply event" to the listener with
 * the dialog id, the key and the chosen option.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen implements Screen
{
    /**
     * Receives every reply produced by sendReply.
     */
    private final ResultListener listener;
    /**
     * Passed unchanged as the third argument of each reply; it is null when the three-argument
     * constructor is used.
     */
    private final Object key;
    /**
     * Status bar whose height and y position split the screen between the dialog band and the
     * option area.
     */
    private final StatusBar metrics;
    private final Hashtable params;
    private final PageView bounds;
    /**
     * Scratch buffer that saveClip fills and restoreClip reads back around the dialog drawing.
     */
    private final int[] insets;
    /**
     * Starting at -1 forces a layout on the first paintWithOffset call, because no real canvas
     * size matches.
     */
    private int lastWidth;
    private int lastHeight;

    public DialogScreen(StatusBar metrics, Hashtable params, ResultListener listener)
    {
        this(metrics, params, listener, null);
    }

    public DialogScreen(StatusBar metrics, Hashtable params, ResultListener listener, Object key)
    {
        this.lastWidth = -1;
        this.lastHeight = -1;
        this.insets = new int[4];
        this.metrics = metrics;
        this.params = params;
        this.listener = listener;
        this.key = key;
        this.bounds = new PageView(null, 0, 0);
    }

    /**
     * dialogId is required because sendReply calls toString on it. A null title or body leaves
     * that key absent. The label ids are boxed as Integer because paint casts them back.
     */
    public static Hashtable buildDialogParams(String dialogId, String title, String[] body, int optionA, int optionB, int optionC)
    {
        if (dialogId == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        final Hashtable params = new Hashtable();
        params.put("dialog id", dialogId);
        if (title != null) {
            params.put("dialog title", title);
        }
        if (body != null) {
            params.put("dialog message", body);
        }
        params.put("dialog type", new Integer(optionA));
        params.put("dialog first option label id", new Integer(optionB));
        params.put("dialog second option label id", new Integer(optionC));
        return params;
    }

    /**
     * The result holds the source at index 0 (default "unknown") and the click URL at index 1
     * (default ""), then each string of the items array until getStringAt returns null. Items "a"
     * and "b" give {source, url, "a", "b"}. Any exception is logged and yields an empty array.
     */
    public static String[] extractAdItems(PropSet set)
    {
        try {
            final Vector items = new Vector();
            items.addElement(set.getString("source", "unknown"));
            items.addElement(set.getString("clickUrl", ""));
            final ISObject arr = set.lookup("items", null, ISObject.getNullObject());
            String item;
            for (int i = 0; (item = arr.getStringAt(i)) != null; ++i) {
                items.addElement(item);
            }
            final String[] result = new String[items.size()];
            items.copyInto(result);
            return result;
        }
        catch (Exception ex) {
            DebugCanvas.logException("failed to read ad", ex);
            return new String[0];
        }
    }

    /**
     * Passes a null body, so the resulting params have no "dialog message" key.
     */
    public static Hashtable createDialog(String id, String title, int type, int first, int second)
    {
        return buildDialogParams(id, title, null, type, first, second);
    }

    public static Hashtable createDialog(String id, int titleId, int type, int first, int second)
    {
        // The title text is looked up through UiStrings.getString, so id 39 gives an empty title.
        return createDialog(id, UiStrings.getString(titleId), type, first, second);
    }

    public final void setTitle(String title)
    {
    }

    /**
     * Only logs the title; showing and hiding the screen need no other work here.
     */
    public final void show()
    {
        DebugCanvas.logWithTag("dialog", "title", (String)this.params.get("dialog title"));
    }

    public final void hide()
    {
    }

    public final boolean isActive()
    {
        return false;
    }

    public final void refresh()
    {
    }

    public final PageView getPage()
    {
        return this.bounds;
    }

    private int getContentHeight()
    {
        // The content band is at least a third of the canvas height: on a 320-pixel canvas with a
        // page 80 pixels tall, it is 106.
        return Math.max(this.bounds.height, GuiCanvas.getCanvasInstance().getHeight() / 3);
    }

    public final String toString()
    {
        return "Dialog mode";
    }

    public final void paintWithOffset(Graphics g, int scrollOffset)
    {
        final int width = GuiCanvas.getCanvasInstance().getWidth();
        final int height = GuiCanvas.getCanvasInstance().getHeight();
        if (width != this.lastWidth || height != this.lastHeight) {

            // re-layout the dialog page when screen dimensions change
            final boolean isAd = this.params.get("dialog id") == "ad dialog id";
            String[] adLines;
            MapLayerController page;
            if (isAd) {
                adLines = (String[])this.params.get("dialog message");
                AdListener.getInstance();
                page = AdListener.createAdPage(adLines, width);
            }
            else {
                final PageEventHandler builder = new PageEventHandler(ServerClient.instance.pageLoader);
                // The options block gets the canvas width minus 10 pixels, which leaves a side
                // margin.
                page = ComponentFactory.buildOptionsBlock(
                    builder,
                    (String)this.params.get("dialog title"),
                    (String[])this.params.get("dialog message"),
                    GuiCanvas.getInstance().getSettings(),
                    width - 10, 
                    -1);
            }
            this.bounds.setPage(page);
            // The page size is capped at whichever is smaller, the screen height or the page's
            // item count.
            final int cap = Math.min(height, page.countItems());

            // Derive actual bounds from layer view before constraining
            final int contentWidth;
            {
                // The content width is the span from the leftmost item's x to the rightmost item's
                // right edge, across all lines of the layout.
                int minLeft = Integer.MAX_VALUE;
                int maxRight = Integer.MIN_VALUE;
                final LineLayout layers = page.layers;
                for (int j = 0; j < layers.lineCount; ++j) {
                    final int n = layers.lineItemCount(j);
                    for (int k = 0; k < n; ++k) {
                        final ScreenItem item = layers.itemAt(j, k);
                        minLeft = Math.min(minLeft, item.getX());
                        maxRight = Math.max(maxRight, item.getX() + item.getWidth());
                    }
                }
                contentWidth = maxRight - minLeft;
                this.bounds.onPointerPressed(contentWidth, cap);
                // Centres the page horizontally on the canvas and vertically within the content
                // band: a canvas 240 wide with a page 200 wide gives x = 20.
                final int px = (width - this.bounds.width) / 2;
                final int py = (this.getContentHeight() - this.bounds.height) / 2;
                this.bounds.x = px;
                this.bounds.y = py;
            }
            this.lastWidth = width;
            this.lastHeight = height;
        }
        final int contentH = this.getContentHeight();
        g.setColor(240, 240, 255);
        // The band ends where the status bar starts. With a canvas height of 320, a status bar of
        // 30 and contentH of 106, bgTop is 184.
        final int sbTop = GuiCanvas.getCanvasInstance().getHeight() - this.metrics.height;
        final int bgTop = sbTop - contentH;
        // Translating makes the band draw from y = 0; the closing translate undoes it so later
        // painting is not shifted.
        g.translate(0, bgTop);
        // Saves the clip before clipRect narrows it, so restoreClip can put back the caller's
        // clip.
        GuiCanvas.saveClip(g, this.insets);
        g.clipRect(0, 0, GuiCanvas.getCanvasInstance().getWidth(), contentH);
        g.fillRect(0, 0, GuiCanvas.getCanvasInstance().getWidth(), contentH);
        // Two decorative spinners, sized by the canvas width, are drawn behind the page.
        LaunchScreen.drawSpinner(g, 15, 15, GuiCanvas.getCanvasInstance().getWidth() / 40, Palette.rgb(230, 230, 250), 5.0);
        LaunchScreen.drawSpinner(g, GuiCanvas.getCanvasInstance().getWidth() - 20, 30, GuiCanvas.getCanvasInstance().getWidth() / 20, Palette.rgb(235, 235, 255), 15.0);
        this.bounds.paint(g);
        // A dark line with a white line under it forms the band's top border.
        g.setColor(100, 120, 140);
        g.drawLine(0, 0, GuiCanvas.getCanvasInstance().getWidth(), 0);
        g.setColor(255, 255, 255);
        g.drawLine(0, 1, GuiCanvas.getCanvasInstance().getWidth(), 1);
        GuiCanvas.restoreClip(g, this.insets);
        g.translate(0, -bgTop);
    }

    public final void paint(Graphics g)
    {
        // The casts to Integer work because buildDialogParams boxes the label ids.
        this.metrics.setFirstItem((Integer)this.params.get("dialog first option label id"));
        this.metrics.setLastItem((Integer)this.params.get("dialog second option label id"));
        this.metrics.setStatusMode(-1);
        final int sbTop = GuiCanvas.getCanvasInstance().getHeight() - this.metrics.height;
        g.translate(0, sbTop);
        this.metrics.paint(g);
        g.translate(0, -sbTop);
    }

    public final void handleKey(String action, int keyCode, int dir)
    {
        // Direction codes 1, 6 and 8 scroll up, scroll down or activate on key press. Soft keys -6
        // and -7 reply with the first or second option on release. Any other key replies "other
        // key event" on every action. Actions are compared by reference.
        if (dir == 1) {
            if (action == "key pressed event") {
                this.bounds.scrollUp();
            }
        }
        else if (dir == 6) {
            if (action == "key pressed event") {
                this.bounds.scrollDown();
            }
        }
        else if (dir == 8) {
            if (action == "key pressed event") {
                this.bounds.activateSelected();
            }
        }
        else if (keyCode == -6) {
            if (action == "key released event") {
                this.sendReply("first option reply");
            }
        }
        else if (keyCode == -7) {
            if (action == "key released event") {
                this.sendReply("second option reply");
            }
        }
        else {
            this.sendReply("other key event");
        }
    }

    public final void handlePointer(String action, int x, int y, int layer)
    {
        // Above the status bar, a touch inside the band goes to the page with page-relative
        // coordinates, and any touch above the band replies "other key event".
        if (y < this.metrics.y) {
            final int contentH = this.getContentHeight();
            final int bgTop = GuiCanvas.getCanvasInstance().getHeight() - this.metrics.height - contentH;
            if (y >= bgTop) {
                final int relX = x - this.bounds.x;
                final int relY = y - bgTop - this.bounds.y;
                this.bounds.onPointer(GuiCanvas.pointerEventType(action), relX, relY);
                return;
            }
            this.sendReply("other key event");
            return;
        }
        if (action == "pointer released event") {
            // On the status bar, a release picks an option by which half of the bar it lands in:
            // with a bar 240 wide, x = 100 picks the first option.
            this.sendReply((x < this.metrics.width / 2) ? "first option reply" : "second option reply");
        }
    }

    private void sendReply(String option)
    {
        // The "dialog id" entry must exist because toString is called on it; buildDialogParams
        // always stores it.
        this.listener.event("Dialog reply event", this.params.get("dialog id").toString(), this.key, option);
    }
}
