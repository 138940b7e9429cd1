/*
 * Hands out named loggers that forward every message with their name to one shared, replaceable
 * LogHandler. The default handler is a ConsoleLogger built over StreamUtil.nullStream and
 * System.err.
 */
package unnamed;

import java.io.PrintStream;

/** 
 * A small logging facility.
 */
public final class Logger
{
    
    private static LogHandler handler;
    static
    {
    	//Initialize the handler
        handler = new ConsoleLogger(new PrintStream(StreamUtil.nullStream), System.err);
    }
    
    private final String name;
    
    public static Logger forName(String name)
    {
        return new Logger(name);
    }
    
    /**
     * Affects every existing Logger, since each reads the static handler on every call.
     */
    public static synchronized void setHandler(LogHandler logHandler)
    {
        handler = logHandler;
    }
    
    private Logger(String name)
    {
        this.name = name;
    }
    
    public final void debug(String msg)
    {
        handler.logDebug(name, msg);
    }
    
    public final void info(String msg)
    {
        // Info messages are sent at the handler's warning level.
        handler.logWarning(name, msg);
    }

    public final void error(String msg)
    {
        log(msg, null);
    }

    public final void log(String msg, Throwable e)
    {
        handler.logError(name, msg, e);
    }
}
