/*
 * Adapts a JSR-179 location provider to GpsProvider. While active, it registers as the provider's
 * listener and hands each update to onFix as a GpsFix, or passes null when the location is invalid
 * or the provider leaves the available state.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Provides JSR-179 access to GpsFix.
 */
public class GpsListener extends GpsProvider implements LocationListener {
    private final LocationProvider provider;

    /**
     * Tries looser criteria in turn: first requiring speed, course and altitude, then default
     * criteria, then none. If all three return null, or a LocationException is thrown,
     * construction fails with a RuntimeException.
     */
    public GpsListener() {
        try {
            Criteria criterea = new Criteria();
            criterea.setSpeedAndCourseRequired(true);
            criterea.setAltitudeRequired(true);
            DebugCanvas.addEntry("trying to get location provider 1");
            LocationProvider provider = LocationProvider.getInstance(criterea);
            if (provider == null) {
                DebugCanvas.addEntry("trying to get location provider 2");
                provider = LocationProvider.getInstance(new Criteria());
            }
            if (provider == null) {
                DebugCanvas.addEntry("trying to get location provider 3");
                provider = LocationProvider.getInstance(null);
            }
            if (provider == null) {
                throw new RuntimeException("No GPS matching criteria");

            }
            this.provider = provider;
        } catch (LocationException e) {
            throw new RuntimeException("no location providers available");

        }
    }

    public final boolean isExternal() {
        return true;
    }


    protected final void onActiveChanged(boolean active) {
        try {
            // Asks for updates every 1 second and leaves timeout and maximum age at -1, while null
            // deregisters. A SecurityException is swallowed, and only activation is logged.
            provider.setLocationListener(active ? this : null, 1, -1, -1);
            if (active) {
                DebugCanvas.addEntry(active ? "activating gps" : "deactivating gps");
                DebugCanvas.logWithTag("activating gps", null, null);
            }
        } catch (SecurityException e) {
        }
    }

    public void locationUpdated(LocationProvider Gps, Location loc) {
        // Every Throwable is logged here instead of reaching the provider's calling thread.
        try {
            if (loc.isValid()) {
                Coordinates lcoord = loc.getQualifiedCoordinates();
                final double x = lcoord.getLongitude();
                final double y = lcoord.getLatitude();
                // The float course is truncated to whole degrees, and the timestamp is the device
                // clock at delivery.
                final int heading = (int) loc.getCourse();
                final float speed = loc.getSpeed();
                onFix(new GpsFix(x, y, heading, speed, System.currentTimeMillis()));
            } else {
                onFix(null);
            }
        } catch (Throwable e) {
            DebugCanvas.logException("GPS error", e);
        }
    }

    public void providerStateChanged(LocationProvider Gps, int newState) {
        try {
            // Any state other than AVAILABLE clears the current fix.
            if (newState != LocationProvider.AVAILABLE) {
                onFix(null);
            }
        } catch (Throwable e) {
            DebugCanvas.logException("GPS error", e);
        }
    }
}
