/*
 * Reads a line layer's width, color and optional per-element mappings from a configuration node,
 * then draws the elements of a cursor in one of two ways. When the projection tilt is below 90 it
 * draws scaled curves through a LineStrokeRenderer; otherwise it projects each element and draws a
 * polyline. Both drawing paths hold the layer's lock and share the same width and color rules. The
 * curve path's sizes depend on scaleX and scaleY, which only updateState sets, so it should run
 * before curves are drawn.
 */
package unnamed;

public final class LineStyleLayer extends GeoLayerBase {
    /** base line width */
    public int width = 1;

    /** base color */
    public int color = 0;

    /** line width according to the configured widthAttribute */
    public ValueRow widthProperty = null;

    /** color according to the value of the configured colorAttribute */
    public ValueRow colorProperty = null;

    // scale factors used for curve drawing
    private float scaleX;
    /**
     * scaleX and scaleY start at zero, so curves drawn before updateState come out with zero width
     * and height.
     */
    private float scaleY;
    private boolean antialiasing = false;

    /**
     * Constructs a line layer from the given configuration node.
     */
    LineStyleLayer(XmlNode node, GeoResources context)
            throws DataFormatException, ConfigException, SkipLayerException {
        super(node, context);

        // The base values are read first because the ValueRow defaults and the fallbacks of the
        // color and width entries below use them.
        this.antialiasing = node.getBoolean("antialiasing", this.antialiasing);
        this.width = node.getInt("width", this.width);
        this.color = ObjectLayer.parseColor(node, "color", this.color);

        if (node.hasProperty("widthAttribute")) {
            // The row's default is the configured base width, keyed by the widthAttribute of the
            // dataset's class for this layer.
            this.widthProperty = new ValueRow(new Integer(this.width));
            this.widthProperty.setKey(this.dataset.getClassByName(this.className), node.getStringOr("widthAttribute", null));
        }

        if (node.hasProperty("colorAttribute")) {
            this.colorProperty = new ValueRow(new Integer(this.color));
            this.colorProperty.setKey(this.dataset.getClassByName(this.className), node.getStringOr("colorAttribute", null));
        }

        // check the optimizations
        String s = node.getStringOr("optimizationDuringInteraction", "NONE");

        // are lines drawn thin during interaction?
        if (s.equals("THIN_LINES") || s.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
            // In high density mode a reversed layer draws every line one pixel wide and ignores
            // the per-element widths.
            this.setHighDensity();
        }

        // not implemented
        if (s.equals("NO_ANTIALIAS") || s.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
        }

        // The same array holds the color children first and then the width children.
        XmlNode[] colors;

        //
        // colorAttribute
        //

        if (node.hasProperty("colorAttribute")) {
            colors = node.getChildren("color");
            if (colors != null) {
                for (int i = 0; i < colors.length; i++) {
                    String key = colors[i].getStringOr("key", null);
                    // A color entry without a value falls back to the configured base color.
                    int value = ObjectLayer.parseColor(colors[i], "value", color);
                    try {
                        // A DataFormatException from the mapping, for example for a null key, is
                        // rethrown as a ConfigException with the same message.
                        colorProperty.putByKey(key, new Integer(value));
                    } catch (DataFormatException e) {
                        throw new ConfigException("Configuration error: " + e.getMessage());
                    }
                }
            }
        }

        //
        // widthAttribute
        //

        if (node.hasProperty("widthAttribute")) {
            colors = node.getChildren("width");
            if (colors != null) {
                for (int i = 0; i < colors.length; i++) {
                    String key = colors[i].getStringOr("key", null);
                    // A width entry without a value falls back to the base width.
                    int value = colors[i].getInt("value", width);
                    try {
                        widthProperty.putByKey(key, new Integer(value));
                    } catch (DataFormatException e) {
                        throw new ConfigException("Configuration error: " + e.getMessage());
                    }
                }
            }
        }
    }

    public LineStyleLayer(String name, GeoResources context) {
        super(name, context);
    }

    /**
     * Missing rows are created with the base values as defaults, and then both color and width are
     * keyed by the same attribute, so every later draw looks up per-element values for both.
     */
    public final void setStyle(String style) {

        if (this.colorProperty == null) {
            this.colorProperty = new ValueRow(new Integer(this.color));
        }
        if (this.widthProperty == null) {
            this.widthProperty = new ValueRow(new Integer(this.width));
        }

        final TypeDescriptor type = this.dataset.getClassByName(this.className);
        this.colorProperty.setKey(type, style);
        this.widthProperty.setKey(type, style);
    }

    public final void drawIterator(GraphicsPainter painter, BaseCursor cursor) {
        // A null cursor draws nothing.
        if (cursor == null) {
            return;
        }

        // Tilt values of 90 and above take the polyline path instead.
        if (projection.tilt < 90.0) {

            final BaseCursor cursor2 = cursor;
            final GraphicsPainter painter2 = painter;
            final LineStyleLayer self = this;

            final LineStrokeRenderer renderer = new LineStrokeRenderer(painter2);

            synchronized (self.lock) {
                int globalWidth = self.width;
                int globalColor = self.color;

                // thin lines while reversed in high density mode
                if (self.isReversed() && self.isHighDensity()) {
                    // This width of 1 also stays in force for every element, because the
                    // per-element width lookup below is skipped in the same state.
                    globalWidth = 1;
                }

                final PointArray buf1 = new PointArray();
                try {
                    final Projection ip = cursor2.getEntry();
                    // The same entry object is refilled for each element, and the loop ends when
                    // moveTo returns false.
                    while (cursor2.moveTo(ip)) {
                        // per-element color and width
                        if (self.colorProperty != null) {
                            // The rows only hold Integer values here, both the defaults and the
                            // configured entries, which the cast relies on.
                            globalColor = ((Integer) self.colorProperty.get(ip)).intValue();
                        }
                        if (self.widthProperty != null && !(self.isReversed() && self.isHighDensity())) {
                            globalWidth = ((Integer) self.widthProperty.get(ip)).intValue();
                        }
                        ip.transformBuffer(buf1);
                        renderer.setStrokeColor(globalColor);
                        // Integer arithmetic: width 1 gives 1, width 2 gives 3 and width 3 gives
                        // 4. With scaleX 0.25 and w 3, the curve width is 0.25 * 8 * 3 = 6.
                        final int w = globalWidth * 3 / 2;
                        renderer.drawCurve(buf1, (int) (self.scaleX * 8.0f * w),
                                (int) (self.scaleY * 8.0f * w), self.projection);
                    }
                } catch (DataFormatException e) {
                    // A failure ends the loop, so the remaining elements are not drawn.
                    e.printStackTrace();
                }
            }

        } else {

            drawIterator2(painter, cursor);

        }
    }

    /**
     * Draws the iterator's elements as projected polylines.
     */
    private void drawIterator2(GraphicsPainter painter, BaseCursor cursor) {
        final BaseCursor cursor2 = cursor;
        final GraphicsPainter painter2 = painter;
        final LineStyleLayer self = this;
        synchronized (self.lock) {
            int globalWidth = self.width;
            int globalColor = self.color;

            // thin lines while reversed in high density mode
            if (self.isReversed() && self.isHighDensity()) {
                globalWidth = 1;
            }

            final PointArray buf1 = new PointArray();

            try {
                final Projection ip = cursor2.getEntry();

                while (cursor2.moveTo(ip)) {

                    // per-element color and width
                    if (self.colorProperty != null) {
                        globalColor = ((Integer) self.colorProperty.get(ip)).intValue();
                    }
                    if (self.widthProperty != null && !(self.isReversed() && self.isHighDensity())) {
                        globalWidth = ((Integer) self.widthProperty.get(ip)).intValue();
                    }

                    ip.transformBuffer(buf1);

                    // project
                    self.projection.projectImage(buf1);

                    // and render
                    painter2.setColor(globalColor);
                    // This path hands the width to the painter unchanged, without the 3/2 factor
                    // or the scaling used for curves.
                    painter2.drawMode = globalWidth;
                    painter2.drawPolyline(buf1);
                }
            } catch (DataFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the state and recomputes the scale factors used for curve drawing.
     */
    public final void updateState(boolean reversed, ResultListener listener) {
        // The base class state is updated first; the projection it leaves is what the scale
        // factors read.
        super.updateState(reversed, listener);
        try {
            // The scale is the inverse of factor times pixels per geo unit; for example factor 2,
            // 800 pixels and geoWidth 400 give 1 / (2 * 800 / 400) = 0.25. If getScale(1) fails,
            // scaleX is already updated but scaleY keeps its old value.
            scaleX = 1.0f / (float) (getDataset().getScale(0)
                    * (projection.getWidth()) / projection.scaleY);
            scaleY = 1.0f / (float) (getDataset().getScale(1)
                    * (projection.getHeight()) / projection.scaleX);
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
    }


}
