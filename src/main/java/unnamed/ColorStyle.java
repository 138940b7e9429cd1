/*
 * Fills shapes from a geographic dataset in either one fixed color or a color chosen per feature
 * from an attribute value. The constructor reads the default color and, when "colorAttribute" is
 * configured, builds a ValueRow keyed on that attribute, filled from the child "color" entries.
 * drawIterator walks the cursor under the layer lock and fills each feature's projected outline
 * with the color looked up for that entry.
 */
package unnamed;

public final class ColorStyle extends GeoLayerBase {
    public int color;
    public ValueRow colorMap = null;

    ColorStyle(XmlNode config, GeoResources context) throws DataFormatException, ConfigException, SkipLayerException {
        super(config, context);
        this.color = ObjectLayer.parseColor(config, "color", 16711935);
        if(config.hasProperty("colorAttribute")) {
            // The map's default value is the layer color, so features whose attribute matches no
            // entry keep that color.
            this.colorMap = new ValueRow(new Integer(this.color));
            this.setKey(config.getStringOr("colorAttribute", null));
        }

        XmlNode[] entries;
        if(config.hasProperty("colorAttribute") && (entries = config.getChildren("color")) != null) {
            int next = 0;

            while(next < entries.length) {
                int index = next++;
                String key = entries[index].getStringOr("key", null);
                // An entry without its own "value" falls back to the layer color.
                int value = ObjectLayer.parseColor(entries[index], "value", this.color);

                try {
                    this.colorMap.putByKey(key, new Integer(value));
                } catch (DataFormatException e) {
                    // Bad key data is turned into a ConfigException so the failure is reported as
                    // a configuration error.
                    throw new ConfigException("Configuration error: " + e.getMessage());
                }
            }
        }

    }

    public ColorStyle(String name, GeoResources context) {
        super(name, context);
    }

    public final void setKey(String attribute) {
        // Creates the map lazily, so setKey also works for layers built by name without a
        // "colorAttribute" setting.
        if(this.colorMap == null) {
            this.colorMap = new ValueRow(new Integer(this.color));
        }

        this.colorMap.setKey(this.dataset.getClassByName(this.className), attribute);
    }

    public final void drawIterator(GraphicsPainter painter, BaseCursor projection) throws DataFormatException {
        Projection entry = projection.getEntry();
        PointArray points = new PointArray();
        IntList partSizes = new IntList();

        try {
            synchronized(this.lock) {
                while(true) {
                    if(!projection.moveTo(entry)) {
                        break;
                    }

                    painter.setColor(this.colorMap != null?((Integer)this.colorMap.get(entry)).intValue():this.color);
                    // transformBufferIn fills points with all parts of the entry and partSizes
                    // with the point count of each part; only the first part's points are copied
                    // and filled.
                    entry.transformBufferIn(points, partSizes);
                    if(points.getCount() != 0) {
                        int count = partSizes.data[0];
                        PointArray part = new PointArray(count);

                        for(int i = 0; i < count; ++i) {
                            part.setX(i, points.getX(i));
                            part.setY(i, points.getY(i));
                        }

                        this.projection.projectImage(part);
                        // The length given to Polygon is count << 1, twice the point count, e.g. 5
                        // points give 10 values in the coordinate data.
                        new Polygon(part.getData(), count << 1).fill(painter.graphics);
                    }
                }
            }
        } catch (Throwable e) {
            throw e;
        }

    }
}
