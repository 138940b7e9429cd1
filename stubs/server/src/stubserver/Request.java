/*
 * Stand-in server, not the real map service: one HTTP request (path, query parameters, body)
 * and the ways to answer it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

    final HttpExchange exchange;
    final String path;
    /** Query parameters in their order; a repeated name keeps its first value. */
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final String body;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.containsKey(name)) {
                    params.put(name, value);
                }
            }
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        this.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String param(String name, String dflt) {
        String v = params.get(name);
        return v == null ? dflt : v;
    }

    int intParam(String name, int dflt) {
        try {
            return Integer.parseInt(param(name, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    double doubleParam(String name, double dflt) {
        try {
            return Double.parseDouble(param(name, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** "http://host:port/", from the Host header the program sent. */
    String baseUrl() {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + "/";
    }

    /** The absolute URL of the path's first end characters, without a trailing '/'. */
    String urlBefore(int end) {
        String base = baseUrl();
        return base.substring(0, base.length() - 1) + path.substring(0, end);
    }

    void reply(int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    void text(String s) throws IOException {
        reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** A reply in the script syntax that the program's reply parser reads. */
    void script(String s) throws IOException {
        reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String url) throws IOException {
        exchange.getResponseHeaders().set("Location", url);
        exchange.sendResponseHeaders(302, -1);
    }

    void empty() throws IOException {
        reply(200, "text/plain; charset=UTF-8", new byte[0]);
    }

    void notFound(String message) throws IOException {
        reply(404, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
