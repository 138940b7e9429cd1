/*
 * Lazily creates one shared location source, which smooths incoming fixes and passes them to
 * registered ResultListener objects. setActive(true) starts a background thread running run(),
 * which waits on this object's monitor and sends a null location whenever no fix exists or the
 * last one is older than staleMillis. onFix filters each raw fix and wakes that thread through
 * notifyAll. setActive(false) or shutdown() clears the active flag and notifies the thread so its
 * loop ends. Nothing reaches listeners while inactive.
 */
package unnamed;

import java.util.Vector;

public class GpsProvider implements Runnable {

    public static int staleMillis = 15000;

    private static boolean internalAllowed = true;

    private static GpsProvider instance;

    private final Vector listeners = new Vector();
    private GpsFix lastFix = null;

    private boolean active = false;

    /**
     * The first call tries to create the subclass by reflection and casts it to this type; any
     * error, including the one thrown on purpose when internalAllowed is false, falls back to a
     * plain GpsProvider whose onActiveChanged does nothing and whose isExternal returns false.
     */
    public static final GpsProvider getInstance() {
        if (instance == null) {
            try {
                DebugCanvas.addEntry("init gps");
                if (!internalAllowed) {
                    throw new NoClassDefFoundError("internal GPS disabled");
                }
                instance = (GpsProvider)Class.forName("unnamed.GpsListener").newInstance();
                DebugCanvas.logWithTag("gps enabled", null, null);
            } catch (NoClassDefFoundError ex) {
                DebugCanvas.addEntry(ex.getClass().getName() + ": " + ex.getMessage());
                instance = new GpsProvider();
            } catch (InstantiationException ex) {
                DebugCanvas.addEntry(ex.getClass().getName() + ": " + ex.getMessage());
                instance = new GpsProvider();
            } catch (IllegalAccessException ex) {
                DebugCanvas.addEntry(ex.getClass().getName() + ": " + ex.getMessage());
                instance = new GpsProvider();
            } catch (ClassNotFoundException ex) {
                DebugCanvas.addEntry(ex.getClass().getName() + ": " + ex.getMessage());
                instance = new GpsProvider();
            } catch (SecurityException ex) {
                DebugCanvas.addEntry(ex.getClass().getName() + ": " + ex.getMessage());
                DebugCanvas.logWarning("Error during internal GPS setup:" + ex.getMessage());
                instance = new GpsProvider();
            } catch (Throwable t) {
                DebugCanvas.logWarning("Error during internal GPS setup:" + t.getMessage());
                instance = new GpsProvider();
            }
        }
        return instance;
    }

    protected GpsProvider() {
    }

    public boolean isExternal() {
        return false;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Does nothing if getInstance was never called, so it never creates a provider just to stop
     * it.
     */
    public static void shutdown() {
        if (instance == null) {
            return;
        }

        instance.deactivate();
    }

    private synchronized void deactivate() {
        updateActive(false);
    }

    /**
     * Duplicates are found with Vector.contains, which uses equals, so adding the same listener
     * twice keeps a single entry.
     */
    public final void addListener(ResultListener dispatcher) {
        if (listeners.contains(dispatcher)) {
            return;
        }

        listeners.addElement(dispatcher);
    }

    public final void setActive(boolean val) {
        updateActive(val);
    }

    protected void onActiveChanged(boolean val) {
    }

    /**
     * A null fix is passed straight to listeners as a lost-position update and leaves lastFix
     * unchanged; the first real fix is stored as given, with no filtering.
     */
    public final void onFix(GpsFix gpsFix) {
        if (gpsFix == null) {
            fireLocationUpdate(null);
            return;
        }

        // a fix at exactly 0,0 is ignored
        if ((gpsFix.longitude == 0.0) && (gpsFix.latitude == 0.0)) {
            return;
        }

        if (lastFix == null) {
            lastFix = gpsFix;
        } else {
            if ((gpsFix.time - lastFix.time) < 500) {
                // we're updating too fast just skip this one
                return;
            }

            // The filter weight grows with the gap between fixes: 2000 ms gives dtP 2 and weight 2
            // / 10 = 0.2, so the new filtered position moves a fifth of the way toward the raw
            // fix.
            final double dt = gpsFix.time - lastFix.time;
            final double dtP = (dt) * 0.001;
            final double weight = dtP / (dtP + 8);

            /**
             * Exponential filter for positioning so that the map moves
             * smoothly.
             */
            final double x = (1d - weight) * lastFix.filteredLongitude + weight * gpsFix.longitude;
            final double y = (1d - weight) * lastFix.filteredLatitude + weight * gpsFix.latitude;
            // Both coordinate deltas are scaled by the same factor, and the longitude delta is
            // also multiplied by the cosine of latitude in radians, so dx and dy share one unit
            // and can be combined into a distance.
            final double dx = (x - lastFix.filteredLongitude) * 111111.11111111111 * Math.cos(gpsFix.latitude * 2d * Math.PI / 360d);
            final double dy = (y - lastFix.filteredLatitude) * 111111.11111111111;

            // Distance over dt in milliseconds, times 1000, gives speed per second; the 500 ms
            // skip above keeps dt from being zero.
            final float vel = (float)(Math.sqrt(dx * dx + dy * dy) * 1000.0 / dt);
            
            // no heading for slow motion
            int heading = 0;

            // Heading is 360 minus (angle + 270) mod 360, so an angle of 0 from the fixed-point
            // conversion gives 90.
            if (vel > 0.8) {
                heading = 360 - (int)(FixedPoint.toInt(
                    FixedPoint.toDegrees(FixedPoint.atan2(
                        (int)(dx * 1000.0), (int)(dy * 1000.0))
                    )) + 270L) % 360;
            }

            // The stored fix keeps the raw coordinates and the filtered x and y separately, and
            // the next call filters from these filtered values, not from the raw ones.
            lastFix = new GpsFix(gpsFix.longitude, gpsFix.latitude, heading, vel, x, y, gpsFix.time);
        }

        fireLocationUpdate(lastFix);
    }

    /**
     * notifyAll wakes the run() thread early, so each delivered update restarts its staleMillis
     * wait and a stale report comes only after a full quiet period.
     */
    private void fireLocationUpdate(GpsFix evt) {
        if (!active) {
            return;
        }

        synchronized (this) {
            notifyAll();
        }

        final int count = listeners.size();

        fireEvent("GPS location update event", evt);
    }

    /**
     * The listener count is read once before the loop; an exception from one listener is logged
     * and the rest are still called.
     */
    private void fireEvent(Object type, Object data) {
        for (int i = 0, n = listeners.size(); i < n; ++i) {
            try {
                ((ResultListener)listeners.elementAt(i)).event(type, null, null, data);
            } catch (Exception ex) {
                DebugCanvas.logException("GPS notification failed", ex);
            }
        }
    }

    public final GpsFix getLastFix() {
        return lastFix;
    }

    /**
     * Synchronized with run(), which holds the monitor except while waiting, so state changes
     * happen only between its checks. Turning on clears lastFix, so the first fix after activation
     * is stored unfiltered, and starts a fresh thread. Turning off sends the deactivated event
     * while still active, then wakes the thread so its loop sees active is false.
     */
    private synchronized void updateActive(boolean curr) {
        if (curr) {
            if (active) {
                return;
            }

            active = true;
            lastFix = null;

            fireEvent("GPS activated event", null);

            final Thread t = new Thread(this);
            t.start();
        } else {
            if (!active) {
                return;
            }

            fireEvent("GPS deactivated event", null);

            active = false;

            notifyAll();
        }
    }

    /**
     * Runs on the thread started by updateActive and calls onActiveChanged(true) and
     * onActiveChanged(false) around its loop; any error, including one from those hooks, is logged
     * and ends the thread.
     */
    public synchronized void run() {
        try {
            onActiveChanged(true);

            while (active) {
                if (lastFix == null) {
                    fireLocationUpdate(null);
                } else {
                    if ((System.currentTimeMillis() - lastFix.time) > staleMillis) {
                        // fix is outdated
                        fireLocationUpdate(null);
                    }
                }
                try {
                    wait(staleMillis);
                } catch (InterruptedException e) {
                    // An interrupt goes back to the loop condition, which still checks active
                    // before the next staleness report.
                    continue;
                }
                if (!active) {
                    break;
                }
            }

            onActiveChanged(false);
        } catch (Throwable t) {
            DebugCanvas.logException("GPS error", t);
        }
    }

    /**
     * With staleMillis 15000, a fix 14 seconds old counts as fresh and one 16 seconds old does
     * not.
     */
    public final boolean hasFreshFix() {
        return lastFix != null && (
            (System.currentTimeMillis() - lastFix.time) < staleMillis
        );
    }
}
