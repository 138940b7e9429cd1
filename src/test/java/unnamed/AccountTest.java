/*
 * Checks account handling in the running program against the test server. Login tests fetch a real
 * login reply over HTTP and feed it straight to a fresh AccountController. Sign-up and rating
 * tests run "app" script calls through ScriptRunner, then wait for the server's log lines and for
 * the program's dialogs. Session is static and shared by every test in the one emulated program.
 * So each test first calls Served.started(), saves the Session fields it changes and restores them
 * in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.mivalor.app.Emulator;

/**
 * The login reply as AccountController handles it, with the stand-in's replies to a good and a
 * refused sign-in; sign-up and rating as the "app" script object sends them and AccountController
 * takes the stand-in's replies.
 */
public class AccountTest {

    /**
     * The user and password go into the query unencoded, so the tests pass only letters and
     * digits. The reply bytes are decoded as UTF-8.
     */
    private static String loginReply(String user, String password) throws Exception {
        return new String(Served.get(AppScriptHandler.getServiceHandlerUrl(Session.getLoginServiceName())
                + "?uuid=test&username=" + user + "&password=" + password), "UTF-8");
    }

    /**
     * The listener ignores every callback, so a test sees only the controller's effects on Session
     * and its isFinished flag.
     */
    private static AccountController controller() {
        return new AccountController(null, null, new ResultListener() {
            public void event(Object sender, Object a, Object b, Object c) {
            }

            public void error(Object sender, Object a, Object b, String message) {
            }
        }, new StorageBase());
    }

    @Test
    public void loginReplyStoresTheSession() throws Exception {
        Served.started();
        String reply = loginReply("demo", "demo123");
        Session.setAccountCredentials("demo", "demo123");
        AccountController account = controller();
        // The reply arrives as the last argument with the LOGIN code boxed as an Integer, which is
        // how a finished login request would report it.
        account.event(null, new Integer(AccountController.LOGIN), null, reply);
        assertTrue(account.isFinished());
        // The session id the controller stored must occur in the reply as sid:"...", which shows
        // it was taken from the reply.
        assertTrue(reply, reply.indexOf("sid:\"" + Session.getSessionId() + "\"") >= 0);
        assertEquals("demo@example.org", Session.getEmail());
        assertEquals("demo", Session.getAccountUsername());
    }

    @Test
    public void refusedLoginSignsTheUserOut() throws Exception {
        Served.started();
        String sid = Session.getSessionId();
        String reply = loginReply("demo", "wrong");
        Session.setAccountCredentials("demo", "wrong");
        AccountController account = controller();
        account.event(null, new Integer(AccountController.LOGIN), null, reply);
        assertTrue(account.isFinished());
        // A refused login empties the stored username but leaves the session id that was there
        // before.
        assertEquals("", Session.getAccountUsername());
        assertEquals(sid, Session.getSessionId());
    }

    private static void run(String script) {
        ScriptRunner.getInstance().runScript(script, null, null, null);
    }

    @Test
    public void signUpLogsInWithTheNewAccount() throws Exception {
        Served.started();
        // The millisecond suffix gives each run a username the server has not registered before.
        String user = "new" + System.currentTimeMillis();
        // The five Session fields the sign-up replaces are kept here and written back in the
        // finally block.
        String[] account = {Session.getAccountUsername(), Session.getAccountPassword(), Session.getSessionId(),
            Session.getEmail(), Session.getPhoneNo()};
        // This snapshot of the dialogs already shown is the baseline that waitForDialog and
        // popDialogs work from.
        Vector shown = Served.dialogs();
        // app.signUp runs from the registration page, which a good registration closes
        Screen page = new PageModeScreen(ServerClient.instance, AppScriptHandler.resolveUrl("i:register.idoc"), null);
        GuiCanvas.getInstance().pushScreen(page);
        try {
            run("app.signUp({username:'" + user + "',password:'secret1',phoneno:'+15550123'})");
            assertTrue(Emulator.waitForLog("registered " + user + ", phone +15550123", 10000));
            assertNotNull(Served.waitForDialog(shown, UiStrings.getString(48), 10000));
            // Polls up to 100 times at 100 ms, about 10 s, until the session id differs from the
            // saved one, which means the login that follows sign-up has finished.
            for (int i = 0; i < 100 && Session.getSessionId().equals(account[2]); i++) {
                Thread.sleep(100);
            }
            assertEquals(user, Session.getAccountUsername());
            // A timeout of 0 still checks the log once, because the do-while body runs before the
            // time test and the login is already logged by now.
            assertTrue(Emulator.waitForLog("login user " + user + ", uuid " + Session.getUuid() + ": {sid:\""
                    + Session.getSessionId() + "\"", 0));
        } finally {
            Served.popDialogs(shown);
            GuiCanvas.getInstance().removeScreen(page);
            Session.setAccountCredentials(account[0], account[1]);
            Session.setSessionId(account[2]);
            Session.setEmail(account[3]);
            Session.setPhoneNo(account[4]);
        }
    }

    @Test
    public void refusedSignUpKeepsTheAccountItHad() throws Exception {
        Served.started();
        // The "short" prefix and the password "abc" make the server refuse the sign-up, logging
        // code 53.
        String user = "short" + System.currentTimeMillis();
        String[] account = {Session.getAccountUsername(), Session.getAccountPassword()};
        String main = Session.getMainServer();
        // Known credentials are set first, so the test can show that a failed sign-up does not
        // replace them.
        Session.setAccountCredentials("demo", "demo123");
        Vector shown = Served.dialogs();
        try {
            run("app.signUp({username:'" + user + "',password:'abc',phoneno:''})");
            assertNotNull(Served.waitForDialog(shown, UiStrings.getString(46), 10000));
            assertTrue(Emulator.waitForLog("register refused (53): " + user, 0));
            assertEquals("demo", Session.getAccountUsername());
            assertEquals("demo123", Session.getAccountPassword());
            // and a sign-up that does not reach the server
            Session.setMainServer("http://localhost:1/");
            run("app.signUp({username:'" + user + "',password:'secret1',phoneno:''})");
            // The loop waits only while the username differs from "demo". The assertions then
            // require that it is still "demo".
            for (int i = 0; i < 100 && !Session.getAccountUsername().equals("demo"); i++) {
                Thread.sleep(100);
            }
            assertEquals("demo", Session.getAccountUsername());
            assertEquals("demo123", Session.getAccountPassword());
        } finally {
            Session.setMainServer(main);
            Served.popDialogs(shown);
            Session.setAccountCredentials(account[0], account[1]);
        }
    }

    @Test
    public void secondRatingOfALayerByTheSameAccountIsRefused() throws Exception {
        Served.started();
        String user = "rater" + System.currentTimeMillis();
        // Registers the rater over HTTP directly, without going through the program, so that only
        // the rating goes through the script.
        Served.get(AppScriptHandler.getServiceHandlerUrl("register") + "?username=" + user + "&password=secret1");
        String reply = loginReply(user, "secret1");
        // Cuts the id out of a reply such as {sid:"S12",...}. The first indexOf plus 5 lands on S,
        // and the next quote ends the id, giving "S12".
        String sid = reply.substring(reply.indexOf("sid:\"") + 5, reply.indexOf('"', reply.indexOf("sid:\"") + 5));
        String layer = ServerClient.instance.layerManager.activeLayer.label;
        String before = Session.getSessionId();
        Vector shown = Served.dialogs();
        // The rating goes out under the new account's session. The previous id is put back in the
        // finally block.
        Session.setSessionId(sid);
        try {
            run("app.rateLayer({rate:'5',comment:'first'})");
            assertTrue(Emulator.waitForLog("rated " + layer + " 5 by " + user + ": first", 10000));
            assertNotNull(Served.waitForDialog(shown, UiStrings.getString(60), 10000));
            run("app.rateLayer({rate:'4',comment:'again'})");
            // The same account rating the same layer again gets the dialog with UiStrings text 59
            // instead of 60.
            assertNotNull(Served.waitForDialog(shown, UiStrings.getString(59), 10000));
        } finally {
            Served.popDialogs(shown);
            Session.setSessionId(before);
        }
    }
}
