/*
 * Stand-in for a Bluetooth GPS receiver, not a real device: the positions it reports and the NMEA
 * $GPRMC sentences it makes of them. The track file has one "latitude longitude [course speed]" a
 * line (degrees; course in degrees, speed in m/s), the format of the JSR-179 stand-in's
 * location.track; lines starting with '#' are ignored. The receiver is at one point a second, so
 * where a line gives no course and speed they are those of the way to the next point (the last
 * leads back to the first).
 */
package stubgps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Track {

    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double KNOTS_PER_M_S = 3600.0 / 1852.0;

    private final double[] latitude;
    private final double[] longitude;
    private final double[] course;
    private final double[] speed;

    private Track(List<double[]> points) {
        int n = points.size();
        latitude = new double[n];
        longitude = new double[n];
        course = new double[n];
        speed = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = points.get(i);
            double[] q = points.get((i + 1) % n);
            latitude[i] = p[0];
            longitude[i] = p[1];
            course[i] = p.length > 2 ? p[2] : bearing(p[0], p[1], q[0], q[1]);
            speed[i] = p.length > 3 ? p[3] : distance(p[0], p[1], q[0], q[1]);
        }
    }

    static Track read(String file) throws IOException {
        List<double[]> points = new ArrayList<double[]>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            int lineNo = 0;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("[\\s,]+");
                double[] p = new double[Math.min(fields.length, 4)];
                try {
                    for (int i = 0; i < p.length; i++) {
                        p[i] = Double.parseDouble(fields[i]);
                    }
                } catch (NumberFormatException e) {
                    throw new IOException(file + ":" + lineNo + ": not \"latitude longitude [course speed]\": " + line);
                }
                if (p.length < 2) {
                    throw new IOException(file + ":" + lineNo + ": no longitude: " + line);
                }
                points.add(p);
            }
        } finally {
            in.close();
        }
        if (points.isEmpty()) {
            throw new IOException(file + ": no positions");
        }
        return new Track(points);
    }

    int size() {
        return latitude.length;
    }

    /** The $GPRMC sentence (without line end) of point i at the given time (ms since 1970, UTC). */
    String rmc(int i, long timeMillis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        utc.setTimeInMillis(timeMillis);
        String body = String.format(Locale.ROOT, "GPRMC,%02d%02d%02d.%02d,A,%s,%s,%s,%s,%.1f,%.1f,%02d%02d%02d,,,A",
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND),
                utc.get(Calendar.MILLISECOND) / 10,
                angle(latitude[i], 2), latitude[i] < 0 ? "S" : "N",
                angle(longitude[i], 3), longitude[i] < 0 ? "W" : "E",
                speed[i] * KNOTS_PER_M_S, Math.round(course[i] * 10) % 3600 / 10.0,
                utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
        return "$" + body + "*" + String.format("%02X", checksum(body));
    }

    /** NMEA's checksum: the XOR of the characters between '$' and '*'. */
    static int checksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return sum;
    }

    /** Degrees as NMEA's (d)ddmm.mmmm, with the given number of degree digits. */
    private static String angle(double degrees, int degreeDigits) {
        long tenThousandthMinutes = Math.round(Math.abs(degrees) * 60 * 10000);
        long whole = tenThousandthMinutes / 600000;
        long rest = tenThousandthMinutes % 600000;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%02d.%04d", whole, rest / 10000, rest % 10000);
    }

    /** Initial great-circle bearing from the first point to the second, 0..360 degrees. */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
