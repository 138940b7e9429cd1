package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The "app" script object's methods that compute a result: the URL layout, resolveUrl and
 * sign-out.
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
        assertEquals("NO_SESSN", Session.getSessionId());
    }
}
