/*
 * Adapts a JSR-179 location provider into GpsProvider fixes: the constructor obtains the provider,
 * onActiveChanged attaches or detaches this object as its listener, and the two callbacks turn
 * each update into a GpsFix or a null fix. Errors inside the callbacks are logged, not thrown.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Feeds JSR-179 location updates into GpsProvider fixes.
 */
public class GpsLocator extends GpsProvider implements LocationListener {
  private final LocationProvider provider;

  public GpsLocator() {
    try {
      // Null criteria asks for the platform's default provider.
      provider = LocationProvider.getInstance(null);
    } catch (LocationException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }

  public final boolean isExternal() { return true; }

  protected final void onActiveChanged(boolean v) {
    try {
      // The -1 arguments pick the provider's default interval, timeout and maximum age; a
      // SecurityException is ignored, leaving the listener unchanged.
      provider.setLocationListener(v ? this : null, -1, -1, -1);
    } catch (SecurityException ex) {
    }
  }

  public void locationUpdated(LocationProvider provider, Location lctn) {
    try {
      if (!lctn.isValid()) onFix((GpsFix)null);
      else {
        Coordinates c = lctn.getQualifiedCoordinates();
        int course = (int)lctn.getCourse();
        float speed = lctn.getSpeed();
        // Longitude goes before latitude; course is cut to whole degrees.
        onFix(new GpsFix(c.getLongitude(), c.getLatitude(), course, speed, lctn.getTimestamp()));
      }
    } catch (Throwable th) {
      Logger.forName("GpsLocator").log("GPS error", th);
    }
  }

  public void providerStateChanged(LocationProvider provider, int state) {
    try {
      // Any state other than AVAILABLE clears the fix.
      if (state != LocationProvider.AVAILABLE) onFix((GpsFix)null);
    } catch (Throwable th) {
      Logger.forName("GpsLocator").log("GPS error", th);
    }
  }

}
