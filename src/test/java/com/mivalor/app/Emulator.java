package com.mivalor.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.microemu.app.Headless;

import stubserver.StubServer;

/**
 * Starts the program once for the whole test run, as the README's commands do: the stand-in
 * server on a free port, and MyMidlet in MicroEmulator's headless host with the project's .jad
 * pointed at that server. The phone's file system is an empty folder of its own.
 */
public final class Emulator {
    private static StubServer server;

    private Emulator() {
    }

    public static synchronized StubServer start() throws IOException {
        if (server == null) {
            server = StubServer.start(0, new File("stubs/server/data"));
            File home = new File("target/test-device");
            new File(home, ".microemulator/filesystem/e").mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("java.awt.headless", "true");
            File jad = new File("target/test.jad");
            writeJad(new File("mivalor.jad"), jad, "http://localhost:" + server.getPort() + "/");
            Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "memory",
                    "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
                    "com.mivalor.app.MyMidlet"});
        }
        return server;
    }

    private static void writeJad(File from, File to, String serverUrl) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(from));
        Writer out = new FileWriter(to);
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.write(line.startsWith("locago-server:") ? "locago-server: " + serverUrl : line);
                out.write('\n');
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Waits up to timeoutMillis for a line of the stand-in server's log that holds fragment. */
    public static boolean waitForLog(String fragment, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (int i = 0; i < server.logLines().size(); i++) {
                if (((String) server.logLines().get(i)).indexOf(fragment) != -1) {
                    return true;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
