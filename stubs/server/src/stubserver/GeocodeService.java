/*
 * Stand-in server, not the real map service: the ServiceHandler service "geocode" (address, x, y,
 * as LocationLayer's geocodeIfNeeded sends them). It looks the address up in the named features
 * of the map database (data/maps/features.txt): the longest street or place name that the
 * address holds, the first in the address on a tie, else the first name that holds the whole
 * address. The reply {address, x, y, showOnMap:1} is what the location layer's locationFormat
 * and setAddressInfo read: the name with its town, and the feature's position (a point, the
 * middle point of a street, the mean of an area's corners). No match answers
 * {error:{code:14}}, which the program shows as "No match!".
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class GeocodeService {

    private final StubServer server;

    GeocodeService(StubServer server) {
        this.server = server;
    }

    void geocode(Request r) throws IOException {
        String address = r.param("address", "").trim();
        String wanted = address.toLowerCase(Locale.ROOT);
        MapFeatures map = MapFeatures.load(new File(server.dataDir, "maps/features.txt"));
        MapFeatures.Feature best = null;
        String town = null;
        int bestScore = 0;
        for (MapFeatures.Dataset d : map.datasets.values()) {
            for (MapFeatures.Feature f : d.features) {
                String name = String.valueOf(f.value("name"));
                if (f.value("name") == null || name.length() == 0) {
                    continue;
                }
                if (town == null && f.type.name.equals("Settlement")) {
                    town = name;
                }
                int at = wanted.indexOf(name.toLowerCase(Locale.ROOT));
                // a name in the address: longer first, then earlier; a name holding the address: weakest
                int score = at >= 0 ? name.length() * 1000 - at
                        : wanted.length() >= 3 && name.toLowerCase(Locale.ROOT).indexOf(wanted) >= 0 ? 1 : 0;
                if (score > bestScore) {
                    best = f;
                    bestScore = score;
                }
            }
        }
        if (best == null) {
            server.log("geocode " + address + ": no match");
            r.script(Script.error(14).toString());
            return;
        }
        double x = 0;
        double y = 0;
        int n = best.type.kind == MapFeatures.LINE ? 1 : best.xs.length;
        int first = best.type.kind == MapFeatures.LINE ? best.xs.length / 2 : 0;
        for (int i = first; i < first + n; i++) {
            x += map.toDegrees(best.xs[i]) / n;
            y += map.toDegrees(best.ys[i]) / n;
        }
        String name = String.valueOf(best.value("name"));
        Script reply = new Script()
                .put("address", town == null || town.equals(name) ? name : name + ", " + town)
                .put("x", Double.valueOf(Math.round(x * 1e5) / 1e5))
                .put("y", Double.valueOf(Math.round(y * 1e5) / 1e5))
                .put("showOnMap", Integer.valueOf(1));
        server.log("geocode " + address + ": " + reply);
        r.script(reply.toString());
    }
}
