/*
 * A map layer that places and draws text labels for features. The constructor reads colours,
 * priority, sub-priority, placement anchor and an optional text attribute with a case filter from
 * its config node. updateState rebuilds filter2, a LabelLayout2 over the current iterator, unless
 * the update is fast or there is no iterator; drawIterator drains filter2 once and then drops it,
 * so every draw needs a preceding updateState. Both methods change filter2 under lock.
 */
package unnamed;

public final class LabelElement extends GeoLayerBase {

    private final LabelLayout source;
    private final FontHolder font;
    /**
     * Rotated labels are drawn along a line between two points; others are drawn horizontally at
     * one point.
     */
    private final boolean rotated;

    private int textColor;
    /**
     * A colour of 0 turns the shield box or halo off.
     */
    private int shieldColor = 0;
    private int haloColor   = 0;

    private short priority              = 10;
    private String subPriorityAttribute = "";
    private double subPriorityFactor    = 1.0;

    private TextRenderer textFilter;
    private LocationProvider2 filter2;

    private Anchor placement = Anchor.CORNER;

    private boolean antialiasing = false;

    LabelElement(XmlNode config, GeoResources resources) throws DataFormatException, ConfigException, SkipLayerException {
        super(config, resources);
        pickable = config.getBoolean("pickable", false);
        // Falls back to the visibleDuringInteraction attribute, then to false.
        intermediateVisible = config.getBoolean("intermediateVisible",
        config.getBoolean("visibleDuringInteraction", false));
        source = resources.update();
        rotated = config.getBoolean("rotated", false);
        font = ObjectLayer.parseFont(config, "font", new FontHolder());
        textColor = ObjectLayer.parseColor(config, "textColor", textColor);
        shieldColor = ObjectLayer.parseColor(config, "shieldColor", shieldColor);
        haloColor = ObjectLayer.parseColor(config, "haloColor", haloColor);
        priority = (short)config.getInt("priority", priority);
        subPriorityFactor = config.getDouble("subPriorityFactor", subPriorityFactor);
        subPriorityAttribute = config.getStringOr("subPriorityAttribute", "");

        antialiasing = config.getBoolean("antialiasing", antialiasing);

        final byte pointDistance = (byte)config.getInt("pointDistance", 0);
        // Without placementPreferences the CORNER anchor is kept, padded by pointDistance.
        if (!config.hasProperty("placementPreferences"))
            placement = placement.withPadding(pointDistance);
        else {
            final String name = config.getString("placementPreferences");
            if (name.equals("CORNER"))
                placement = Anchor.CORNER.withPadding(pointDistance);
            else if (name.equals("CENTER"))
                placement = Anchor.CENTER.withPadding(pointDistance);
            else if (name.equals("CENTER_AVERAGE"))
                placement = Anchor.CENTER_AVERAGE.withPadding(pointDistance);
            else if (name.equals("CENTER_FIX"))
                placement = Anchor.CENTER_FIX.withPadding(pointDistance);
            else throw new ConfigException(new StringBuffer().append("Unknown placementPreferences: ").append(name).toString());
        }

        // With neither case nor textAttribute, no text renderer is built and textFilter stays
        // null.
        if (!config.hasProperty("case") && !config.hasProperty("textAttribute")) return;

        final String textAttribute = config.getStringOr("textAttribute", "");
        textFilter = new TextRenderer(dataset, className, textAttribute, font);

        // mixedCase or case MIXED selects TitleCaser, case UPPER selects UpperCaseFilter, and any
        // other value keeps the plain renderer; setTextFilter depends on the renderer created just
        // above.
        if (config.getBoolean("mixedCase", false) || config.getStringOr("case", "").equalsIgnoreCase("MIXED"))
            setTextFilter(new TitleCaser());
        else if (config.getStringOr("case", "").equalsIgnoreCase("UPPER")) setTextFilter(new UpperCaseFilter());
    }

    public final void updateState(boolean fast, ResultListener listener) {
        synchronized (lock) {
            // Cleared before the base update so a draw during it finds no layout built from the
            // previous state.
            filter2 = null;
        }
        super.updateState(fast, listener);
        if (!ready) return;

        synchronized (lock) {
            try {
                // Fast updates leave filter2 null, so the next draw shows no labels.
                if (fast || iterator == null) return;
                // An empty subPriorityAttribute passes 32767 as the field index instead of looking
                // up a field.
                filter2 = new LabelLayout2(iterator, source, textFilter, placement, priority, projection, rotated, subPriorityAttribute.length() == 0 ? (short)32767 : dataset.getClassByName(className).indexOfField(subPriorityAttribute), subPriorityFactor);
            } catch (DataFormatException e) {
                Logger.forName("prirotor.map.LabelLayer").log("failed to setup label filter", e);
                // A DataFormatException while building the layout is logged and rethrown as an
                // Error.
                throw new Error(e.getMessage());
            }
        }
    }

    public final void drawIterator(GraphicsPainter painter, BaseCursor shapeIterator) {
        synchronized (this.lock) {
            if (filter2 == null) return;
            if (font != null) painter.setStyle(font);

            String msg = null;
            painter.setColor(textColor);
            while (filter2.isReady()) {
                final SceneItem label = (SceneItem)filter2.getLastPosition();
                if (!rotated) {
                    // Labels with enabled set are skipped.
                    if (label.enabled) continue;
                    final String s = label.label;
                    final int x = label.x;
                    // For horizontal labels, x and width hold the anchor point.
                    final int y = label.width;

                    // Example: a 40 by 12 text at (100, 50) gets a shield rectangle at (97, 44)
                    // sized 45 by 12, filled and then outlined.
                    if (shieldColor != 0) {
                        final int x2 = label.x - 3;
                        final int y2 = label.width - ((TextLabel)label).textHeight / 2;
                        final int w2 = ((TextLabel)label).textWidth + 5;
                        final short h2 = ((TextLabel)label).textHeight;
                        painter.setColor(shieldColor);
                        painter.fillRect(x2, y2, w2, h2);
                        painter.setColor(0xFF808080);
                        painter.drawMode = 1;
                        painter.graphics.drawRect(x2, y2, w2, h2);
                    }

                    painter.setColor(textColor);
                    // The halo is the text drawn one pixel left, right, up and down in haloColor,
                    // with the text drawn on top in textColor.
                    if (haloColor != 0) {
                        painter.setColor(haloColor);
                        painter.drawText(s, x - 1, y, 6);
                        painter.drawText(s, x + 1, y, 6);
                        painter.drawText(s, x, y - 1, 6);
                        painter.drawText(s, x, y + 1, 6);
                        painter.setColor(textColor);
                    }
                    painter.drawText(s, x, label.width, 6);
                } else {
                    /* center of label */
                    try {
                        // For rotated labels, (x, width) and (y, height) are the two end points of
                        // the line.
                        final int dx = label.y - label.x;
                        final int dy = label.height - label.width;
                        final int length = FixedPoint.toInt(FixedPoint.quickSqrt((long)dx * dx + (long)dy * dy));
                        // Zero-length lines are skipped, so the divisions below never divide by
                        // zero.
                        if (length == 0) continue;

                        final String s = label.label;
                        // Direction scaled by 256: if dx = 30, dy = 40 and length comes out 50,
                        // then a = 153 and b = 204.
                        final int a = (dx << 8) / length;
                        final int b = (dy << 8) / length;
                        final int x = (label.x + label.y) / 2;
                        final int y = (label.width + label.height) / 2;
                        if (haloColor != 0) {
                            painter.setColor(haloColor);
                            painter.drawHaloText(s, x - 1, y, a, b);
                            painter.drawHaloText(s, x + 1, y, a, b);
                            painter.drawHaloText(s, x, y - 1, a, b);
                            painter.drawHaloText(s, x, y + 1, a, b);
                            painter.setColor(textColor);
                        }
                        painter.drawHaloText(s, x, y, a, b);
                    } catch (Exception ex) {
                        // Drawing continues after a failure; only the last failed label's message
                        // is logged after the loop.
                        msg = new StringBuffer().append("Failed to draw rotated string ").append(label.label).toString();
                    }
                }
            }

            if (msg != null) Logger.forName("prirotor.map.LabelLayer").error(msg);
            // Dropped after one pass, so a second draw without updateState draws nothing.
            filter2 = null;
        }
    }

    /**
     * Copies fieldIndex from the current textFilter, so a renderer must already be set before this
     * is called.
     */
    private void setTextFilter(TextRenderer filter) {
        filter.fieldIndex = textFilter.fieldIndex;
        textFilter = filter;
        textFilter.setGraphics(font);
    }
}
