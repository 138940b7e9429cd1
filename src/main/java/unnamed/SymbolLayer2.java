package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Point layer that draws one icon per feature. The icon is the image named by the feature's
 * image attribute when that is a text field, else the image loaded for the value of its symbol
 * attribute, else the layer's default image.
 */
public class SymbolLayer2 extends GeoLayerBase implements ResultListener {

    private static String iconBasePath = "";

    private int hAlign = Graphics.HCENTER;
    private int vAlign = Graphics.VCENTER;
    private String basePath = null;
    private String imageAttribute = null;
    private String symbolAttribute = null;

    /** Image of features that have none of their own. */
    private ImageBuffer defaultImage = null;
    /** Images by symbol value (Integer), keyed by the symbol attribute once bound. */
    private ValueRow symbolImages = null;
    private boolean symbolsBound = false;
    /** Images named by the image attribute, by path. */
    private final Hashtable namedImages = new Hashtable();
    private short imageIndex = -1;
    /** The renderer that drew this layer last; it draws again when an image arrives. */
    private ResultListener renderer = null;

    public SymbolLayer2(String databaseUrl, GeoResources context) {
        super(databaseUrl, context);
    }

    SymbolLayer2(XmlNode config, GeoResources context) throws DataFormatException, ConfigException, SkipLayerException {
        super(config, context);
        imageAttribute = config.getStringOr("imageAttribute", null);
        symbolAttribute = config.getStringOr("symbolAttribute", null);
        final XmlNode[] images = config.getChildren("image");
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                try {
                    loadImageAt(Integer.parseInt(images[i].getString("key")), images[i].getString("value"));
                } catch (NumberFormatException e) {
                    throw new ConfigException("Configuration error: " + e.getMessage());
                }
            }
        }
        if (config.hasProperty("image")) {
            loadImage(config.getString("image"));
        }
    }

    /** The folder of the icons that "i:" names; icon names are appended to it. */
    public static void setIconBasePath(String path) {
        iconBasePath = path.endsWith("/") ? path : path + "/";
    }

    public static String getIconBasePath() {
        return iconBasePath;
    }

    /** Horizontal Graphics anchor of the icons against their point. */
    public final void setHAlign(int align) {
        hAlign = align;
    }

    /** Vertical Graphics anchor of the icons against their point. */
    public final void setVAlign(int align) {
        vAlign = align;
    }

    /** The directory that relative image paths are resolved against. */
    public final void setBasePath(String path) {
        basePath = path;
    }

    public final void setImageAttribute(String attribute) {
        imageAttribute = attribute;
        imageIndex = -1;
    }

    public final void setSymbolAttribute(String attribute) {
        symbolAttribute = attribute;
        symbolsBound = false;
    }

    /** Loads the image drawn for features that have no image of their own. */
    public void loadImage(String path) {
        request(path, null);
    }

    /** Loads the image drawn for features whose symbol attribute has the value key. */
    public final void loadImageAt(int key, String path) {
        request(path, new Integer(key));
    }

    /**
     * The URL an image path is loaded from: relative paths are taken against the base path.
     */
    protected String resolvePath(String path) {
        if (basePath == null || basePath.length() == 0) return path;
        return MapLayerController.resolveUrl(basePath, path);
    }

    private void request(String path, Object slot) {
        if (path == null || path.length() == 0) return;
        final String url = resolvePath(path);
        // the reply names the slot: null for the default image, an Integer for a symbol value,
        // the path itself for a named image
        provider.cache.post(url, url, (byte)3, this, slot != null ? slot : (Object)this);
    }

    /**
     * The image for one feature of this layer, or null while none is loaded.
     */
    public final ImageBuffer getImage(Projection feature) {
        ImageBuffer image = null;
        try {
            final TypeDescriptor type = getDataset().getClassByName(className);
            if (imageAttribute != null && imageIndex == -1) {
                imageIndex = Short.MAX_VALUE;
                try {
                    final short index = type.indexOfField(imageAttribute);
                    if (type.getFieldType(index).isString()) imageIndex = index;
                } catch (IllegalArgumentException e) {
                }
            }
            if (imageIndex >= 0 && imageIndex != Short.MAX_VALUE) {
                final String path = feature.getString(imageIndex);
                if (path != null && path.length() > 0) {
                    final Object named = namedImages.get(path);
                    if (named instanceof ImageBuffer) return (ImageBuffer)named;
                    if (named == null) {
                        // the path marks the request until the image arrives, so it is sent once
                        namedImages.put(path, path);
                        request(path, path);
                    }
                }
            }
            if (symbolAttribute != null && symbolImages != null) {
                if (!symbolsBound) {
                    symbolImages.setKey(type, symbolAttribute);
                    symbolsBound = true;
                }
                image = (ImageBuffer)symbolImages.get(feature);
            }
        } catch (DataFormatException e) {
        } catch (IllegalArgumentException e) {
        }
        return image != null ? image : defaultImage;
    }

    public void updateState(boolean reverse, ResultListener callback) {
        if (callback != null) renderer = callback;
        super.updateState(reverse, callback);
    }

    public final void drawIterator(GraphicsPainter g, BaseCursor cursor) throws DataFormatException {
        synchronized (lock) {
            final Projection entry = cursor.getEntry();
            final int[] point = new int[cursor.getStore().getTileDepth()];
            final int anchor = hAlign | vAlign;
            while (cursor.moveTo(entry)) {
                final ImageBuffer image = getImage(entry);
                if (image == null) continue;
                entry.transformInPlace(point);
                projection.project(point, point);
                g.drawImage(image, point[0], point[1], anchor);
            }
        }
    }

    public void event(Object sender, Object slot, Object key, Object result) {
        if (sender != DataLoader.IMAGE_EVENT || !(result instanceof ImageBuffer)) return;
        final ImageBuffer image = (ImageBuffer)result;
        synchronized (lock) {
            if (slot == this) {
                if (defaultImage != null) defaultImage.release();
                defaultImage = image;
            } else if (slot instanceof Integer) {
                if (symbolImages == null) symbolImages = new ValueRow(null);
                symbolImages.put(((Integer)slot).intValue(), image);
            } else {
                namedImages.put(slot, image);
            }
        }
        if (renderer != null) renderer.event(TileLoader.geodataEvent, this, null, null);
        EventBus.fireEvent();
    }

    /**
     * A failed image is left out; the feature falls back to the next image.
     */
    public void error(Object sender, Object slot, Object key, String message) {
    }

    public void onDetach() {
        synchronized (lock) {
            if (defaultImage != null) {
                defaultImage.release();
                defaultImage = null;
            }
            final Enumeration e = namedImages.elements();
            while (e.hasMoreElements()) {
                final Object image = e.nextElement();
                if (image instanceof ImageBuffer) ((ImageBuffer)image).release();
            }
            namedImages.clear();
        }
    }
}
