package unnamed;

/**
 * Receives the lines that Logger writes.
 */
public interface LogHandler {

	public void logDebug(String tag, String message);

	public void logWarning(String tag, String message);

	/**
	 * The throwable may be null; ConsoleLogger then logs only the message.
	 */
	public void logError(String tag, String message, Throwable e);
}
