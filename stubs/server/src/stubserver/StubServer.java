/*
 * Stand-in server, not the real map service: a small HTTP server on localhost that answers the
 * requests of the program (sign-in and ServiceHandler services, geocode, Tick, GetDoc pages,
 * Translations, GetImage, Report, ads, sounds), computing each answer from the request and from
 * the files in its data folder. The map parts (configuration, proxy, remote database, routes) are
 * added by MapService.
 *
 * Start: java -cp target/test-classes stubserver.StubServer [port] [data folder]
 * or the system properties stub.port and stub.data. Defaults: 8765 and stubs/server/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> log = new ArrayList<String>();

    final File dataDir;
    final Properties settings;
    final AccountService accounts;
    final PageService pages;
    final ImageService images;
    final AdService ads;
    final GeocodeService geocoder;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        this.settings = loadSettings(new File(this.dataDir, "settings.properties"));
        this.accounts = new AccountService(this);
        this.pages = new PageService(this);
        this.images = new ImageService(this);
        this.ads = new AdService(this);
        this.geocoder = new GeocodeService(this);

        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        pool = Executors.newFixedThreadPool(6);
        http.setExecutor(pool);
        MapService.register(http, this.dataDir, accounts);
        // The map parts have their own, longer context paths; everything else comes here.
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        log("listening on http://localhost:" + getPort() + "/, data " + this.dataDir);
    }

    /** Starts a server; port 0 picks a free port (see getPort). */
    public static StubServer start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "settings.properties").isFile()) {
            throw new IOException("no settings.properties in " + dataDir.getAbsolutePath());
        }
        return new StubServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The lines logged so far (requests of note, reports, ad shows and clicks). */
    public List<String> logLines() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    void log(String line) {
        synchronized (log) {
            log.add(line);
            if (log.size() > 2000) {
                log.remove(0);
            }
        }
        System.out.println("[stub] " + line);
        System.out.flush();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request r = new Request(exchange);
            try {
                dispatch(r);
            } catch (Exception e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                log("error in " + r.path + ": " + trace);
                r.reply(500, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void dispatch(Request r) throws IOException {
        String p = r.path;
        int service = p.indexOf("/ServiceHandler/");
        if (p.endsWith("/ServiceHandler/geocode")) {
            geocoder.geocode(r);
        } else if (service >= 0) {
            accounts.service(r, p.substring(service + "/ServiceHandler/".length()), r.urlBefore(service));
        } else if (p.endsWith("/Tick")) {
            accounts.tick(r);
        } else if (p.endsWith("/GetDoc")) {
            pages.getDoc(r, r.urlBefore(p.length() - "/GetDoc".length()));
        } else if (p.endsWith(".idoc")) {
            pages.byPath(r);
        } else if (p.endsWith("/Translations")) {
            translations(r);
        } else if (p.endsWith("/GetImage") || p.indexOf("/symbols/") >= 0) {
            images.getImage(r);
        } else if (p.endsWith("/Report")) {
            report(r);
        } else if (p.endsWith("/ads/get.jsp")) {
            ads.get(r);
        } else if (p.endsWith("/ads/show.jsp") || p.endsWith("/ads/click.jsp")) {
            ads.track(r, p.endsWith("/ads/show.jsp") ? "show" : "click");
        } else if (p.endsWith("/ads/partner.jsp")) {
            ads.partner(r);
        } else if (p.startsWith("/sounds/") && p.endsWith(".wav")) {
            sound(r, p.substring("/sounds/".length(), p.length() - ".wav".length()));
        } else if (p.endsWith("/Upgrade") || p.endsWith("/ads/upgrade")) {
            log("upgrade page " + r.params);
            r.text("Stand-in server: the upgrade page of the ad and of app.upgrade(); there is nothing to buy.\n");
        } else if (p.equals("/")) {
            r.text("Stand-in server. Requests: <app>/ServiceHandler/<service>, <app>/Tick, <app>/GetDoc?id=,"
                    + " <app>/Translations?locale=, <app>/GetImage?url=, <app>/Report, ads/get.jsp,"
                    + " ads/show.jsp, ads/click.jsp, ads/partner.jsp?ad=, sounds/<name>.wav\n");
        } else {
            r.notFound("no such request: " + p);
        }
    }

    /** One UI string a line, from translations/<language>.txt; "de-DE" falls back to "de". */
    private void translations(Request r) throws IOException {
        String locale = r.param("locale", "").replace('_', '-');
        File file = null;
        if (locale.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{1,8})*")) {
            file = new File(dataDir, "translations/" + locale + ".txt");
            if (!file.isFile() && locale.indexOf('-') > 0) {
                file = new File(dataDir, "translations/" + locale.substring(0, locale.indexOf('-')) + ".txt");
            }
        }
        if (file == null || !file.isFile()) {
            r.notFound("no translations for " + locale);
            return;
        }
        r.reply(200, "text/plain; charset=UTF-8", Files.readAllBytes(file.toPath()));
    }

    /**
     * sounds/<name>.wav: the notes of the setting sound.<name> (frequencies in Hz, split by blanks),
     * a fifth of a second each and fading, as a WAV file (8 kHz, 16-bit mono PCM).
     */
    private void sound(Request r, String name) throws IOException {
        String notes = setting("sound." + name, "");
        if (notes.length() == 0) {
            r.notFound("no sound " + name);
            return;
        }
        String[] hz = notes.split("\\s+");
        int rate = 8000;
        int each = rate / 5;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * each * hz.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(wav.capacity() - 8)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * each * hz.length);
        for (String note : hz) {
            double f = Double.parseDouble(note);
            for (int i = 0; i < each; i++) {
                double fade = 1 - (double) i / each;
                wav.putShort((short) (12000 * fade * Math.sin(2 * Math.PI * f * i / rate)));
            }
        }
        log("sound " + name + ".wav: " + notes + " Hz (" + wav.capacity() + " bytes)");
        r.reply(200, "audio/x-wav", wav.array());
    }

    /** The error reports of the program's log screen: the body is logged, the reply is empty. */
    private void report(Request r) throws IOException {
        String body = r.body.trim();
        log("report (" + body.length() + " chars):\n" + body);
        r.empty();
    }

    private static Properties loadSettings(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return p;
    }

    String setting(String key, String dflt) {
        String v = settings.getProperty(key);
        return v == null ? dflt : v.trim();
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "" + DEFAULT_PORT));
        File data = new File(args.length > 1 ? args[1] : System.getProperty("stub.data", "stubs/server/data"));
        start(port, data);
    }
}
