package unnamed;

/**
 * Remote log maintains the last 100 log lines in a cyclic buffer.
 */
public final class RemoteLog
extends Logger
implements Runnable {

    private final long startTime;

    /**
     * Cyclic buffer of the 100 most recent lines. nextIndex is the slot the next line overwrites,
     * so once the buffer has wrapped it also points at the oldest line.
     */
    private final String[] lines = new String[100];
    private int nextIndex = 0;

    private String endpoint;

    private String tag;

    private Thread sender;

    private static Object sentMessage = "Remote Log Sent";

    private int errorCount = 0;

    /**
     * Creates a new RemoteLog.
     *
     * @param endpoint   the remote log server URI endpoint
     */
    public RemoteLog(final String endpoint) {
        this.startTime = System.currentTimeMillis();
        this.endpoint = endpoint;
        this.tag = "";
    }

    /**
     * Sets a tag.
     *
     * @param tag   the tag to set
     */
    public final void setTag(final String tag) {
        this.tag = tag;
    }

    /**
     * Logs a message with the given priority.
     *
     * @param priority   the message priority
     * @param message    the message to log
     * @param error      an optional error
     */
    protected final void log(int priority,
                             final String message,
                             final Throwable error) {
        synchronized (this) {
            String errorMessage =
                error != null ? ", " + error.toString() : "";
            // Offset is the number of milliseconds since this logger was created, and it is
            // appended after the '|' of each line.
            long offset = System.currentTimeMillis() - this.startTime;
            StringBuffer buffer = new StringBuffer();
            String tag = "";
            switch (priority) {
                case 0 :
                    tag = "D|";
                    break;

                case 1 :
                    tag = "W|";
                    break;

                case 2 :
                    tag = "E|";
                    break;

                default :
                    break;

            }

            // Example: priority 1, message "low", no error, 250 ms after creation gives
            // "W|low|250;". Unknown priorities get no prefix.
            String line = buffer.append(tag).append(message)
            .append(errorMessage).append('|')
            .append(offset).append(";").toString();
            System.out.println(line);
            if (error != null) {
                error.printStackTrace();
            }

            lines[nextIndex] = line;
            // Wraps back to slot 0 after slot 99.
            nextIndex = (nextIndex + 1) % 100;
        }

        // The first error triggers sending the log.
        if (this.errorCount < 1 &&
            priority == 2) {
            // errorCount is never reset, so only the first priority 2 message starts a sender.
            // Later errors are still buffered but trigger no send.
            synchronized (this) {
                if (this.errorCount > 0) {
                    return;
                }
                ++errorCount;
                if (sender == null) {
                    sender = new Thread(this);
                }

                // The thread waits a second before sending, so lines logged just after the error
                // are included in the upload.
                sender.start();
            }
        }
    }

    /**
     * Fetches the last log lines recently been created.
     *
     * @param newestFirst   true if the line sequence should start with the
     *                      most recent line, false to start with the oldest
     *                      line
     *
     * @return  the sequence of recently created log lines
     */
    public final synchronized String[] getRecentLines(
        final boolean newestFirst) {
        int logLines = 100;
        // A null slot at nextIndex means the buffer has not wrapped yet, so only slots 0 to
        // nextIndex - 1 hold lines.
        if (lines[nextIndex] == null) {
            logLines = nextIndex;
        }

        String[] result = new String[logLines];
        if (logLines == 100) {
            // After wrapping, the oldest line sits at nextIndex. Example: nextIndex 30 copies
            // slots 30..99 to result 0..69 and slots 0..29 to result 70..99.
            System.arraycopy(lines, nextIndex, result, 0, 100 - nextIndex);
            System.arraycopy(lines, 0, result, 100 - nextIndex, nextIndex);

        } else {
            System.arraycopy(lines, 0, result, 0, logLines);
        }

        if (!newestFirst) {
            return result;
        }

        // Reverse line order
        for (int i = 0; i < logLines / 2; ++i) {
            String line = result[i];
            result[i] = result[logLines - 1 - i];
            result[logLines - 1 - i] = line;
        }

        return result;
    }

    /**
     * Sends the log to a log server.
     *
     * @param tag        a tag to transmit with the log
     * @param endpoint   the log endpoint
     * @param tracker    the event tracker (unused)
     */
    public final void sendLog(final String tag,
                              final String endpoint,
                              final ResultListener tracker) {
        // Lines are sent oldest first, each ending in a newline. The tag is prefixed with no
        // separator.
        String[] lines = getRecentLines(false);
        StringBuffer buffer = new StringBuffer();
        buffer.append(tag);
        for (int i = 0; i < lines.length; ++i) {
            buffer.append(lines[i]);
            buffer.append('\n');
        }

        DataLoader.getInstance().requestPost(endpoint,
                                             buffer.toString(),
                                             true,
                                             null,
                                             RemoteLog.sentMessage);
    }

    /**
     * Sends the log.
     */
    public final void run() {
        try {
            // An interruption is ignored and the log is sent anyway.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            ;
        }

        this.sendLog(this.tag, this.endpoint, null);

        this.sender = null;
    }

}
