package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.mivalor.app.Emulator;

/** The program running against the stand-in, and plain requests to the stand-in. */
final class Served {
    private Served() {
    }

    /** Waits until the program has sent its login, so that its session and screens exist. */
    static void started() throws Exception {
        Emulator.start();
        if (!Emulator.waitForLog("login without user", 60000)) {
            throw new IllegalStateException("the program sent no login");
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
}
