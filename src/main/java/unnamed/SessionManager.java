/*
 * Sends periodic "Tick" requests to the service URL through PageLoader, with this object as the
 * callback. Each request carries the uuid, the username, counters, an optional encoded position,
 * the map database setting and any queued CID records. appendPoint queues those records, and tick
 * sends them and clears the queue. When the response body, trimmed, is non-empty it replaces the
 * session uuid. Account settings are saved after every tick.
 */
package unnamed;

public final class SessionManager
    implements ResultListener
{

    private final PageLoader loader;
    final PropSet settings;
    private final StringBuffer pendingCids = new StringBuffer();
    LabeledValue lastPosition;
    double longitude;
    double latitude;
    public long lastTickTime;
    long lastLocatorTime;
    boolean locatorChanged;
    boolean routeChanged;

    public SessionManager(PageLoader pageLoader, PropSet propSet)
    {
        lastPosition = null;
        longitude = 0.0D;
        latitude = 0.0D;
        lastTickTime = 0L;
        lastLocatorTime = 0L;
        locatorChanged = false;
        routeChanged = false;
        loader = pageLoader;
        settings = propSet;
    }

    public static boolean hasSession()
    {
        // "NO_SESSN" is the session id that marks no session.
        if(!Session.getSessionId().equals("NO_SESSN"))
            return true;
        else
            return false;
    }

    public static boolean hasAccount()
    {
        if(!hasSession())
            return false;
        // A case-insensitive comparison with "" is true only for the empty string, so any
        // non-empty username counts as an account.
        if(!Session.getAccountUsername().equalsIgnoreCase(""))
            return true;
        else
            return false;
    }

    final void appendPoint(LabeledValue value, double x, double y)
    {
        int maxLength = 400;
        // The length check runs before appending, so one record can push the buffer past 400
        // characters. Later points are dropped until the next tick clears it.
        if(pendingCids.length() > maxLength)
            return;
        int scale = 11111;
        if(pendingCids.length() > 0)
            pendingCids.append(',');
        pendingCids.append(value.name);
        pendingCids.append(',');
        pendingCids.append(value.label);
        pendingCids.append(',');
        pendingCids.append(value.kind);
        pendingCids.append(',');
        pendingCids.append(encodePosition(x, y, scale));
        pendingCids.append(',');
        pendingCids.append(value.detail);
    }

    public final synchronized void tick(boolean locatorTick, boolean routeTick)
    {
        DebugCanvas.logWithTag("session tick", "type", routeTick ? "route" : locatorTick ? "locator" : "normal");
        UrlBuilder urlBuilder = UrlBuilder.fromBase(AppScriptHandler.getServiceUrl() + "/Tick");
        boolean normalTick = !locatorTick && !routeTick;
        if(normalTick)
            Session.incrementScnt();
        String userName = Session.getAccountUsername();
        boolean hasUserName = userName.length() > 0;
        // The "lc" and "p" values go out only when locatorChanged is set and this is not a route
        // tick.
        boolean sendLocation = locatorChanged && !routeTick;
        if(sendLocation)
            Session.incrementLcnt();
        boolean sendRoute = routeChanged && !locatorTick;
        if(sendRoute)
            Session.incrementRcnt();
        int mapDb = settings.getInt("mapDb", 1);
        // paramIf adds a parameter only when its flag is true. A normal tick sends c and sc, a
        // position is sent only under sendLocation, and rc only under sendRoute.
        urlBuilder.param("uuid", Session.getUuid()).paramIf("uname", userName, hasUserName).paramIf("c", Session.getScnt(), normalTick).paramIf("sc", Session.getSearchCount(), normalTick).paramIf("lc", Session.getLcnt(), sendLocation).paramIf("p", encodePosition(longitude, latitude, 111), sendLocation).paramIf("rc", Session.getRcnt(), sendRoute).param("mapDb", new Integer(mapDb));
        if(pendingCids.length() > 0)
        {
            urlBuilder.param("cid", pendingCids.toString());
            // Cleared once copied into the URL, so each queued record is sent once.
            pendingCids.setLength(0);
        }
        loader.loadWithCallback(urlBuilder.toString(), this, "tick event");
        try
        {
            // A failed save is logged and not rethrown, so the tick is already queued either way.
            PlatformUtils.saveSettings("Account", Session.getAccount());
        }
        catch(Exception exception)
        {
            DebugCanvas.logException("Account.save", exception);
        }
    }

    // Packs both coordinates, shifted to be non-negative and scaled, into a single number.
    private static String encodePosition(double x, double y, int scale)
    {
        // Adding 0.5 before truncating rounds the shifted, non-negative values to the nearest
        // integer.
        int low = (int)((y + 100D) * (double)scale + 0.5D);
        int high = (int)((x + 200D) * (double)scale + 0.5D);
        long factor = (long)(scale * 200);
        // For x=10, y=50 and scale 111: low=16650, high=23310, factor=22200, and the result is
        // 517498650. While y stays in [-100, 100), low is below factor, so high and low can be
        // recovered by division and remainder.
        long encoded = (long)high * factor;
        encoded += low;
        return Long.toString(encoded);
    }

    public final void event(Object source, Object tag, Object context, Object result)
    {
        // Compares by reference; the matching literal sent by tick is the same interned string. An
        // unexpected tag is only logged, and the result is still used.
        if(tag != "tick event")
            DebugCanvas.logInfo("SessionManager: unexpected event " + tag);
        String uuid = ((String)result).trim();
        if(uuid.length() > 0)
            Session.setUuid(uuid);
    }

    /**
     * Errors are ignored, and the stored uuid stays unchanged.
     */
    public final void error(Object source, Object tag, Object context, String message)
    {
    }
}
