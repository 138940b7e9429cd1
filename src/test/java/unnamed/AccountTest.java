package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The login reply as AccountController handles it, with the stand-in's replies to a good and a
 * refused sign-in.
 */
public class AccountTest {

    private static String loginReply(String user, String password) throws Exception {
        return new String(Served.get(AppScriptHandler.getServiceHandlerUrl(Session.getLoginServiceName())
                + "?uuid=test&username=" + user + "&password=" + password), "UTF-8");
    }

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
        account.event(null, new Integer(AccountController.LOGIN), null, reply);
        assertTrue(account.isFinished());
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
        assertEquals("", Session.getAccountUsername());
        assertEquals(sid, Session.getSessionId());
    }
}
