/*
 * Provides one shared search manager, created lazily on first getInstance call by reflectively
 * instantiating a class named "bs", with the base class as fallback. The base manager reports
 * itself unavailable, and its startSearch and cancel do nothing. Registered EventSink listeners
 * are kept in a Vector, and fireEvent forwards each event to every one of them in registration
 * order.
 */
package unnamed;

import java.util.Vector;

public class SearchManager
{
    private static SearchManager instance;
    private Vector listeners;

    public static SearchManager getInstance()
    {
        if (SearchManager.instance == null)
        {
            try
            {
                // The loaded class must be a SearchManager subclass, or the cast fails and the
                // Throwable branch below handles it.
                SearchManager.instance = (SearchManager) Class.forName("bs").newInstance();
            }
            catch (NoClassDefFoundError _ex)
            {
                // A NoClassDefFoundError falls back to the base manager without logging; other
                // failures reach the logged branch below.
                SearchManager.instance = new SearchManager();
            }
            catch (Throwable e)
            {
                Logger.forName("SearchManager").log("Error during bluetooth search manager setup", e);

                SearchManager.instance = new SearchManager();
            }
        }

        return SearchManager.instance;
    }

    public boolean isAvailable()
    {
        return false;
    }

    protected SearchManager()
    {
        listeners = new Vector();
    }

    public void startSearch()
    {
    }

    public void cancel()
    {
    }

    public final void addListener(EventSink listener)
    {
        // A listener already present by equals() is not added again, so each listener receives an
        // event once.
        if (listeners.contains(listener))
            return;
        else
            listeners.addElement(listener);
    }

    public final void fireEvent(Object source, Object object, Object arg1, Object arg2)
    {
        // The listener count is read once before the loop.
        int j = listeners.size();
        for(int i = 0; i < j; i++)
        {
            EventSink eventsink = (EventSink)listeners.elementAt(i);
            eventsink.event(source, object, arg1, arg2);
        }
    }
}
