/*
 * Stand-in server, not an ad service: ads/get.jsp answers one internal ad entry, built from the
 * settings (ad.text: lines split by '|', in which ${layer} names the requesting layer, a line left
 * out when the request names none; ad.image: a picture of data/images, shown through GetImage);
 * ads/show.jsp and ads/click.jsp log the show or click and answer nothing.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class AdService {

    private final StubServer server;
    private int shows;
    private int clicks;

    AdService(StubServer server) {
        this.server = server;
    }

    void get(Request r) throws IOException {
        List<String> items = new ArrayList<String>();
        String layer = r.param("layer", "");
        for (String line : server.setting("ad.text", "").split("\\|")) {
            // The first ad of a run is asked for with no layer: a line that names the layer is left out then.
            if (line.trim().length() > 0 && (layer.length() > 0 || line.indexOf("${layer}") < 0)) {
                items.add(line.trim().replace("${layer}", layer));
            }
        }
        String image = server.setting("ad.image", "");
        if (image.length() > 0) {
            items.add(r.baseUrl() + "ads/" + image);
        }
        Script ad = new Script()
                .put("source", "internal ad")
                .put("clickUrl", r.baseUrl() + "ads/upgrade")
                .put("items", items);
        List<Script> reply = new ArrayList<Script>();
        reply.add(ad);
        server.log("ad request, layer " + r.param("layer", "") + ", uuid " + r.param("uuid", "")
                + ", screen " + r.param("w", "?") + "x" + r.param("h", "?"));
        r.script(Script.value(reply));
    }

    synchronized void track(Request r, String action) throws IOException {
        int count = action.equals("show") ? ++shows : ++clicks;
        server.log("ad " + action + " #" + count + ": source " + r.param("source", "") + ", id " + r.param("id", "")
                + ", uuid " + r.param("uuid", ""));
        r.empty();
    }
}
