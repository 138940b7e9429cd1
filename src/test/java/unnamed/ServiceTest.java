/*
 * Checks the program's exchanges with the stub server by driving its own classes directly:
 * AccountController takes a login reply, AdListener asks for ads, UiStrings loads translations and
 * DebugCanvas logs. Each test calls Served.started() first, then checks the Emulator log, the
 * dialogs opened, UiStrings or a private field. Tests that change shared static state (session, ad
 * level and enabling, locale) set it back in a finally block, so later tests start from the values
 * these found.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import com.mivalor.app.Emulator;

/**
 * The program's other exchanges with its service: an ad asked for and shown (unless the login
 * reply disables ads), a served locale's strings, and the report that the first error sends.
 */
public class ServiceTest {

    /**
     * Hands reply to the controller as the answer to a LOGIN request. Both callbacks are empty, so
     * only the state the controller changes is checked.
     */
    private static void login(String reply) {
        new AccountController(null, null, new ResultListener() {
            public void event(Object sender, Object a, Object b, Object c) {
            }

            public void error(Object sender, Object a, Object b, String message) {
            }
        }, new StorageBase()).event(null, new Integer(AccountController.LOGIN), null, reply);
    }

    @Test
    public void adIsShownUnlessTheLoginDisablesAds() throws Exception {
        Served.started();
        // Layer names made unique by the clock, so log lines from earlier requests cannot match
        // the waits below.
        String off = "off" + System.currentTimeMillis();
        String on = "on" + System.currentTimeMillis();
        // Saved so that the finally block can undo what the two logins change.
        String[] account = {Session.getSessionId(), Session.getEmail(), Session.getPhoneNo()};
        int level = AdListener.getInstance().getLevel();
        Vector shown = Served.dialogs();
        try {
            // The same sid and the current level, so only adsEnabled differs between the two
            // logins.
            login("{sid:\"" + account[0] + "\",adFrequency:" + level + ",adsEnabled:0}");
            AdListener.getInstance().requestAd(off);
            login("{sid:\"" + account[0] + "\",adFrequency:" + level + ",adsEnabled:1}");
            AdListener.getInstance().requestAd(on);
            // shown is the list of dialogs from before the test. popDialogs in the finally block
            // removes the ones opened since.
            String ad = Served.waitForDialog(shown, on, 10000);
            assertNotNull(ad);
            // The ad dialog opens with UI string 74 on a line of its own.
            assertTrue(ad, ad.startsWith(UiStrings.getString(74) + "\n"));
            // ads are asked for one after another: the first would have come before the second
            assertTrue(Emulator.waitForLog("ad request, layer " + on + ",", 0));
            assertFalse(Emulator.waitForLog("ad request, layer " + off + ",", 0));
        } finally {
            Served.popDialogs(shown);
            // the stand-in's logins enable ads
            AdListener.getInstance().setEnabled(true);
            AdListener.getInstance().setLevel(level);
            Session.setSessionId(account[0]);
            Session.setEmail(account[1]);
            Session.setPhoneNo(account[2]);
        }
    }

    /**
     * A snapshot of UI strings 0 to 92, compared whole before and after loading locales.
     */
    private static String[] strings() {
        String[] strings = new String[93];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = UiStrings.getString(i);
        }
        return strings;
    }

    @Test
    public void servedLocaleReplacesTheStrings() throws Exception {
        Served.started();
        String locale = Session.getLocale();
        String[] before = strings();
        // The server's German strings, one per line in index order, read alongside to compare with
        // what UiStrings loads.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream("stubs/server/data/translations/de.txt"), "UTF-8"));
        try {
            UiStrings.loadTranslations("de", true);
            assertEquals("de", Session.getLocale());
            for (int i = 0; i < 93; i++) {
                String line = in.readLine().trim();
                // Index 39 must load as "" whatever that line holds; other lines are compared
                // trimmed.
                assertEquals(i == 39 ? "" : line, UiStrings.getString(i));
            }
            // a locale that the service has no strings for changes nothing
            String[] de = strings();
            UiStrings.loadTranslations("xx", true);
            assertEquals("de", Session.getLocale());
            assertArrayEquals(de, strings());
        } finally {
            in.close();
            // Loads the saved locale again. The check after the try proves that this restores
            // every string.
            UiStrings.loadTranslations(locale, true);
        }
        assertArrayEquals(before, strings());
    }

    @Test
    public void firstErrorSendsAReport() throws Exception {
        Served.started();
        DebugCanvas.logException("report test", new IllegalStateException("test error"));
        // The report's log entry has an empty message field, then the request header built by
        // ServerClient.
        assertTrue(Emulator.waitForLog("area|autosend;\nmessage|;\n" + ServerClient.buildHeader(), 10000));
    }

    @Test
    public void loggedLinesKeepTheOnScreenEntriesUnderTheirCap() throws Exception {
        Served.started();
        for (int i = 0; i < 60; i++) {
            DebugCanvas.logWarning("cap test " + i);
        }
        // entries is private and static, so it is read through reflection. 60 warnings are 10 more
        // than the cap of 50 checked.
        Field entries = DebugCanvas.class.getDeclaredField("entries");
        entries.setAccessible(true);
        assertTrue(((Vector) entries.get(null)).size() <= 50);
    }
}
