package unnamed;

/**
 * Draws each feature in one color, or in a per-feature color looked up by attribute, with the
 * default color as the fallback.
 */
public final class ColorStyle extends GeoLayerBase {
    public int color;
    public ValueRow colorMap = null;

    ColorStyle(Environment config, ElementContext context) throws DataFormatException, ConfigException, ElementException {
        super(config, context);
        this.color = ObjectLayer.parseColor(config, "color", 16711935);
        // colorMap and its keyed entries exist only when colorAttribute is set.
        if(config.hasAttribute("colorAttribute")) {
            this.colorMap = new ValueRow(new Integer(this.color));
            this.setKey(config.getAttribute("colorAttribute"));
        }

        Environment[] entries;
        if(config.hasAttribute("colorAttribute") && (entries = config.getChildren("color")) != null) {
            int next = 0;

            while(next < entries.length) {
                int index = next++;
                String key = entries[index].getAttribute("key");
                // An entry without a value takes the style's default color.
                int value = ObjectLayer.parseColor(entries[index], "value", this.color);

                try {
                    this.colorMap.setByKey(key, new Integer(value));
                } catch (DataFormatException e) {
                    // Bad keys surface as ConfigException.
                    throw new ConfigException("Configuration error: " + e.getMessage());
                }
            }
        }

    }

    public ColorStyle(String name, ElementContext context) {
        super(name, context);
    }

    public final void setKey(String attribute) {
        if(this.colorMap == null) {
            this.colorMap = new ValueRow(new Integer(this.color));
        }

        // The binding uses the dataset type of className, so both must already be set.
        this.colorMap.bindKey(this.dataset.getType(this.className), attribute);
    }

    public final void drawIterator(GraphicsPainter painter, Projection projection) {
        FeatureEntry entry = projection.getEntry();
        PointArray points = new PointArray();
        IntList partSizes = new IntList();

        try {
            // The lock is held for the whole drawing pass.
            synchronized(this.lock) {
                while(true) {
                    if(!projection.moveTo(entry)) {
                        break;
                    }

                    painter.setColor(this.colorMap != null?((Integer)this.colorMap.resolve(entry)).intValue():this.color);
                    entry.transformBuffer(points, partSizes);
                    // Empty geometry is skipped. Only the point count of the first part in
                    // partSizes is copied.
                    if(points.getSize() != 0) {
                        int count = partSizes.data[0];
                        PointArray part = new PointArray(count);

                        for(int i = 0; i < count; ++i) {
                            part.setX(i, points.getX(i));
                            part.setY(i, points.getY(i));
                        }

                        PolylineUtil.prepare(part);
                        Polyline.of(part).draw(painter.graphics);
                    }
                }
            }
        } catch (Throwable e) {
            throw e;
        }

    }
}
