package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A status bar showing three info texts and GPS and Bluetooth indicators.
 */
public final class StatusView extends Widget3 implements EventSink {

    /**
     * Label primary source.
     */
    private final ContentPanel source;

    /**
     * The time of last data arrival.
     */
    private long lastActivity = 0;

    /**
     * The left aligned info text.
     */
    private String leftText = "";

    /**
     * The center aligned info text.
     */
    private String centerText = "";

    /**
     * The right aligned info text.
     */
    private String rightText = "";

    /**
     * Whether or not GPS device is capturing data.
     */
    private boolean gpsActive = false;

    /**
     * Whether the GPS device has a fix.
     */
    private boolean gpsFix = false;

    /**
     * Whether or not Bluetooth is scanning.
     */
    private boolean btScanning = false;

    /**
     * Collection of the BT devices being connected.
     */
    private final Vector btDevices = new Vector();

    /**
     * All device names for GPS devices found.
     */
    private final Vector gpsDevices = new Vector();


    /**
     * The sole static font instance.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);


    /**
     * Creates a new status view.
     *
     * @param source the label primary source
     */
    public StatusView(ContentPanel source) {
        // store source panel
        this.source = source;
    }

    /**
     * Delivers the height of a single line info display.
     *
     * @return the stacked line's height.
     */
    public final static short fontHeight() {
        // baseline position plus three pixels
        return (short) (font.getBaselinePosition() + 3);
    }

    /**
     * Paints the info queue into a graphics device.
     *
     * @param graphics a graphics device
     */
    public final void paint(Graphics graphics) {
        // required state
        Graphics g = graphics;
        StatusView p = this;

        // fill the background
        Painter.drawButton(g, (short) 0, (short) 0, p.width, p.height);

        // draw the right hand info icon (with 14x14 pixel)
        int infIconLeft = (p.width << 1) / 3;
        // Centers a 14 px block vertically; the icons sit at two thirds of the width, and the
        // Bluetooth icon is 8 px below the GPS one.
        int infIconTop = (p.height - (4 + (7 + 3))) / 2;
        // show GPS info icon
        if (p.gpsActive) {
            g.setColor(0);
            g.fillArc(infIconLeft, infIconTop, 7, 7, 0, 360);

            // The inner dot is green (0,255,0) with a fix and grey (100,100,100) without one.
            int color = p.gpsFix ? 0 : 100;
            g.setColor(color, p.gpsFix ? 0xFF : color, color);
            g.fillArc(infIconLeft + 1, infIconTop + 1, 5, 5, 0, 360);
        }

        // show BT info icon
        if (p.btScanning || p.btDevices.size() > 0) {
            boolean hasDevice = p.btDevices.size() > 0;
            boolean connected = false;
            synchronized (p.btDevices) {
                if (0 < p.btDevices.size()) {
                    Object obj0 = p.btDevices.elementAt(0);
                    // Only the first Bluetooth device is checked; Vector.contains compares with
                    // equals, so a name also recorded as a GPS device counts as connected.
                    connected = p.gpsDevices.contains(obj0);
                }
            }
            // The dot is blue (100,100,255) when connected, grey (100,100,100) with an unconnected
            // device, and dark grey (50,50,50) while scanning with no device.
            int color = 100, color2 = 0xFF;
            if (!connected) color2 = 100;
            if (!hasDevice) color2 = 50;
            if (!hasDevice) color = 50;

            // paint the fore- and background
            g.setColor(0);
            // 7 px diameter plus a 1 px gap below the GPS icon.
            g.fillArc(infIconLeft, infIconTop + 7 + 1, 7, 7, 0, 360);

            g.setColor(color, color, color2);
            g.fillArc(infIconLeft + 1, infIconTop + (7 + 1) + 1, 5, 5, 0, 360);
        }

        // set the color and font
        graphics.setColor(0xf0f0ff);
        graphics.setFont(font);

        // if the source is visible, no center info is shown, otherwise the load info is shown for three seconds after
        // data have been received
        String centerInfo;
        if (source.isVisible()) {
            centerInfo = "";
        } else {
            // The byte count shows for 3000 ms after markActivity; isInitialized is tested first
            // so getInstance runs only after DataLoader is set up.
            if (System.currentTimeMillis() - lastActivity < 3000 && DataLoader.isInitialized()) {
                int bytes = DataLoader.getInstance().getBytesLoaded();
                // Rounds to the nearest kB: 1499 bytes gives 1 kB, while 499 gives 0, so "499 b"
                // is shown.
                int kb = (bytes + 500) / 1000;
                if (kb > 0) {
                    centerInfo = kb + " kB";
                } else {
                    centerInfo = bytes + " b";
                }
            } else {
                centerInfo = centerText;

            }
        }

        // show the left and right text items
        String leftInfo = leftText;
        String rightInfo = rightText;

        // the center text is only drawn if it does not overlap the left text
        int leftWidth = p.left + font.stringWidth(leftInfo) + 3, centerWidth = p.left + p.width / 2 - font.stringWidth(centerInfo) / 2;
        // All three texts share a baseline 3 px above the bottom edge.
        int infoY = p.height - 3;
        graphics.drawString(leftInfo, p.left + 3, infoY, Graphics.LEFT | Graphics.BASELINE);
        // centerWidth is the x where the centered text starts; it is drawn only if that lies right
        // of the left text's end.
        if (leftWidth < centerWidth) {
            graphics.drawString(centerInfo, centerWidth, infoY, Graphics.LEFT | Graphics.BASELINE);
        }
        graphics.drawString(rightInfo, p.left + p.width - 3, infoY, Graphics.RIGHT | Graphics.BASELINE);

    }

    /**
     * Sets the center info text and repaints if required,
     *
     * @param text the new info text.
     */
    public final void setCenterText(String text) {
        // store the text
        centerText = text;

        // repaint
        layout();
    }

    /**
     * Sets the left info text and repaints if required,
     *
     * @param text the new info text.
     */
    public final void setLeftText(String text) {
        // store the text
        leftText = text;

        // repaint
        layout();
    }

    /**
     * Sets the right info text and repaints if required,
     *
     * @param text the new info text.
     */
    public final void setRightText(String text) {
        // store the text
        rightText = text;

        // repaint
        layout();
    }

    /**
     * Marks an activity for offset/time displays. Calling this method will result in showing load information for 3
     * seconds.
     */
    public final void markActivity() {
        // store the time
        lastActivity = System.currentTimeMillis();
    }

    /**
     * @see EventSink#event
     */
    public synchronized final void event(Object eventId, Object param1, Object param2, Object param3) {
        // Ids are compared by reference, which matches only if the sender passes a string literal
        // or interned string with the same text.
        if (eventId == "GPS location update event") {

            // remember if we have a fix or not
            gpsFix = param3 != null;

        } else if (eventId == "GPS activated event") {

            // remember
            gpsActive = true;

        } else if (eventId == "GPS deactivated event") {

            // remember
            gpsActive = false;

        } else if (eventId == "Bluetooth search started event") {

            // remember
            btScanning = true;

        } else if (eventId == "Bluetooth search finished event") {

            // remember
            btScanning = false;

        } else if (eventId == "Bluetooth device found event") {

            // nothing to do

        } else if (eventId == "Bluetooth device connecting event") {

            // we just connect to one element at a time, therefore no need to find it first
            String device = param1.toString();
            // Repeated connects add duplicates.
            btDevices.addElement(device);

        } else if (eventId == "Bluetooth device disconnected event") {

            // we just connect to one element at a time, therefore no need to find it first
            String device = param1.toString();
            // removeElement removes only the first equal entry.
            btDevices.removeElement(device);

        } else if (eventId == "GPS device") {

            // we just connect to one element at a time, therefore no need to find it first
            String device = param1.toString();

            // ensure we know this device
            if (!gpsDevices.contains(device)) gpsDevices.addElement(device);

        }

        // repaint
        layout();
    }

    /**
     * @see EventSink#error
     */
    public final void error(Object eventId, Object param1, Object param2, String msg) {
    }

}
