package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.mivalor.app.Emulator;

/**
 * Served pages as the program handles them: a page decoded as MyMidlet.event decodes it and a link
 * of it followed, a page loaded through the page loader kept in the cache until "clear cache", and
 * a text field of a page edited in its input form.
 */
public class PageTest {

    /** A served page, decoded and bound to its controller as MyMidlet.event does. */
    private static PageDecoder page(String id) throws Exception {
        Served.started();
        String url = AppScriptHandler.resolveUrl(id);
        byte[] idoc = Served.get(AppScriptHandler.getLocagoUrl() + "/GetDoc?id=" + url);
        PageDecoder page = new PageDecoder(new PageEventHandler(null), null, 240, url, new ByteArrayInputStream(idoc), url);
        new MapLayerController(page.context, page.pageWidth, page.table, page.layers,
                new Object[] {page.basePath, page.label, page.tooltip, new Integer(page.zoomLevel), new Integer(page.backgroundColor)}, false, page.title);
        return page;
    }

    /** The page's first item of the given kind whose action starts with action (any, if null). */
    private static UiNode item(PageDecoder page, Class kind, String action) {
        for (int line = 0; line < page.table.lineCount; line++) {
            for (int item = 0; item < page.table.lineItemCount(line); item++) {
                ScreenItem node = page.table.itemAt(line, item);
                if (kind.isInstance(node) && (action == null || String.valueOf(((UiNode) node).getTitle()).startsWith(action))) {
                    return (UiNode) node;
                }
            }
        }
        return null;
    }

    @Test
    public void servedPageDecodesAndItsLinkOpensTheLinkedPage() throws Exception {
        PageDecoder more = page("i:more3.idoc");
        assertEquals("More", more.label);
        UiNode section = item(more, UiNode.class, "doc.link('");
        assertNotNull(section);
        String page = AppScriptHandler.resolveUrl("i:" + section.getTitle().substring("doc.link('".length(), section.getTitle().indexOf("')")));
        PageView before = GuiCanvas.getInstance().getCurrentPageState();
        section.dispatch(null);
        PageView shown = before;
        for (int i = 0; i < 200 && (shown == null || shown == before || shown.getPage() == null); i++) {
            Thread.sleep(100);
            shown = GuiCanvas.getInstance().getCurrentPageState();
        }
        assertTrue(shown != null && shown != before && shown.getPage() != null);
        assertEquals(page, shown.getPage().title);
    }

    /** Loads a page through the program's page loader and waits until it is decoded. */
    private static void load(String id) throws InterruptedException {
        final Object[] loaded = new Object[1];
        PageEventHandler handler = new PageEventHandler(ServerClient.instance.pageLoader) {
            public void onPageLoaded(MapLayerController page) {
                synchronized (loaded) {
                    loaded[0] = page;
                    loaded.notifyAll();
                }
            }
        };
        synchronized (loaded) {
            ServerClient.instance.pageLoader.loadPage(id, handler, 240, (byte) 1);
            if (loaded[0] == null) {
                loaded.wait(20000);
            }
        }
        assertNotNull(id, loaded[0]);
    }

    /** How often the stand-in has served the page. */
    private static int served(String path) throws Exception {
        int count = 0;
        List lines = Emulator.start().logLines();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            if (line.startsWith("page ") && line.indexOf(path) != -1) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void loadedPageComesFromTheCacheUntilTheCacheIsCleared() throws Exception {
        Served.started();
        load("i:about.idoc");
        int served = served("pages/about.idoc");
        load("i:about.idoc");
        assertEquals(served, served("pages/about.idoc"));
        // "clear cache" asks first; its first option is on the left soft key
        ScriptRunner.getInstance().runScript("app.clearCache()", null, null, null);
        GuiCanvas.getInstance().keyPressed(-6);
        GuiCanvas.getInstance().keyReleased(-6);
        load("i:about.idoc");
        assertEquals(served + 1, served("pages/about.idoc"));
        // a body over 32 KB, whose stored length no longer fits a signed short, comes back whole
        Session.getStorage().storeRecord("big.idoc", (byte) 0, new byte[40000]);
        assertEquals(40000, Session.getStorage().loadRecord("big.idoc").length);
    }

    /**
     * Opens the field's input form, types text into its first field and ends the form with its
     * command of the given type, as the soft key under it does.
     */
    private static void edit(TextInputItem field, String text, int commandType) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Session.getMidlet()).getDisplayAccess();
        Object shown = display.getCurrent();
        field.onShow();
        for (int i = 0; i < 50 && (display.getCurrent() == shown || !(display.getCurrent() instanceof Form)); i++) {
            Thread.sleep(100);
        }
        Form form = (Form) display.getCurrent();
        assertEquals("Enter text " + field.getName(), form.getTitle());
        ((TextField) form.get(0)).setString(text);
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getCommandType() == commandType) {
                display.commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("no command of type " + commandType + " on the input form");
    }

    private static Vector history(TextInputItem field) {
        Vector entries = new Vector();
        GuiCanvas.getInstance().getTextFieldEntries(field.getName(), entries);
        return entries;
    }

    @Test
    public void textEntryOkSetsTheValueAndItsHistoryCancelKeepsThem() throws Exception {
        TextInputItem comment = (TextInputItem) item(page("i:rate.idoc"), TextInputItem.class, null);
        edit(comment, "Nice trails", Command.OK);
        assertEquals("Nice trails", comment.getDisplayName());
        Vector history = history(comment);
        assertEquals(0, history.indexOf("Nice trails"));
        edit(comment, "Too steep", Command.CANCEL);
        assertEquals("Nice trails", comment.getDisplayName());
        assertEquals(history, history(comment));
        // back on the canvas, the page's left soft key shows its own label, not the blank item 39
        DisplayAccess display = MIDletBridge.getMIDletAccess(Session.getMidlet()).getDisplayAccess();
        for (int i = 0; i < 50 && display.getCurrent() != GuiCanvas.getInstance(); i++) {
            Thread.sleep(100);
        }
        assertTrue(GuiCanvas.getInstance().getViewport().getFirstItem() != 39);
    }
}
