/*
 * Runs "app" script calls and AppScriptHandler's static URL helpers inside the running program and
 * checks their results against Session's main server. The layer test follows a layer from
 * app.addLayer through the "Layers" record store and the server's editlayers log, to its removal
 * by a script run on the layer itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.mivalor.app.Emulator;

/**
 * The "app" script object's methods that compute a result: the URL layout, resolveUrl and
 * sign-out; and a layer added with app.addLayer and removed as the menu removes the active one.
 */
public class AppScriptTest {

    @Test
    public void urlLayoutDerivesFromTheMainServer() throws Exception {
        Served.started();
        String main = Session.getMainServer();
        String base = main.endsWith("/") ? main : main + "/";
        Session.setMainServer(base.substring(0, base.length() - 1));
        try {
            assertEquals(base, AppScriptHandler.getBaseUrl());
            assertEquals(base + "locago/ServiceHandler/login", AppScriptHandler.getServiceHandlerUrl("login"));
            assertEquals(base + "locago/pages", AppScriptHandler.getPagesUrl());
            assertEquals(base + "locago/symbols", AppScriptHandler.getSymbolsUrl());
            assertEquals(base + "geodata", AppScriptHandler.getGeodataUrl());
        } finally {
            Session.setMainServer(main);
        }
    }

    @Test
    public void resolveUrlMapsPageAndServerIds() throws Exception {
        Served.started();
        // An "i:" id resolves under the pages URL, an "s:" id under the base URL, and a full URL
        // is returned unchanged.
        assertEquals(AppScriptHandler.getPagesUrl() + "/about.idoc", AppScriptHandler.resolveUrl("i:about.idoc"));
        assertEquals(AppScriptHandler.getBaseUrl() + "layers/demo/cafes.idoc", AppScriptHandler.resolveUrl("s:layers/demo/cafes.idoc"));
        assertEquals("http://other.example/x.idoc", AppScriptHandler.resolveUrl("http://other.example/x.idoc"));
    }

    @Test
    public void signOutClearsTheAccountAndSession() throws Exception {
        Served.started();
        Session.setAccountCredentials("demo", "demo123");
        Session.setSessionId("S7");
        ScriptRunner.getInstance().runScript("app.signOut()", null, null, null);
        assertEquals("", Session.getAccountUsername());
        // After sign-out the session id is the literal "NO_SESSN", not an empty string.
        assertEquals("NO_SESSN", Session.getSessionId());
    }

    /** The layer URLs of the "Layers" record store. */
    private static Vector savedLayers() {
        // Each entry's value in the PropSet is one saved layer URL. The loop goes up to the set's
        // size field.
        PropSet saved = PlatformUtils.loadSettings("Layers", new PropSet());
        Vector urls = new Vector();
        for (int i = 0; i < saved.size; i++) {
            urls.addElement(saved.values[i].toStringValue());
        }
        return urls;
    }

    @Test
    public void addedLayerIsSavedAndRemovedLayerForgotten() throws Exception {
        Served.started();
        LayerManager layers = ServerClient.instance.layerManager;
        // The run timestamp makes the URL unique, so layers saved by earlier runs cannot satisfy
        // the checks.
        String url = AppScriptHandler.resolveUrl("s:layers/demo/cafes.idoc") + "?run=" + System.currentTimeMillis();
        ScriptRunner.getInstance().runScript("app.addLayer('" + url + "')", null, null, null);
        LazyImage added = layers.findByUrl(url);
        assertNotNull(added);
        assertTrue(savedLayers().contains(url));
        assertTrue(Emulator.waitForLog("editlayers add " + url + " for ", 10000));
        // the menu's "Remove layer" runs layer.remove() on the active layer
        ScriptRunner.getInstance().runScript("this.remove()", added.source, null, null);
        assertNull(layers.findByUrl(url));
        assertFalse(savedLayers().contains(url));
        assertTrue(Emulator.waitForLog("editlayers remove " + url + " for ", 10000));
    }
}
