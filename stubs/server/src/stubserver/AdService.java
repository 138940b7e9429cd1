/*
 * Stand-in server, not an ad service: ads/get.jsp answers the ads of the settings in turn, one a
 * request: ad.<n>.source (n = 1, 2, ...; "internal ad", which the program answers with its
 * upgrade, or the name of a partner, whose ad the program's "Show" opens in the browser through
 * ads/click.jsp), ad.<n>.text (lines split by '|', in which ${layer} names the requesting layer, a
 * line left out when the request names none) and ad.<n>.image (a picture of data/images, shown
 * through GetImage). ads/show.jsp and ads/click.jsp log the show or click; click.jsp then sends
 * the browser on to the ad's click URL (its id) when that is on this server. A partner's click URL
 * is ads/partner.jsp?ad=<n>, which answers the partner's page: its name and text.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class AdService {

    private final StubServer server;
    private int shows;
    private int clicks;
    private int next;

    AdService(StubServer server) {
        this.server = server;
    }

    void get(Request r) throws IOException {
        int count = 0;
        while (server.settings.getProperty("ad." + (count + 1) + ".source") != null) {
            count++;
        }
        List<Script> reply = new ArrayList<Script>();
        if (count > 0) {
            int n;
            synchronized (this) {
                n = next++ % count + 1;
            }
            String source = server.setting("ad." + n + ".source", "");
            List<String> items = lines(n, r.param("layer", ""));
            String image = server.setting("ad." + n + ".image", "");
            if (image.length() > 0) {
                items.add(r.baseUrl() + "ads/" + image);
            }
            String click = source.equalsIgnoreCase("internal ad") ? "ads/upgrade" : "ads/partner.jsp?ad=" + n;
            reply.add(new Script().put("source", source).put("clickUrl", r.baseUrl() + click).put("items", items));
        }
        server.log("ad request, layer " + r.param("layer", "") + ", uuid " + r.param("uuid", "")
                + ", screen " + r.param("w", "?") + "x" + r.param("h", "?") + ": "
                + (reply.isEmpty() ? "none" : reply.get(0).toString()));
        r.script(Script.value(reply));
    }

    /** The text lines of ad n; the first ad of a run is asked for with no layer. */
    private List<String> lines(int n, String layer) {
        List<String> items = new ArrayList<String>();
        for (String line : server.setting("ad." + n + ".text", "").split("\\|")) {
            if (line.trim().length() > 0 && (layer.length() > 0 || line.indexOf("${layer}") < 0)) {
                items.add(line.trim().replace("${layer}", layer));
            }
        }
        return items;
    }

    synchronized void track(Request r, String action) throws IOException {
        int count = action.equals("show") ? ++shows : ++clicks;
        String id = r.param("id", "");
        server.log("ad " + action + " #" + count + ": source " + r.param("source", "") + ", id " + id
                + ", uuid " + r.param("uuid", ""));
        if (action.equals("click") && id.startsWith(r.baseUrl())) {
            r.redirect(id);
        } else {
            r.empty();
        }
    }

    /** A partner's page, where the click on its ad leads. */
    void partner(Request r) throws IOException {
        int n = r.intParam("ad", 0);
        String source = server.setting("ad." + n + ".source", "");
        if (source.length() == 0 || source.equalsIgnoreCase("internal ad")) {
            r.notFound("no partner ad " + n);
            return;
        }
        server.log("partner page of ad " + n + " (" + source + ")");
        StringBuilder b = new StringBuilder("Stand-in partner page: " + source + "\n\n");
        for (String line : lines(n, "")) {
            b.append(line).append('\n');
        }
        r.text(b.toString());
    }
}
