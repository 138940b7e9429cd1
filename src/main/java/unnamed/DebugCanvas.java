/*
 * Collects log messages in two places: a 100-slot ring buffer of formatted lines that is also
 * echoed to standard output, and a static vector of raw entries that paint draws newest first. The
 * first error logged starts a background thread. After a one-second pause, that thread sends the
 * ring buffer's lines to the report URL through PageLoader, with the configured prefix in front.
 * Arrow keys and pointer drags scroll the drawn list. The star key or a top-right tap switches to
 * the GUI canvas, and key 1 or a bottom-right tap appends a memory reading. The static helpers
 * forward to Logger or post analytics events.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugCanvas extends Canvas
    implements LogHandler, Runnable
{

    /**
     * Set only by enable(); record forwards errors to AnalyticsAgent only while it is true.
     */
    private static boolean enabled = false;
    private static final Font font;
    /**
     * Static, so it is shared by every instance; it holds raw messages for the screen, separate
     * from the formatted ring buffer in lines.
     */
    private static final Vector entries;
    /**
     * Ring buffer of formatted log lines; lineIndex is the slot written next, and therefore the
     * oldest line once the buffer has wrapped.
     */
    private final String lines[];
    private final long startTime = System.currentTimeMillis();
    private int lineIndex;
    /**
     * Stays false until the first paint; until then addEntry empties the vector whenever it
     * reaches 50 entries.
     */
    private static boolean hasPainted;
    private String reportUrl;
    private String reportPrefix;
    private Thread sendThread;
    /**
     * Incremented only while it is zero, so it never goes above one and the report thread is
     * started at most once per instance.
     */
    private int errorCount;
    /**
     * Scroll offsets in pixels; paint translates the drawing origin by them.
     */
    private int offsetY;
    private int offsetX;
    /**
     * Last pointer position; drags are measured from it.
     */
    private int lastPointerX;
    private int lastPointerY;

    public DebugCanvas(String url)
    {
        lineIndex = 0;
        errorCount = 0;
        offsetY = 0;
        offsetX = 0;
        lastPointerX = 0;
        lastPointerY = 0;
        // The capacity of 100 must match the constants used in record and getLines.
        lines = new String[100];
        reportUrl = url;
        reportPrefix = "";
    }

    public final void setReportPrefix(String prefix)
    {
        reportPrefix = prefix;
    }

    public final void logDebug(String tag, String message)
    {
        record(0, message, null);
    }

    public final void logError(String tag, String message, Throwable throwable)
    {
        record(3, message, throwable);
    }

    public final void logWarning(String tag, String message)
    {
        record(2, message, null);
    }

    /**
     * Level 0 is debug, 2 is warning and 3 is error; 1 and any other value get no prefix. For
     * example, record(2, "low", null) called 1500 ms after construction stores "W|low|1500;".
     */
    private void record(int level, String message, Throwable throwable)
    {
        // Runs outside the lock and stores the raw message with the absolute clock time for the
        // on-screen list, not the elapsed time used in the ring buffer.
        addEntry(message + ", " + System.currentTimeMillis());
        synchronized(this)
        {
            int capacity = 100;
            String detail = "";
            if(throwable != null)
                detail = ", " + throwable.toString();
            long elapsed = System.currentTimeMillis() - startTime;
            String prefix;
            switch(level)
            {
            case 0: // '\0'
                prefix = "D|";
                break;

            case 2: // '\002'
                prefix = "W|";
                break;

            case 3: // '\003'
                prefix = "E|";
                break;

            case 1: // '\001'
            default:
                prefix = "";
                break;
            }
            String line = prefix + message + detail + '|' + elapsed + ";";
            System.out.println(line);
            if(throwable != null)
                throwable.printStackTrace();
            // Overwrites the oldest slot; the index wraps from 99 back to 0.
            lines[lineIndex] = line;
            lineIndex = (lineIndex + 1) % capacity;
        }
        // Only the first error triggers a report.
        if(level == 3)
        {
            synchronized(this)
            {
                if(errorCount <= 0)
                {
                    errorCount++;
                    if(sendThread == null)
                        sendThread = new Thread(this);
                    // Because errorCount stays above zero, an error that run itself logs while
                    // sending does not start a second thread.
                    sendThread.start();
                }
            }
        }
        // Forwards errors to analytics only when logging is enabled and Session reports a
        // non-emulator with a version; without a throwable, empty strings are sent for its message
        // and class.
        if(enabled && Session.isNonEmulatorWithVersion() && level == 3)
        {
            String errorMessage = throwable != null ? throwable.getMessage() : "";
            String errorClass = throwable != null ? throwable.getClass().getName() : "";
            AnalyticsAgent.logError(message, errorMessage, errorClass);
        }
    }

    // Returns the ring buffer contents oldest first, or newest first when reversed.
    public final synchronized String[] getLines(boolean reversed)
    {
        // Slots fill in order from 0, so the buffer is full exactly when the slot at lineIndex
        // already holds a line; otherwise lineIndex equals the number of lines.
        int capacity = 100;
        int count = 100;
        if(lines[lineIndex] == null)
            count = lineIndex;
        String result[] = new String[count];
        if(count == capacity)
        {
            // A full buffer is unrolled from lineIndex onward: with lineIndex 30, slots 30–99 come
            // first and then slots 0–29.
            System.arraycopy(lines, lineIndex, result, 0, capacity - lineIndex);
            System.arraycopy(lines, 0, result, capacity - lineIndex, lineIndex);
        } else
        {
            System.arraycopy(lines, 0, result, 0, count);
        }
        if(!reversed)
            return result;
        // Swaps mirrored pairs in place; with an odd count the middle line stays where it is.
        for(int k = 0; k < count / 2; k++)
        {
            String line = result[k];
            result[k] = result[count - 1 - k];
            result[count - 1 - k] = line;
        }

        return result;
    }

    /**
     * Joins the lines oldest first, each followed by a newline, after the prefix, and hands the
     * text and target to PageLoader.enqueueTask.
     */
    public final void sendReport(String prefix, String target)
    {
        String report[] = getLines(false);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(prefix);
        for(int i = 0; i < report.length; i++)
        {
            buffer.append(report[i]);
            buffer.append('\n');
        }

        PageLoader.enqueueTask(target, buffer.toString());
    }

    public final void run()
    {
        try
        {
            try
            {
                // Waits a second before sending; an interruption only cuts the wait short.
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception) { }
            sendReport(reportPrefix, reportUrl);
            // Clears the reference once the send has been queued; errorCount still blocks any new
            // thread.
            sendThread = null;
        }
        catch(Throwable throwable)
        {
            record(3, "Error while sending report", throwable);
        }
    }

    /**
     * Builds a table of up to two key/value pairs, skipping a pair whose key is null or empty or
     * whose value is null. The listener is always created but is posted only on a non-emulator
     * with a version.
     */
    public static void logEvent(String name, String key, String value, String otherKey, String otherValue)
    {
        Hashtable hashtable = new Hashtable();
        putIfPresent(key, value, hashtable);
        putIfPresent(otherKey, otherValue, hashtable);
        SaveOnEventListener listener = new SaveOnEventListener(name, hashtable);
        if(Session.isNonEmulatorWithVersion())
            DelayedEventCall.post(listener, null, null, null, null);
    }

    private static void putIfPresent(String key, String value, Hashtable hashtable)
    {
        if(key != null && key.length() > 0 && value != null)
            hashtable.put(key, value);
    }

    public static void logWithTag(String name, String key, String value)
    {
        logEvent(name, key, value, null, null);
    }

    public static void logInfo(String message)
    {
        logException(message, null);
    }

    public static void logException(String message, Throwable throwable)
    {
        Logger.forName("").log(message, throwable);
    }

    public static void logWarning(String message)
    {
        Logger.forName("").info(message);
    }

    public static void logVerbose(String message)
    {
        Logger.forName("").debug(message);
    }

    /**
     * Before the first paint the vector is emptied each time it reaches 50 entries, so the new
     * entry starts a fresh list. After the first paint nothing is removed.
     */
    public static void addEntry(Object entry)
    {
        if(!hasPainted && entries.size() == 50)
            entries.removeAllElements();
        entries.addElement(entry);
    }

    public final void paint(Graphics graphics)
    {
        hasPainted = true;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(font);
        graphics.setColor(0x333333);
        int baseline = graphics.getFont().getBaselinePosition();
        int lineHeight = graphics.getFont().getHeight();
        // Shifts the origin so that every line moves by the scroll offsets; the translation is
        // undone after drawing.
        graphics.translate(offsetX, offsetY);
        for(int k = 0; k < entries.size(); k++)
        {
            // Draws the newest entry at the top; each following entry moves down by one font
            // height.
            graphics.drawString(entries.elementAt(entries.size() - k - 1).toString(), 5, baseline + 5, 68);
            baseline += lineHeight;
        }

        graphics.translate(-offsetX, -offsetY);
    }

    public static void enable()
    {
        enabled = true;
    }

    /**
     * Each press moves the view by 10 pixels. DOWN lowers offsetY, so the content moves up, and
     * LEFT raises offsetX. Every key press ends with a repaint.
     */
    protected final void keyPressed(int keyCode)
    {
        if(keyCode == KEY_STAR)
            Display.getDisplay(Session.getMidlet()).setCurrent(GuiCanvas.getInstance());
        if(getGameAction(keyCode) == DOWN)
            offsetY -= 10;
        if(getGameAction(keyCode) == UP)
            offsetY += 10;
        if(getGameAction(keyCode) == LEFT)
            offsetX += 10;
        if(getGameAction(keyCode) == RIGHT)
            offsetX -= 10;
        if(keyCode == KEY_NUM1)
            showMemoryUsage();
        repaint();
    }

    private static void showMemoryUsage()
    {
        // Collects garbage before reading, so free memory excludes collectable objects. The values
        // are in KB: a total of 2048 and free memory of 512 give "mem usage (kb): 1536/2048".
        System.gc();
        long free = Runtime.getRuntime().freeMemory() / 1024L;
        long total = Runtime.getRuntime().totalMemory() / 1024L;
        long used = total - free;
        addEntry("mem usage (kb): " + used + "/" + total);
    }

    protected final void pointerPressed(int x, int y)
    {
        lastPointerX = x;
        lastPointerY = y;
    }

    /**
     * Horizontal scrolling applies only when the drag moves more than a fifth of the width past
     * the last applied x (48 px on a 240-px screen). Vertical scrolling follows every move.
     */
    protected final void pointerDragged(int x, int y)
    {
        int dx;
        if(Math.abs(dx = x - lastPointerX) > getWidth() / 5)
        {
            offsetX += dx;
            lastPointerX = x;
        }
        offsetY += y - lastPointerY;
        lastPointerY = y;
        repaint();
    }

    protected final void pointerReleased(int x, int y)
    {
        // Both hot zones are the rightmost tenth of the width, in the top tenth or the bottom
        // tenth of the height.
        if(x > getWidth() - getWidth() / 10 && y < getHeight() / 10)
            Display.getDisplay(Session.getMidlet()).setCurrent(GuiCanvas.getInstance());
        if(x > getWidth() - getWidth() / 10 && y > getHeight() - getHeight() / 10)
            showMemoryUsage();
        repaint();
    }

    static boolean isEnabled()
    {
        return enabled;
    }

    static
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        entries = new Vector();
        hasPainted = false;
    }
}
