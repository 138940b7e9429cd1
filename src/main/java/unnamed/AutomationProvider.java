package unnamed;

/**
 * Singleton Automation Provider
 * 
 */
public final class AutomationProvider
{
    private static EventSink instance = null;

    /**
     * Gets the automation implementor if available
     * @return A specific instance of EventSink, or the
     * default non-implementor if one is not found.
     */
    public static EventSink getAutomation()
    {
        if( instance == null )
        {
            try
            {
                // The implementation is loaded by name. When it is absent, the no-op stub is used
                // without a warning.
                instance = ( EventSink )Class
                        .forName( "com.mivalor.testing.impl.AutomationImpl" )
                        .newInstance();
            } catch( ClassNotFoundException e )
            {
                instance = new NullListener();
            } catch( Throwable e )
            {
                // Any other load failure logs a warning and falls back to the stub.
                Logger.forName( "AutomationProvider" ).info( "AutomationImpl could not be instantiated" + ": " + e.getClass().getName() + " - " + e.getMessage() );
                //fall back to the stub
                instance = new NullListener();
            }
        }
        return instance;
    }
}
