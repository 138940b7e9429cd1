/*
 * Holds a layer's image and starts its asynchronous load on the first getImage call, passing
 * itself to ImageLoader as the target. loadStarted and loadAttempts stop repeat requests. After
 * that, getImage returns the buffered image once image is set, and null until then.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LazyImage
{
    private final LayerManager loader;
    public final boolean visible;
    public final String name;
    public final String label;
    public final MapLayer source;
    boolean loadStarted;
    private int loadAttempts;
    ImageBuffer image;

    public LazyImage(LayerManager loader, String name, String label, MapLayer source, boolean visible)
    {
        this.loadStarted = false;
        this.loadAttempts = 0;
        this.loader = loader;
        this.visible = visible;
        this.name = name;
        this.label = label;
        this.source = source;
    }

    public final Image getImage(int sizeHint)
    {
        synchronized (this) {
            // Once loadStarted is set, no new request is made. If it is cleared, loads can start
            // again until loadAttempts exceeds 2, so three requests at most.
            if (this.loadStarted || this.loadAttempts > 2) {
                return (this.image != null) ? this.image.image : null;
            }
            final String imgUrl = this.source.getLayerPage().url;
            // A missing URL returns null without marking a load as started, so later calls check
            // again.
            if (imgUrl == null) {
                return null;
            }
            final MapLayerController page = this.source.getLayerPage();
            // The image URL is resolved against the parent path of the page title and requested as
            // a square of sizeHint on each side.
            ImageLoader.loadSized(
                MapLayerController.resolveUrl(MapLayerController.parentPath(page.title), imgUrl),
                this,
                sizeHint,
                sizeHint,
                1,
                this.loader);
            this.loadStarted = true;
            ++this.loadAttempts;
            // Returns null straight after starting the load; callers must ask again later to get
            // the image.
            return null;
        }
    }

    public final String toString()
    {
        return new StringBuffer().append(this.hashCode()).append(": ").append(this.label).toString();
    }

    public final String getCaption()
    {
        if (this.source.getLayerPage() != null) {
            return this.source.getLayerPage().description;
        }
        return "";
    }

    public final void release()
    {
        // Releases the page content and resets the source layer first, then frees the image buffer
        // if one was loaded.
        this.source.getLayerPage().releaseAll();
        this.source.reset();
        if (this.image != null) {
            this.image.release();
        }
    }
}
