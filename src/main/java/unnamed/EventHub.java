/*
 * Keeps one static listener and, under the class lock, hands it the shared marker object with
 * three null arguments; does nothing when unset.
 */
package unnamed;

public final class EventHub
{
    private static EventSink listener;
    public static final Object marker = new Object();
    
    public static synchronized void setListener(EventSink l)
    {
    	listener = l;
    }

    public static synchronized void fireEvent()
    {
        if(listener!=null) 
        {
    		listener.event(marker,null,null,null);
    	}
    	return;
    }
}
