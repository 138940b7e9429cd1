/*
 * Stand-in for the JSR-179 device API (javax.microedition.location), which no registry serves.
 * The device's receiver is the run's setting: the system property "location.track" names a file of
 * positions, one "latitude longitude [course speed]" a line, which the provider reports in turn at
 * the listener's interval, starting again at its end; "location.position" gives one fixed
 * "latitude,longitude". With neither set the device has no location provider.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final Vector positions;
    private volatile Thread worker;

    private LocationProvider(Vector positions) {
        this.positions = positions;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        Vector positions = new Vector();
        String track = System.getProperty("location.track");
        String position = System.getProperty("location.position");
        try {
            if (track != null) {
                BufferedReader in = new BufferedReader(new FileReader(track));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().length() > 0 && !line.startsWith("#")) {
                            positions.addElement(parse(line.trim().split("[\\s,]+")));
                        }
                    }
                } finally {
                    in.close();
                }
            } else if (position != null) {
                positions.addElement(parse(position.trim().split("[\\s,]+")));
            }
        } catch (IOException e) {
            throw new LocationException("cannot read " + track + ": " + e.getMessage());
        } catch (RuntimeException e) {
            throw new LocationException("bad position: " + e.getMessage());
        }
        if (positions.isEmpty()) {
            throw new LocationException("no location provider");
        }
        return new LocationProvider(positions);
    }

    /** {latitude, longitude, course, speed}: doubles, as Coordinates keeps its degrees. */
    private static double[] parse(String[] fields) {
        double[] p = new double[] {0, 0, Double.NaN, Double.NaN};
        for (int i = 0; i < fields.length && i < p.length; i++) {
            p[i] = Double.parseDouble(fields[i]);
        }
        return p;
    }

    public int getState() {
        return AVAILABLE;
    }

    /** Starts reporting to the listener every interval seconds (-1 takes one), or stops with null. */
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        final Thread previous = worker;
        worker = null;
        if (previous != null) {
            previous.interrupt();
        }
        if (listener == null) {
            return;
        }
        final long period = 1000L * (interval > 0 ? interval : 1);
        worker = new Thread("location stand-in") {
            public void run() {
                listener.providerStateChanged(LocationProvider.this, AVAILABLE);
                for (int i = 0; worker == this; i = (i + 1) % positions.size()) {
                    double[] p = (double[]) positions.elementAt(i);
                    listener.locationUpdated(LocationProvider.this, new Location(
                            new QualifiedCoordinates(p[0], p[1], Float.NaN), (float) p[2], (float) p[3], System.currentTimeMillis()));
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }
}
