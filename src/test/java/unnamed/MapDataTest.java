/*
 * Reads the test server's map data the way the program does. It opens the remote dataset once,
 * takes its "CityMap" tile and iterates "Place" features inside a view at a given level. Views are
 * given in degrees and converted by the scale read from the served data file. The route test sends
 * start and end points to RouteClient and waits on a shared array until one of its callbacks fills
 * it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

import org.junit.Test;

import com.mivalor.app.Emulator;

/**
 * The map data of the stand-in as the program reads it: dataset tiles through Dataset2 and the
 * tile choice for a view, and a route through RouteClient.
 */
public class MapDataTest {
    /**
     * Opened lazily on first use and then shared by every test in the class.
     */
    private static Dataset database;

    private static String server() throws Exception {
        return "http://localhost:" + Emulator.start().getPort() + "/";
    }

    /** Degrees in the stored units of the stand-in's map data (its "unit" line). */
    private static int units(double degrees) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader("stubs/server/data/maps/features.txt"));
        try {
            String line = in.readLine();
            // Lines are skipped until the one starting "unit ". The number after it is the number
            // of stored units per degree, applied with rounding.
            while (!line.startsWith("unit ")) {
                line = in.readLine();
            }
            return (int) Math.round(degrees * Integer.parseInt(line.substring(5).trim()));
        } finally {
            in.close();
        }
    }

    private static Dataset2 open(String name) throws Exception {
        if (database == null) {
            database = Dataset.open(server() + "geodata/locago", "", null, ServiceHandle.create(2, "test"));
        }
        return database.openTile(name);
    }

    /** The "Place" features of a view (in degrees) at a level, by name. */
    private static Hashtable places(double x1, double y1, double x2, double y2, int level) throws Exception {
        Dataset2 places = open("CityMap");
        // Both corners of the view are turned into stored integer units before the query.
        int[] min = {units(x1), units(y1)};
        int[] max = {units(x2), units(y2)};
        TypeDescriptor place = places.getClassByName("Place");
        BaseCursor cursor = places.getIterator("Place", min, max, level);
        Hashtable found = new Hashtable();
        Projection entry = cursor.getEntry();
        // moveTo fills the entry it is given. After each hit, the stored entry is replaced by a
        // new one from getEntry before the next move.
        while (cursor.moveTo(entry)) {
            found.put(entry.getString(place.indexOfField("name")), entry);
            entry = cursor.getEntry();
        }
        return found;
    }

    @Test
    public void servedTileDecodesToFeaturesWithAttributes() throws Exception {
        Hashtable found = places(10.0, 50.0, 10.04, 50.03, 0);
        Projection cafe = (Projection) found.get("Mill Caf\u00e9");
        assertNotNull(found.keySet().toString(), cafe);
        TypeDescriptor place = cafe.getType();
        assertEquals(3, cafe.getShort(place.indexOfField("category")));
        assertEquals("i:cafe", cafe.getString(place.indexOfField("symbol")));
    }

    @Test
    public void tilesAreChosenByTheViewsBoundsAndLevel() throws Exception {
        // The narrow western strip holds the café but not the church. At the coarser level 1, the
        // full view shows the Town Hall but not the café.
        Hashtable west = places(10.0, 50.005, 10.015, 50.014, 0);
        assertNotNull(west.get("Mill Caf\u00e9"));
        assertNull(west.get("St. Mary's Church"));
        Hashtable coarse = places(10.0, 50.0, 10.04, 50.03, 1);
        assertNotNull(coarse.get("Town Hall"));
        assertNull(coarse.get("Mill Caf\u00e9"));
    }

    @Test
    public void routeComesBackWithItsLengthAndTime() throws Exception {
        RouteClient client = new RouteClient(server() + "RaveGeoRouteServer10", "G1", ServiceHandle.create(1, "route"));
        final Object[] result = new Object[1];
        Hashtable params = new Hashtable();
        params.put("startPoint", "10.0101;50.0151");
        params.put("endPoint", "10.0299;50.0149");
        // The lock is taken before findRoute, so a callback cannot notify before wait has started.
        // The wait gives up after 20 s.
        synchronized (result) {
            client.findRoute(params, new RouteCallback() {
                public void onResult(Route route) {
                    done(route);
                }

                public void onError(Exception e) {
                    done(e);
                }

                private void done(Object outcome) {
                    synchronized (result) {
                        result[0] = outcome;
                        result.notifyAll();
                    }
                }
            });
            result.wait(20000);
        }
        assertTrue(String.valueOf(result[0]), result[0] instanceof Route);
        // Main Street from x 10.01 to 10.03 at 50.015: 0.02 degrees of 111195 m * cos(50.015), at 50 km/h
        Route route = (Route) result[0];
        // 0.02 × 111195 × cos 50.015° ≈ 2223.9 × 0.6426 ≈ 1429 m. At 50 km/h, 13.89 m/s, that
        // takes about 102.9 s, asserted as 103.
        assertEquals(1429, route.getTotalLength(), 3);
        assertEquals(103, route.getTotalTime(), 2);
    }
}
