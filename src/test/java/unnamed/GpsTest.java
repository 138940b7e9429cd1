/*
 * Drives GpsProvider directly and through its inputs. It feeds fixes to onFix to test the filter,
 * sends NMEA text to TrackRenderer.parseNmeaSentence, and serves a piped stream to a
 * BluetoothGpsReader through the test btspp Connection. Most results are read back from the
 * provider's last fix. The stale-fix test instead records the provider's update events through a
 * listener. GpsProvider.staleMillis is static and the provider instance is shared, so tests that
 * change either restore them in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

import org.junit.Test;

import com.mivalor.app.Emulator;

/**
 * The position's way in: GpsProvider's filter and stale-fix rules, the NMEA parse that the
 * Bluetooth reader hands each line, the reader over a receiver's stream, and the location layer's
 * locator modes.
 */
public class GpsTest {

    @Test
    public void filterDropsNullIslandAndFastFixesAndSmoothsTheRest() {
        GpsProvider gps = new GpsProvider();
        // A fix at exactly 0,0 is dropped, leaving no last fix.
        gps.onFix(new GpsFix(0.0, 0.0, 0, 0f, 1000L));
        assertNull(gps.getLastFix());
        gps.onFix(new GpsFix(10.0, 50.0, 0, 0f, 1000L));
        // This fix moves 0.1 degrees east in 0.4 s, about 0.1 × 111111 × cos 50° ≈ 7142 m, or
        // roughly 17900 m/s, so it is rejected and the last fix stays at 10.0.
        gps.onFix(new GpsFix(10.1, 50.0, 0, 0f, 1400L));
        assertEquals(10.0, gps.getLastFix().longitude, 0.0);
        // 8 s later the new fix weighs 8 / (8 + 8): the filtered position moves half way, east
        gps.onFix(new GpsFix(10.001, 50.0, 0, 0f, 9000L));
        GpsFix fix = gps.getLastFix();
        assertEquals(10.001, fix.longitude, 0.0);
        assertEquals(10.0005, fix.filteredLongitude, 1e-9);
        assertEquals(50.0, fix.filteredLatitude, 1e-9);
        // The speed comes from the filtered move: 0.0005 × 111111.1111 × cos 50° ≈ 35.7 m over 8
        // s, about 4.46 m/s. A move due east gives course 90.
        assertEquals(0.0005 * 111111.1111 * Math.cos(Math.toRadians(50.0)) / 8, fix.speed, 0.01);
        assertEquals(90, fix.course, 1);
    }

    @Test
    public void staleFixIsReportedAsNoLocation() throws InterruptedException {
        final Vector updates = new Vector();
        GpsProvider gps = new GpsProvider();
        gps.addListener(new ResultListener() {
            public void event(Object type, Object a, Object b, Object fix) {
                if (type == "GPS location update event") {
                    updates.addElement(fix == null ? (Object) "none" : fix);
                }
            }

            public void error(Object type, Object a, Object b, String message) {
            }
        });
        int stale = GpsProvider.staleMillis;
        // A 300 ms limit lets the fix go stale within the test. The old value is restored in
        // finally because the field is static.
        GpsProvider.staleMillis = 300;
        try {
            gps.setActive(true);
            gps.onFix(new GpsFix(10.0, 50.0, 0, 0f, System.currentTimeMillis()));
            assertTrue(gps.hasFreshFix());
            // Polls up to 50 × 100 ms, about 5 s, until the newest update is a null fix, recorded
            // as "none".
            for (int i = 0; i < 50 && !"none".equals(updates.lastElement()); i++) {
                Thread.sleep(100);
            }
            assertFalse(gps.hasFreshFix());
        } finally {
            gps.setActive(false);
            GpsProvider.staleMillis = stale;
        }
        int fix = updates.indexOf(gps.getLastFix());
        // The real fix must have been reported before the later "none" that marked it stale.
        assertTrue(fix >= 0 && fix < updates.lastIndexOf("none"));
    }

    @Test
    public void nmeaSentenceBecomesAFix() {
        // 4807.038 N is 48 + 7.038/60 = 48.1173. 01131.000 W is -(11 + 31/60) = -11.516667.
        assertTrue(TrackRenderer.parseNmeaSentence("$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*6A"));
        GpsFix fix = GpsProvider.getInstance().getLastFix();
        assertEquals(48.1173, fix.latitude, 1e-4);
        assertEquals(-11.516667, fix.longitude, 1e-6);
        assertEquals(84, fix.course);
        assertEquals(41.0f, fix.speed, 0f);
        // a void fix is recognised and dropped; an unknown sentence type is not standard
        assertTrue(TrackRenderer.parseNmeaSentence("$GPRMC,123520,V,4907.038,N,01131.000,E,,,230394,,*6A"));
        assertSame(fix, GpsProvider.getInstance().getLastFix());
        assertFalse(TrackRenderer.parseNmeaSentence("$PGRME,15.0,M,45.0,M,25.0,M*1C"));
    }

    @Test
    public void bluetoothReceiversStreamBecomesAFix() throws Exception {
        Served.started();
        // the receiver's stream as the stand-in GpsDevice sends it: $GPRMC lines ended by CR LF,
        // the first one cut where the connection came in
        PipedOutputStream receiver = new PipedOutputStream();
        // The next btspp connection to this address reads whatever the test writes into the pipe.
        org.microemu.cldc.btspp.Connection.serve("0B1000000002", new PipedInputStream(receiver));
        GpsProvider gps = GpsProvider.getInstance();
        gps.setActive(true);
        BluetoothGpsReader reader = new BluetoothGpsReader("0B1000000002", "GPS test", GpsProvider.staleMillis);
        try {
            // The first fragment is a cut sentence that the reader must skip. In the full one,
            // 5000.9000 N is 50 + 0.9/60 = 50.015 and 01001.2000 E is 10 + 1.2/60 = 10.02.
            receiver.write(("01001.1800,E,29.2,90.0,010124,,,A*55\r\n"
                    + "$GPRMC,101500.00,A,5000.9000,N,01001.2000,E,29.2,90.0,010124,,,A*53\r\n").getBytes("US-ASCII"));
            for (int i = 0; i < 50 && !reader.isWorking(); i++) {
                Thread.sleep(100);
            }
            assertTrue(reader.isWorking());
            GpsFix fix = gps.getLastFix();
            assertEquals(50.015, fix.latitude, 1e-9);
            assertEquals(10.02, fix.longitude, 1e-9);
            assertEquals(90, fix.course);
            assertEquals(54.0f, fix.speed, 0f);
        } finally {
            reader.stop(false);
            receiver.close();
            // the locator off again, and without this fix: switching it on drops the last fix
            gps.setActive(false);
            // Switching the provider on clears the last fix, so this fix does not leak into later
            // tests.
            gps.setActive(true);
            gps.setActive(false);
        }
    }

    @Test
    public void locatorModesSetAndReadBack() throws Exception {
        Emulator.start();
        // The program has fetched its location page, so app.location exists before the scripts use
        // it.
        assertTrue(Emulator.waitForLog("pages/location.idoc", 60000));
        String[] modes = {"center", "course", "show", "disabled"};
        for (int i = 0; i < modes.length; i++) {
            PropSet result = new PropSet();
            ScriptRunner.getInstance().runScript("app.location.locatorMode='" + modes[i]
                    + "';arg.mode=app.location.locatorMode", null, null, result);
            assertEquals(modes[i], result.getString("mode", null));
        }
        // The loop ends with "disabled", which leaves the provider inactive.
        assertFalse(GpsProvider.getInstance().isActive());
    }
}
