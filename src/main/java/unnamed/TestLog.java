package unnamed;

/**
 * Simple logging interface to be used from integration tests.
 * 
 * Prints testing diagnostics to the standard output stream,
 * prefixed with <tt>TEST</tt> and a group, with line breaks
 * replaced by <tt>|</tt>.
 */
public final class TestLog {

    /**
     * Log a testing message.
     * 
     * @param text The message text.
     */
    public static final void log(String text) {
        printLine("default", text);
    }

    /**
     * Synchronized so concurrent callers print whole lines one at a time.
     */
    private static synchronized void printLine(String group, String text) {
        // Newlines become | so each message stays on one output line.
        System.out.println("TEST|" + group + "|" + text.replace('\n', '|'));
    }
}
