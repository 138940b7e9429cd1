/*
 * Stand-in server, not the real map service: the pages. GetDoc?id=<page URL> (and a plain GET of
 * a path ending in .idoc) answers the page in the binary .idoc form, encoded from its plain-text
 * source data/<path>.page: the id's path is looked up with its leading folders dropped one by one,
 * so ".../<app>/pages/about.idoc" finds data/pages/about.page and ".../layers/demo/cafes.idoc"
 * finds data/layers/demo/cafes.page. Variables a source may use: ${base} (http://host:port/),
 * ${app} (the program's service URL), ${pages}, ${user} (the signed-in user of _sid) and every
 * request parameter and parameter of the id's query (the page's reload arguments), and
 * ${favorites}, the dataset of the user's favourites (AccountService.favoritesDataset). A line
 * "@layers" is replaced by one section per layer page in data/layers (a page with a map layer),
 * whose action adds that layer; a line "@favorites" by one section per favourite of the user,
 * whose action plans the route to it.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PageService {

    private final StubServer server;

    PageService(StubServer server) {
        this.server = server;
    }

    void getDoc(Request r, String appUrl) throws IOException {
        String id = r.param("id", "");
        String path;
        if (id.startsWith("i:")) {
            path = "pages/" + id.substring(2);
        } else if (id.startsWith("s:")) {
            path = id.substring(2);
        } else {
            try {
                URI uri = new URI(id);
                path = uri.getPath();
                // a page's reload arguments ride in the query of its address
                if (uri.getRawQuery() != null) {
                    for (String pair : uri.getRawQuery().split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0 && !r.params.containsKey(Request.decode(pair.substring(0, eq)))) {
                            r.params.put(Request.decode(pair.substring(0, eq)), Request.decode(pair.substring(eq + 1)));
                        }
                    }
                }
            } catch (URISyntaxException e) {
                path = null;
            }
        }
        answer(r, path, appUrl);
    }

    void byPath(Request r) throws IOException {
        int pages = r.path.indexOf("/pages/");
        answer(r, Request.decode(r.path), pages > 0 ? r.urlBefore(pages) : r.urlBefore(0));
    }

    private void answer(Request r, String path, String appUrl) throws IOException {
        File source = path == null ? null : find(path);
        if (source == null) {
            server.log("no page for " + r.param("id", r.path));
            r.notFound("no such page: " + path);
            return;
        }
        Map<String, String> vars = new HashMap<String, String>(r.params);
        vars.put("base", r.baseUrl());
        vars.put("app", appUrl);
        vars.put("pages", appUrl + "/pages");
        String user = server.accounts.userOfSession(r.param("_sid", null));
        vars.put("user", user);
        vars.put("favorites", server.accounts.favoritesDataset(user));
        String text = expandFavorites(expandLayers(read(source), r.baseUrl()), user);
        byte[] idoc = IdocEncoder.encode(text, vars);
        server.log("page " + path + " (" + idoc.length + " bytes)");
        r.reply(200, "application/octet-stream", idoc);
    }

    /** data/<path>.page for the path or a tail of it, or null. */
    private File find(String path) {
        if (path.indexOf("..") >= 0) {
            return null;
        }
        String p = path.endsWith(".idoc") ? path.substring(0, path.length() - 5) : path;
        p = p.replaceAll("^/+", "");
        while (p.length() > 0) {
            File f = new File(server.dataDir, p + ".page");
            if (f.isFile()) {
                return f;
            }
            int slash = p.indexOf('/');
            if (slash < 0) {
                return null;
            }
            p = p.substring(slash + 1);
        }
        return null;
    }

    /** The time of the newest page source. */
    long newestSource() {
        long newest = 0;
        for (File f : sources(new File(server.dataDir, "pages"))) {
            newest = Math.max(newest, f.lastModified());
        }
        for (File f : sources(new File(server.dataDir, "layers"))) {
            newest = Math.max(newest, f.lastModified());
        }
        return newest;
    }

    private static List<File> sources(File dir) {
        List<File> found = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    found.addAll(sources(f));
                } else if (f.getName().endsWith(".page")) {
                    found.add(f);
                }
            }
        }
        Collections.sort(found);
        return found;
    }

    private String expandLayers(String text, String base) throws IOException {
        if (text.indexOf("@layers") < 0) {
            return text;
        }
        StringBuilder b = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.trim().equals("@layers")) {
                b.append(line).append('\n');
                continue;
            }
            String indent = line.substring(0, line.indexOf('@'));
            File layers = new File(server.dataDir, "layers");
            for (File f : sources(layers)) {
                String source = read(f);
                if (!source.matches("(?s)(.*\\n)?layer\\s*\\n.*")) {
                    continue;
                }
                String rel = layers.toURI().relativize(f.toURI()).getPath();
                String url = base + "layers/" + rel.substring(0, rel.length() - ".page".length()) + ".idoc";
                String title = IdocEncoder.topLevel(source, "title");
                String icon = IdocEncoder.topLevel(source, "icon");
                b.append(indent).append("section\n");
                b.append(indent).append("  title ").append(title != null ? title : rel).append('\n');
                b.append(indent).append("  label ").append("layers/").append(rel.replace(".page", ".idoc")).append('\n');
                if (icon != null) {
                    b.append(indent).append("  icon ").append(icon).append('\n');
                }
                b.append(indent).append("  action app.addLayer('").append(url).append("')\n");
            }
        }
        return b.toString();
    }

    private String expandFavorites(String text, String user) {
        StringBuilder b = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.trim().equals("@favorites")) {
                b.append(line).append('\n');
                continue;
            }
            String indent = line.substring(0, line.indexOf('@'));
            for (String[] fav : server.accounts.favoritesOf(user)) {
                b.append(indent).append("section\n");
                b.append(indent).append("  title ").append(fav[0]).append('\n');
                b.append(indent).append("  label ").append(fav[1].length() > 0 ? fav[1] : fav[2] + ", " + fav[3]).append('\n');
                b.append(indent).append("  action app.route.routeTo({name:").append(Script.string(fav[0]))
                        .append(",x:").append(fav[2]).append(",y:").append(fav[3]).append("})\n");
            }
        }
        return b.toString();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
