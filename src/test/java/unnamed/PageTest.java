package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.mivalor.app.Emulator;

/**
 * A served page decoded as MyMidlet.event decodes it, and a link of the page followed as the
 * program follows it.
 */
public class PageTest {

    /** The More page, decoded and bound to its controller, and its first section that links a page. */
    private static UiNode linkSection() throws Exception {
        Served.started();
        String url = AppScriptHandler.resolveUrl("i:more3.idoc");
        byte[] idoc = Served.get(AppScriptHandler.getLocagoUrl() + "/GetDoc?id=" + url);
        PageDecoder page = new PageDecoder(new PageEventHandler(null), null, 240, url, new ByteArrayInputStream(idoc), url);
        assertEquals("More", page.label);
        new MapLayerController(page.context, page.pageWidth, page.table, page.layers,
                new Object[] {page.basePath, page.label, page.tooltip, new Integer(page.zoomLevel), new Integer(page.backgroundColor)}, false, page.title);
        for (int line = 0; line < page.table.lineCount; line++) {
            for (int item = 0; item < page.table.lineItemCount(line); item++) {
                ScreenItem node = page.table.itemAt(line, item);
                if (node instanceof UiNode && String.valueOf(((UiNode) node).getTitle()).startsWith("doc.link('")) {
                    return (UiNode) node;
                }
            }
        }
        return null;
    }

    @Test
    public void servedPageDecodes() throws Exception {
        assertNotNull(linkSection());
    }

    @Test
    public void pageLinkOpensTheLinkedPage() throws Exception {
        UiNode section = linkSection();
        String page = section.getTitle().substring("doc.link('".length(), section.getTitle().indexOf("')"));
        section.dispatch(null);
        assertTrue(Emulator.waitForLog("pages/" + page, 20000));
    }
}
