/*
 * Writes tagged log lines: debug and warning lines go to the out stream, and error lines go to the
 * err stream.
 */
package unnamed;

import java.io.PrintStream;

public final class ConsoleLogger implements LogHandler {
    private final PrintStream out;
    private final PrintStream err;
    
    public ConsoleLogger(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public void logDebug(String tag, String message) {
        out.println(tag + " [DEBUG]: " + message);
    }

    public void logError(String tag, String message, Throwable tr) {
        // With a null throwable only the message is printed; otherwise its message is added after
        // a comma, as "failed, timeout".
        String text = message + (tr != null ? ", " + tr.getMessage() : "");

        err.println(tag + " [ERROR]: " + text);
        if (tr != null) {
            tr.printStackTrace();
        }
	}

    public void logWarning(String tag, String message) {
        out.println(tag + " [WARNING]: " + message);
	}
}
