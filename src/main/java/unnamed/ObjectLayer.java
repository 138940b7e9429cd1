package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

// Prepares and draws the map objects of a GeoMap under locks, and reads colors, fonts and point arrays from attributes.
public final class ObjectLayer {
    // Lock objects for the two drawing passes.
    private Object readLock, writeLock;
    // Listener passed to map objects when checking and updating their state.
    private ResultListener owner;
    
    public ObjectLayer(ResultListener owner) {
        // the lock held while drawing objects with content
        readLock = new Object();
        // the lock held while drawing objects without content
        writeLock = new Object();
        
        // the listener handed to the map objects
        this.owner = owner;
    }

    /**
     * Content pass, held under readLock. isLayer selects intermediateVisible instead of visible
     * and is passed to updateState as forceLoad. Returns true when no drawn object is still dirty.
     */
    final boolean drawLayer(GeoMap map, GraphicsPainter g, boolean isLayer) {

        // acquire the lock for the content pass
        synchronized(readLock) {

            // prepare this object layer for rendering
            prepare(map, true, isLayer);

            // draw all the objects in the layer
            final boolean out = drawObjects(map, g, true, isLayer);

            // out = true if no drawn object is still dirty
            return out;
        }

    }

    /**
     * Pass for objects without content, always using the visible flag and no forced load. Its own
     * lock serializes it with itself but not with drawLayer.
     */
    final boolean drawAll(GeoMap map, GraphicsPainter g)
    {
        synchronized(writeLock) {

            // prepare layer for drawing
            prepare(map, false, false);

            // draw all objects in layer
            final boolean out = drawObjects(map, g, false, false);

            // return whether no drawn object is still dirty
            return out;
        }
    }
    
    /**
     * Only visible objects with content are checked, and hidden ones never block loading. An empty
     * object list counts as loaded.
     */
    final boolean allLoaded(GeoMap map) {

        // the enumeration of all map objects
        Enumeration els = map.layers.elements();

        // enumerate through all of the map objects
        while(els.hasMoreElements())
        {
            // strip off the next element
            MapObject el = (MapObject)els.nextElement();

            // a visible object with content that does not accept the listener is not loaded yet
            if(el.hasContent() && el.visible)
            {
                if(!el.acceptsListener(owner))
                    return false;
            }
        }

        // all elements loaded
        return true;
    }

    /**
     * Each matching object gets the projection returned by ensureTransform, given its previous
     * projection, before updateState runs.
     */
    private void prepare(GeoMap map, boolean hasContent, boolean forceLoad) {

        // the enumeration of all map objects
        Enumeration els = map.layers.elements();

        // stop quietly if the object list changes while enumerating
        try
        {
            // enumerate through all of the map objects
            while (els.hasMoreElements())
            {
                // strip off the next element
                MapObject element = (MapObject)els.nextElement();
                
                // if the flag matches the content, and the object is visible for the
                // selected visibility flag, then process the element
                if (element.hasContent() == hasContent &&
                    (forceLoad ? element.intermediateVisible : element.visible)) {

                    // ensure we have a geo map transform for the element
                    element.projection = map.ensureTransform(element.projection, element.getZoomFactor(), element.getSizeFactor());

                    // update the map element state
                    element.updateState(forceLoad, owner);
                }            
            }
        }
        catch(NoSuchElementException e)
        {
            // If the list changes mid-walk, the remaining objects are skipped. Objects already
            // updated keep their new state.
            return;
        }
    }        
    
    private static boolean drawObjects(GeoMap map, GraphicsPainter g, boolean hasContent, boolean forceLoad) {
        
        // the enumeration of all map objects
        Enumeration els = map.layers.elements();

        // assume that no drawn object stays dirty
        boolean drawable = true;
        
        // stop quietly if the object list changes while enumerating
        try
        {
            // enumerate through all of the map objects
            while (els.hasMoreElements()) {

                // strip off the next element
                MapObject element = (MapObject)els.nextElement();

                // if the next element matches the data filter
                if (element.hasContent() == hasContent) {

                    // draw ready objects that are visible for the selected visibility flag
                    if (element.ready && (forceLoad ? element.intermediateVisible : element.visible)) {

                            // draw the object; a dirty object clears the result flag
                            element.draw(g);
                            // dirty is read after draw(), so only the state left by drawing
                            // counts.
                            if (element.dirty) {
                                drawable = false;
                            }
                    }
                    // objects that are not drawn are attached instead
                    else
                        element.onAttach();
                }
            }
        }
        catch(NoSuchElementException e)
        {
        }

        // return the results of element draw
        return drawable;
    }

    private ObjectLayer() {
    }

    // Packs color components into an ARGB value.
    private static int toArgb(int red, int green, int blue, int alpha) {
        // Components are expected in 0..255. For example, toArgb(255, 128, 0, 255) gives
        // 0xFFFF8000.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    // Reads a color given as "transparent" or as 3 or 4 space-separated components; returns the default if the key is missing.
    public static int parseColor(XmlNode attrs, String key, int defaultColor) {
        try {
            if (attrs.hasProperty(key)) {
                String value;
                if ((value = attrs.getString(key)).equals("transparent")) {
                    // "transparent" yields 0, with alpha 0 and all channels 0.
                    return toArgb(0, 0, 0, 0);
                }
                String[] parts;
                // For example, "255 0 0 128" is half-transparent red. Three components get alpha
                // 255.
                if ((parts = StringUtil.split(value, ' ')).length == 4) {
                    return toArgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3]));
                }
                if (parts.length == 3) {
                    return toArgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 255);
                }
                throw new ConfigException("A color must contain 3 or 4 components");
            }
            return defaultColor;
        } catch (Throwable t) {
            // Any Throwable, including ConfigException and NumberFormatException, is rethrown
            // unchanged without being declared.
            throw rethrow(t);
        }
    }

    // Reads a font given as "name-STYLE-size"; returns the default if the key is missing.
    public static FontHolder parseFont(XmlNode attrs, String key, FontHolder defaultFont) throws ConfigException {
        if (!attrs.hasProperty(key)) {
            return defaultFont;
        }
        String value = attrs.getString(key);
        try {
            String[] parts;
            // Only the style and size parts are used; parts[0] is ignored.
            if ((parts = StringUtil.split(value, '-')).length != 3) {
                throw new IllegalArgumentException("A font must contain 3 components");
            }
            int pointSize;
            int size;
            // Sizes under 10 map to 8, over 13 to 16, and 10..13 to 0. For example, "Sans-BOLD-12"
            // gives style 1 and size 0.
            if ((pointSize = Integer.parseInt(parts[2])) < 10) {
                size = 8;
            } else if (pointSize > 13) {
                size = 16;
            } else {
                size = 0;
            }
            int style;
            if (parts[1].equals("PLAIN")) {
                style = 0;
            } else if (parts[1].equals("BOLD")) {
                style = 1;
            } else if (parts[1].equals("ITALIC")) {
                style = 2;
            } else {
                if (!parts[1].equals("BOLD_ITALIC")) {
                    throw new IllegalArgumentException("Unknown font style: " + parts[1]);
                }
                style = 3;
            }
            return new FontHolder(style, size);
        } catch (IllegalArgumentException e) {
            // A non-numeric size throws NumberFormatException, which is an
            // IllegalArgumentException, so it also becomes a ConfigException.
            throw new ConfigException(e.getMessage());
        }
    }

    // Reads space-separated x y pairs into a point array; returns null if the key is missing.
    public static PointBuffer parsePoints(XmlNode attrs, String key) throws ConfigException {
        if (attrs.hasProperty(key)) {
            String[] parts = StringUtil.split(attrs.getString(key), ' ');
            PointBuffer points = new PointBuffer();
            // A trailing odd value is dropped. For example, "1 2 3" gives one point.
            int count = parts.length / 2;
            points.setSize(count);
            int i = 0;
            while (i < count) {
                try {
                    // i << 1 is 2*i, so point i reads the values at 2i and 2i+1.
                    points.setPoint(i, Double.valueOf(parts[i << 1]).doubleValue(),
                            Double.valueOf(parts[(i << 1) + 1]).doubleValue());
                    i++;
                } catch (NumberFormatException e) {
                    throw new ConfigException("Non-numeric value in point array!");
                }
            }
            return points;
        }
        // A missing key gives null, not an empty array.
        return null;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
