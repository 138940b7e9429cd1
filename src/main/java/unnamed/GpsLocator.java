package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Feeds JSR-179 location updates into LocationProvider2 fixes.
 */
public class GpsLocator extends LocationProvider2 implements LocationListener {
  private final LocationProvider provider;

  public GpsLocator() {
    try {
      // Null criteria takes any provider; failure becomes an unchecked exception, so construction
      // fails.
      provider = LocationProvider.getInstance(null);
    } catch (LocationException ex) {
      throw new RuntimeException(ex.getMessage());
    }
  }

  public final boolean isSupported() { return true; }

  protected final void onActivationChanged(boolean v) {
    try {
      // The -1 arguments ask for the provider's default interval, timeout and max age; a denied
      // permission is ignored.
      provider.setLocationListener(v ? this : null, -1, -1, -1);
    } catch (SecurityException ex) {
    }
  }

  public void locationUpdated(LocationProvider provider, Location lctn) {
    try {
      // An invalid location clears the fix.
      if (!lctn.isValid()) updateFix((GeoPoint)null);
      else {
        Coordinates c = lctn.getQualifiedCoordinates();
        int course = (int)lctn.getCourse();
        float speed = lctn.getSpeed();
        updateFix(new GeoPoint(c.getLongitude(), c.getLatitude(), course, speed, lctn.getTimestamp()));
      }
    } catch (Throwable th) {
      Logger.error("GPS error", th);
    }
  }

  public void providerStateChanged(LocationProvider provider, int state) {
    try {
      // Any state other than AVAILABLE clears the fix.
      if (state != LocationProvider.AVAILABLE) updateFix((GeoPoint)null);
    } catch (Throwable th) {
      Logger.error("GPS error", th);
    }
  }

}
