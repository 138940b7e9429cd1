/*
 * Draws a bottom bar with item slots in a three- or five-slot layout, a centre area and two small
 * indicator dots for GPS and Bluetooth. Setters store item codes, where -1 means an empty slot,
 * and paintBarItems reads them at paint time. Codes 77, 76 and 78 draw as icons, and any other
 * code draws as a label from UiStrings. The centre shows the busy indicator while it has a task,
 * otherwise the status item or the status text. The event method updates the indicator state from
 * events and then requests a repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu bar that shows at the bottom of the screen.
 */
public final class StatusBar extends CanvasPanel implements ResultListener {
    /**
     * Slot item codes: -1 draws no label, and a statusMode of -1 means the centre shows statusText
     * and the indicator dots are drawn.
     */
    private int firstItem = -1;
    private int secondItem = -1;
    private int statusMode = -1;
    private int fourthItem = -1;
    private int lastItem = -1;
    private String statusText = "";
    private boolean gpsHasFix = false;
    private boolean bluetoothSearching = false;
    /**
     * Names are added on a connecting event and removed on a disconnect event. gpsDevices collects
     * names reported as GPS devices and is never cleared here; both lists together pick the
     * Bluetooth dot colour.
     */
    private final Vector connectedDevices = new Vector();
    private final Vector gpsDevices = new Vector();
    /**
     * In drawItem, icons[0] is used for code 77, icons[1] for 76 and icons[2] for 78.
     */
    private final Tile[] icons = new Tile[3];
    private final BusyIndicator menuRenderer;
    /**
     * Compared with slot numbers 1 to 5 in drawItem, so -1 highlights nothing.
     */
    private int selectedSlot = -1;

    private static final Font mediumFont =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font smallFont =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Constructs a new menu bar.
     */
    public StatusBar(Canvas canvas, BusyIndicator menuRenderer) {
        super(canvas);
        this.menuRenderer = menuRenderer;
        // icons[1] takes tile argument 2 and icons[2] takes 1, so array order differs from tile
        // order.
        TiledImage icons = new TiledImage("i:menubaricons2.svg", "/res/menubaricons.png", 3);
        this.icons[0] = new Tile(icons, 0, 0);
        this.icons[1] = new Tile(icons, 0, 2);
        this.icons[2] = new Tile(icons, 0, 1);
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        // Keeps the bar flush with the canvas bottom: a canvas height of 320 and a bar height of
        // 40 give y 280.
        y = GuiCanvas.getCanvasInstance().getHeight() - height;
    }

    public final void paint(Graphics graphics) {
        // Normal painting uses the three-slot layout with the gradient background.
        paintBarItems(graphics, true, 3);
    }

    /**
     * Sets which item is currently selected or highlighted, or {@code -1} to deselect all items.
     */
    public final void setSelectedSlot(final int slot) {
        this.selectedSlot = slot;
    }

    public final void paintBarItems(Graphics graphics, boolean drawBackground, int numberOfItems) {
        if (drawBackground) {
            graphics.setColor(160, 180, 200);
            Palette.drawGradient(graphics, width, height);
            graphics.drawLine(0, 0, width, 0);
        } else {
            GuiCanvas.drawShadowRect(graphics, 0, 0, width, height, 1);
        }
        graphics.setFont(mediumFont);
        graphics.setColor(0xF0F0FF);
        // Outer slots only; the middle slot ((n+1)/2) is left for the centre area. Width 240 with
        // three items gives margin 80 and slot centres 40 and 200.
        if (numberOfItems == 3) {
            int margin = width / 3;
            drawItem(graphics, numberOfItems, firstItem, margin, 1);
            drawItem(graphics, numberOfItems, lastItem, margin, 3);
        } else {
            int margin = width / 5;
            drawItem(graphics, numberOfItems, firstItem, margin, 1);
            drawItem(graphics, numberOfItems, secondItem, margin, 2);
            drawItem(graphics, numberOfItems, fourthItem, margin, 4);
            drawItem(graphics, numberOfItems, lastItem, margin, 5);
        }
        // The busy indicator takes priority and is centred as a 16-pixel square: width 240 and
        // height 40 give (112, 12).
        if (menuRenderer.task != null) {
            int x = (width - 16) / 2;
            int y = (height - 16) / 2;
            menuRenderer.draw(graphics, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (statusMode == -1) {
            drawCenteredText(graphics, statusText, width / 2);
        } else {
            // The middle slot is 2 of 3 or 3 of 5.
            int margin = width / numberOfItems;
            drawItem(graphics, numberOfItems, statusMode, margin, (numberOfItems + 1) / 2);
        }
        // Dots appear only while the centre is not showing a status item.
        if (statusMode == -1) {
            // GPS dot starts 3 px right of 40% of the width; the Bluetooth dot ends 3 px before
            // 60%. Width 240 gives x 99 and 134, and both sit 3 px above the bottom edge.
            int gpsX = 4 * width / 10 + 3;
            int bluetoothX = 6 * width / 10 - 7 - 3;
            int iconY = height - 7 - 3;
            if (GpsProvider.getInstance().isActive()) {
                // GPS indicator
                graphics.setColor(0);
                // A black 7 px disc with a 5 px fill inside gives the dot a dark rim.
                graphics.fillArc(gpsX, iconY, 7, 7, 0, 360);
                // Green when a fix exists, grey (100,100,100) otherwise.
                int redBlue = gpsHasFix ? 0 : 100;
                graphics.setColor(redBlue, gpsHasFix ? 255 : 100, redBlue);
                graphics.fillArc(gpsX + 1, iconY + 1, 5, 5, 0, 360);
            }
            if (bluetoothSearching || connectedDevices.size() > 0) {
                // Bluetooth indicator
                boolean anyConnections = connectedDevices.size() > 0;
                boolean gpsConnected = false;
                for (int i = 0; i < connectedDevices.size(); i++) {
                    Object device = connectedDevices.elementAt(i);
                    if (gpsDevices.contains(device)) {
                        gpsConnected = true;
                        break;
                    }
                }
                // Searching with no connections gives (50,50,50); any connected GPS device gives
                // (100,100,255); other connections give (50,50,100).
                int blue = anyConnections ? (gpsConnected ? 255 : 100) : 50;
                int redGreen = anyConnections ? (gpsConnected ? 100 : 50) : 50;
                graphics.setColor(0);
                graphics.fillArc(bluetoothX, iconY, 7, 7, 0, 360);
                graphics.setColor(redGreen, redGreen, blue);
                graphics.fillArc(bluetoothX + 1, iconY + 1, 5, 5, 0, 360);
            }
        }
    }

    private void drawCenteredText(Graphics graphics, String text, int x) {
        // Vertically centres the current font in the bar.
        int y = (height - graphics.getFont().getHeight()) / 2;
        graphics.setColor(255, 255, 255);
        GuiCanvas.drawEmbossedString(graphics, text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawItem(Graphics graphics, int numberOfItems, int feature, int itemWidth,
                          int slot) {
        String nullableText = feature == -1 ? "" : UiStrings.getString(feature);
        // Slot centre: slot 3 with itemWidth 80 gives x 200.
        int x = (int) ((slot - 0.5) * itemWidth);
        boolean selected = slot == selectedSlot;
        final Tile icon = feature == 77 ? icons[0]
                        : feature == 76 ? icons[1]
                        : feature == 78 ? icons[2]
                        : null;
        // Box width for icons and the minimum box width for labels.
        int iconMargin = width / numberOfItems;
        if (icon != null) {
            GuiCanvas.drawShadowRect(graphics, x - (iconMargin / 2), 0, iconMargin, height,
                              (selected ? 3 : 1));
            icon.setTileSize(height, height);
            icon.x = x;
            icon.y = height / 2;
            icon.anchorX = Graphics.HCENTER;
            icon.anchorY = Graphics.VCENTER;
            icon.paint(graphics);
        } else {
            // Shrink the font and shift the text if it would run off either edge of the screen.
            final Font prevFont = graphics.getFont();
            int screenWidth = GuiCanvas.getCanvasInstance().getWidth();
            int textMargin = (int) (graphics.getFont().stringWidth(nullableText) * 0.5) + 2;
            // On overflow the label switches to the small font and shifts by the overshoot: x 20
            // with textMargin 30 moves x to 30.
            if (x - textMargin < 0 || x + textMargin > screenWidth) {
                graphics.setFont(smallFont);
                textMargin = (int) (graphics.getFont().stringWidth(nullableText) * 0.5) + 2;
                if (x - textMargin < 0) {
                    x += -(x - textMargin);
                } else if (x + textMargin > screenWidth) {
                    x += (screenWidth - (x + textMargin));
                }
            }
            // The frame is the slot width or the label width plus 4, whichever is larger.
            int finalWidth = Math.max(iconMargin, textMargin << 1);
            // Empty slots and code 39 get their label without a frame.
            if (feature != -1 && feature != 39) {
                GuiCanvas.drawShadowRect(graphics, x - (finalWidth / 2), 0, finalWidth, height,
                                  (selected ? 3 : 1));
            }
            drawCenteredText(graphics, nullableText, x);
            // Restores the caller's font so later items start from the medium font.
            graphics.setFont(prevFont);
        }
    }

    /**
     * Sets the text drawn in the middle of the bar when no status item is set.
     */
    public final void setStatusText(final String text) {
        this.statusText = text;
    }

    /**
     * Sets the item to draw in the middle slot instead of the status text. Set {@code -1} to show
     * the status text.
     */
    public final void setStatusMode(final int itemIndex) {
        this.statusMode = itemIndex;
    }

    /**
     * Sets the item whose label appears in the second slot. Set to {@code -1} for no item.
     */
    public final void setSecondItem(final int itemIndex) {
        this.secondItem = itemIndex;
    }

    /**
     * Sets the item whose label appears in the first slot. Set to {@code -1} for no item.
     */
    public final void setFirstItem(final int itemIndex) {
        this.firstItem = itemIndex;
    }

    /**
     * Sets the item whose label appears in the fourth slot. Set to {@code -1} for no item.
     */
    public final void setFourthItem(final int itemIndex) {
        this.fourthItem = itemIndex;
    }

    /**
     * Sets the item whose label appears in the last slot. Set to {@code -1} for no item.
     */
    public final void setLastItem(final int itemIndex) {
        this.lastItem = itemIndex;
    }

    public final int getFirstItem() {
        return firstItem;
    }

    public final int getLastItem() {
        return lastItem;
    }

    /**
     * Updates the GPS and Bluetooth indicators from an event and repaints.
     */
    public final synchronized void event(Object code, Object sender, Object a1, Object a2) {
        // Codes are compared by reference, so only the same String instance, such as the same
        // literal, matches.
        if (code == "GPS location update event") {
            // A fix is present when the location argument is non-null.
            gpsHasFix = (a2 != null);
        } else if (code == "GPS activated event") {
            // No indicator change
        } else if (code == "GPS deactivated event") {
            // No indicator change
        } else if (code == "Bluetooth search started event") {
            bluetoothSearching = true;
        } else if (code == "Bluetooth search finished event") {
            bluetoothSearching = false;
        } else if (code == "Bluetooth device found event") {
            // No indicator change
        } else if (code == "Bluetooth device connecting event") {
            String friendlyName = sender.toString();
            // Each connecting event adds the name again; a disconnect removes one occurrence.
            connectedDevices.addElement(friendlyName);
        } else if (code == "Bluetooth device disconnected event") {
            String friendlyName = sender.toString();
            connectedDevices.removeElement(friendlyName);
        } else if (code == "GPS device") {
            String friendlyName = sender.toString();
            // GPS device names are stored once each.
            if (!gpsDevices.contains(friendlyName)) {
                gpsDevices.addElement(friendlyName);
            }
        }
        // Repaints after every event, including codes that change nothing.
        canvas.repaint();
    }

    /**
     * Errors are ignored.
     */
    public final void error(Object code, Object sender, Object a1, String errorText) {
    }
}
