/*
 * Stand-in server, not the real map service: sign-in and the other ServiceHandler services, and
 * Tick. It accepts the start-up login (a uuid and no user) and the account that settings.properties
 * names (plus accounts registered while it runs), and refuses other credentials with
 * {error:{code:44}} ("Wrong user name or password."). register, rate, editlayers and favorites
 * (action=add, name, text, x, y: a favourite of the signed-in account of _sid) keep what they are
 * sent, in memory; any other service answers with its own request parameters.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccountService {

    private final StubServer server;
    private final String loginService;

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String[]> contacts = new HashMap<String, String[]>();
    /** Layer URLs (absolute, or relative to the server's base) of each account or "uuid:" owner. */
    private final Map<String, Set<String>> layers = new HashMap<String, Set<String>>();
    /** Layer URLs that each device (uuid) already has: reported by editlayers or sent to it. */
    private final Map<String, Set<String>> deviceLayers = new HashMap<String, Set<String>>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** Last position {x, y, h} of each account or "uuid:" owner, from the ticks. */
    private final Map<String, double[]> positions = new HashMap<String, double[]>();
    /** layer URL -> rater -> rate */
    private final Map<String, Map<String, Integer>> ratings = new HashMap<String, Map<String, Integer>>();
    /** Favourites {name, text, x, y} of each account. */
    private final Map<String, List<String[]>> favorites = new HashMap<String, List<String[]>>();
    /** Devices that were told in this run to drop their cached pages, with the pages' age then. */
    private final Map<String, Long> cacheCleared = new HashMap<String, Long>();
    private int sessionCount = 0;

    AccountService(StubServer server) {
        this.server = server;
        this.loginService = server.setting("login.service", "login");
        String user = server.setting("account.username", "");
        if (user.length() > 0) {
            passwords.put(user, server.setting("account.password", ""));
            contacts.put(user, new String[] {server.setting("account.email", ""), server.setting("account.phoneno", "")});
            Set<String> own = new LinkedHashSet<String>();
            for (String url : server.setting("account.layers", "").split(",")) {
                if (url.trim().length() > 0) {
                    own.add(url.trim());
                }
            }
            layers.put(user, own);
        }
    }

    synchronized void service(Request r, String name, String appUrl) throws IOException {
        if (name.equals(loginService)) {
            login(r, appUrl);
        } else if (name.equals("register")) {
            register(r);
        } else if (name.equals("rate")) {
            rate(r);
        } else if (name.equals("editlayers")) {
            editLayers(r);
        } else if (name.equals("favorites")) {
            addFavorite(r);
        } else {
            other(r, name);
        }
    }

    /** The user name of a session id, or "". */
    synchronized String userOfSession(String sid) {
        String user = sid == null ? null : sessions.get(sid);
        return user == null ? "" : user;
    }

    private boolean validCredentials(Request r) {
        String user = r.param("username", "");
        String password = passwords.get(user);
        return user.length() > 0 && password != null && password.equals(r.param("password", ""));
    }

    private void login(Request r, String appUrl) throws IOException {
        String user = r.param("username", "");
        String uuid = r.param("uuid", "");
        if (user.length() > 0 && !validCredentials(r)) {
            server.log("login refused: user " + user + ", uuid " + uuid);
            r.script(Script.error(44).toString());
            return;
        }
        String sid = "S" + (++sessionCount);
        sessions.put(sid, user);
        Script reply = new Script().put("sid", sid);
        if (user.length() > 0) {
            String[] contact = contacts.get(user);
            reply.put("email", contact[0]).put("phoneno", contact[1]);
        }

        double[] pos = positions.get(owner(user, uuid));
        if (pos == null) {
            pos = parsePosition(server.setting("position", ""));
        }
        if (pos != null) {
            reply.put("x", Double.toString(pos[0])).put("y", Double.toString(pos[1])).put("h", Double.toString(pos[2]));
        }
        reply.put("adFrequency", Integer.valueOf(Integer.parseInt(server.setting("ads.frequency", "15"))));
        reply.put("adsEnabled", Integer.valueOf(Integer.parseInt(server.setting("ads.enabled", "1"))));

        // The program keeps pages in its cache until told otherwise: tell each device once per run,
        // and again when a page source changes.
        long pagesAge = server.pages.newestSource();
        Long told = cacheCleared.get(uuid);
        if (told == null || told.longValue() < pagesAge) {
            cacheCleared.put(uuid, Long.valueOf(pagesAge));
            List<String> clear = new ArrayList<String>();
            clear.add(appUrl + "/pages/**");
            clear.add(r.baseUrl() + "layers/**");
            reply.put("clearCacheFrom", clear);
        }

        String latest = server.setting("update.version", "");
        if (latest.length() > 0 && compareVersions(r.param("midletVersion", ""), latest) < 0) {
            reply.put("updateMsg", server.setting("update.message", "Version " + latest + " is available."));
            reply.put("updateUrl", server.setting("update.url", r.baseUrl() + "download"));
            if (server.setting("update.force", "").equals("true")) {
                reply.put("forceUpdate", "true");
            }
        }

        if (user.length() > 0) {
            Set<String> known = known(uuid);
            List<String> added = new ArrayList<String>();
            for (String url : owned(user)) {
                String full = absolute(r, url);
                if (known.add(full)) {
                    added.add(full);
                }
            }
            if (!added.isEmpty()) {
                reply.put("newLayers", added);
            }
        }
        server.log("login " + (user.length() > 0 ? "user " + user : "without user") + ", uuid " + uuid + ": " + reply);
        r.script(reply.toString());
    }

    private void register(Request r) throws IOException {
        String user = r.param("username", "").trim();
        String password = r.param("password", "");
        String phone = r.param("phoneNumber", r.param("phoneno", ""));
        int code = 0;
        if (user.length() < 2) {
            code = 51;
        } else if (user.length() > 50) {
            code = 52;
        } else if (password.length() < 6) {
            code = 53;
        } else if (password.length() > 50) {
            code = 54;
        } else if (passwords.containsKey(user)) {
            code = 45;
        }
        if (code != 0) {
            server.log("register refused (" + code + "): " + user);
            r.script(Script.error(code).toString());
            return;
        }
        passwords.put(user, password);
        contacts.put(user, new String[] {r.param("email", ""), phone});
        layers.put(user, new LinkedHashSet<String>());
        server.log("registered " + user + ", phone " + phone);
        r.script(new Script().put("username", user).toString());
    }

    private void rate(Request r) throws IOException {
        String layer = r.param("layerUrl", r.param("layerURL", ""));
        int rate = r.intParam("rate", -1);
        if (layer.length() == 0 || rate < 0) {
            r.script(Script.error(13).toString());
            return;
        }
        String user = validCredentials(r) ? r.param("username", "") : userOfSession(r.param("_sid", null));
        String rater = owner(user, r.param("uuid", ""));
        Map<String, Integer> rates = ratings.get(layer);
        if (rates == null) {
            rates = new HashMap<String, Integer>();
            ratings.put(layer, rates);
        }
        if (rates.containsKey(rater)) {
            r.script(Script.error(59).toString());
            return;
        }
        rates.put(rater, Integer.valueOf(rate));
        int sum = 0;
        for (Integer each : rates.values()) {
            sum += each.intValue();
        }
        String average = String.format(java.util.Locale.ROOT, "%.1f", sum / (double) rates.size());
        server.log("rated " + layer + " " + rate + " by " + rater + ": " + r.param("comment", ""));
        r.script(new Script().put("layerUrl", layer).put("rate", Integer.valueOf(rate))
                .put("count", Integer.valueOf(rates.size())).put("average", average).toString());
    }

    private void editLayers(Request r) throws IOException {
        String action = r.param("action", "");
        String layer = r.param("layerURL", "");
        String uuid = r.param("uuid", "");
        String owner = owner(validCredentials(r) ? r.param("username", "") : "", uuid);
        if (layer.length() == 0 || !(action.equals("add") || action.equals("remove"))) {
            r.script(Script.error(13).toString());
            return;
        }
        if (action.equals("add")) {
            owned(owner).add(layer);
            known(uuid).add(layer);
        } else {
            owned(owner).remove(layer);
            owned(owner).remove(relative(r, layer));
            known(uuid).remove(layer);
        }
        server.log("editlayers " + action + " " + layer + " for " + owner);
        List<String> list = new ArrayList<String>();
        for (String url : owned(owner)) {
            list.add(absolute(r, url));
        }
        r.script(new Script().put("action", action).put("layers", list).toString());
    }

    private void addFavorite(Request r) throws IOException {
        String user = userOfSession(r.param("_sid", null));
        String name = r.param("name", "").replaceAll("\\s+", " ").trim();
        double x = r.doubleParam("x", Double.NaN);
        double y = r.doubleParam("y", Double.NaN);
        if (user.length() == 0 || name.length() == 0 || Double.isNaN(x) || Double.isNaN(y)
                || !r.param("action", "").equals("add")) {
            r.script(Script.error(13).toString());
            return;
        }
        List<String[]> list = favorites.get(user);
        if (list == null) {
            list = new ArrayList<String[]>();
            favorites.put(user, list);
        }
        list.add(new String[] {name, r.param("text", "").replaceAll("\\s+", " ").trim(), Double.toString(x), Double.toString(y)});
        server.log("favorite of " + user + ": " + name + " at " + x + ", " + y);
        r.script(new Script().put("action", "add").put("name", name).put("count", Integer.valueOf(list.size())).toString());
    }

    /**
     * The dataset name of a user's favourites in the overlay database: "favorites_<count>_<user>",
     * new with each favourite, so that the program loads it again.
     */
    synchronized String favoritesDataset(String user) {
        List<String[]> list = favorites.get(user);
        return "favorites_" + (list == null ? 0 : list.size()) + "_" + user;
    }

    /**
     * The favourites of the user whose favoritesDataset the program's dataset name ends with (the
     * program makes names safe: other characters than letters, digits and '.' become '_'), none
     * for another user, or null for a name of another form.
     */
    synchronized List<String[]> favoritesOfDataset(String ds) {
        Matcher m = Pattern.compile(".*_favorites_\\d+_(.*)").matcher(ds);
        if (!m.matches()) {
            return null;
        }
        for (Map.Entry<String, List<String[]>> e : favorites.entrySet()) {
            if (e.getKey().replaceAll("[^A-Za-z0-9.]", "_").equals(m.group(1))) {
                return new ArrayList<String[]>(e.getValue());
            }
        }
        return new ArrayList<String[]>();
    }

    /** The favourites of a user, oldest first. */
    synchronized List<String[]> favoritesOf(String user) {
        List<String[]> list = favorites.get(user);
        return list == null ? new ArrayList<String[]>() : new ArrayList<String[]>(list);
    }

    /** Any other service: the reply object holds the service name and the request parameters. */
    private void other(Request r, String name) throws IOException {
        Script reply = new Script().put("service", name);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().startsWith("_") && Script.isKey(e.getKey()) && !e.getKey().equals("service")) {
                reply.put(e.getKey(), e.getValue());
            }
        }
        server.log("service " + name + ": " + reply);
        r.script(reply.toString());
    }

    /** The periodic tick: logged, its position kept for the next login; the reply is empty. */
    synchronized void tick(Request r) throws IOException {
        String uuid = r.param("uuid", "");
        String owner = owner(r.param("uname", ""), uuid);
        String p = r.param("p", "");
        if (p.length() > 0) {
            try {
                // p packs ((x + 200) * 111) * 22200 + (y + 100) * 111, rounded.
                long packed = Long.parseLong(p);
                double x = (packed / 22200) / 111.0 - 200;
                double y = (packed % 22200) / 111.0 - 100;
                double[] old = positions.get(owner);
                positions.put(owner, new double[] {x, y, old != null ? old[2] : 0.05});
            } catch (NumberFormatException e) {
                server.log("tick: bad position " + p);
            }
        }
        server.log("tick " + r.params);
        r.empty();
    }

    private static String owner(String user, String uuid) {
        return user.length() > 0 ? user : "uuid:" + uuid;
    }

    private Set<String> owned(String owner) {
        Set<String> set = layers.get(owner);
        if (set == null) {
            set = new LinkedHashSet<String>();
            layers.put(owner, set);
        }
        return set;
    }

    private Set<String> known(String uuid) {
        Set<String> set = deviceLayers.get(uuid);
        if (set == null) {
            set = new HashSet<String>();
            deviceLayers.put(uuid, set);
        }
        return set;
    }

    private static String absolute(Request r, String url) {
        return url.indexOf("://") > 0 ? url : r.baseUrl() + url;
    }

    private static String relative(Request r, String url) {
        return url.startsWith(r.baseUrl()) ? url.substring(r.baseUrl().length()) : url;
    }

    private static double[] parsePosition(String s) {
        String[] parts = s.trim().split("\\s+");
        if (parts.length != 3) {
            return null;
        }
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
    }

    /** Compares dotted version numbers: "0.17.0" < "0.18". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
