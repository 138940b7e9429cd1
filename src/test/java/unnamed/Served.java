package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import com.mivalor.app.Emulator;

/** The program running against the stand-in, plain requests to the stand-in, and the dialogs shown. */
final class Served {
    private Served() {
    }

    /**
     * Waits until the program has sent its login and finished its start: the login reply is
     * handled, the layers are open and the first screen has replaced the launch screen.
     */
    static void started() throws Exception {
        Emulator.start();
        if (!Emulator.waitForLog("login without user", 60000)) {
            throw new IllegalStateException("the program sent no login");
        }
        Field field = GuiCanvas.class.getDeclaredField("pageStack");
        field.setAccessible(true);
        for (int i = 0; ; i++) {
            Vector pages = new Vector((Stack) field.get(GuiCanvas.getInstance()));
            if (!pages.isEmpty() && !(pages.lastElement() instanceof LaunchScreen)) {
                return;
            }
            if (i == 600) {
                throw new IllegalStateException("the program did not finish its start");
            }
            Thread.sleep(100);
        }
    }

    static byte[] get(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The dialogs that GuiCanvas shows, bottom first (its dialog stack is private). */
    static Vector dialogs() throws Exception {
        Field stack = GuiCanvas.class.getDeclaredField("dialogStack");
        stack.setAccessible(true);
        return new Vector((Stack) stack.get(GuiCanvas.getInstance()));
    }

    /** A dialog's title and message lines, one a line, from the parameters it was built with. */
    static String dialogText(Object dialog) throws Exception {
        Field field = DialogScreen.class.getDeclaredField("params");
        field.setAccessible(true);
        Hashtable params = (Hashtable) field.get(dialog);
        StringBuffer text = new StringBuffer(String.valueOf(params.get("dialog title")));
        String[] lines = (String[]) params.get("dialog message");
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append('\n').append(lines[i]);
        }
        return text.toString();
    }

    /**
     * Waits up to timeoutMillis for a dialog that is not among those shown before and whose text
     * holds fragment; returns its text, or null.
     */
    static String waitForDialog(Vector before, String fragment, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            Vector now = dialogs();
            for (int i = 0; i < now.size(); i++) {
                if (!before.contains(now.elementAt(i)) && dialogText(now.elementAt(i)).indexOf(fragment) != -1) {
                    return dialogText(now.elementAt(i));
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Closes the dialogs on top that were not shown before, as a reply to each would. */
    static void popDialogs(Vector before) throws Exception {
        for (Vector now = dialogs(); !now.isEmpty() && !before.contains(now.lastElement()); now = dialogs()) {
            GuiCanvas.getInstance().popDialog();
        }
    }
}
