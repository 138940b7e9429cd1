/*
 * Keeps the set of open map layers, the active one, and a list of remembered layer URLs saved
 * under the "Layers" settings key. openLayer turns a file name into a normalized URL key, reuses
 * an open layer with that key or creates a LazyImage, and starts loading a layer's page through
 * attachLayer either at once or when activate or layerAtOffset first needs it. activate moves the
 * enabled flag and the script variable to the chosen layer. As a ResultListener it receives loaded
 * images, dialog replies and remove requests, and remove requests drop the layer from memory and
 * from the saved list. Work on the layers vectors is guarded by synchronizing on layers.
 */
package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Layer manager.
 */
public final class LayerManager implements ResultListener {

    private final ServerClient host;
    private final PageLoader loader;

    /**
     * Layers that are loaded
     */
    public final Vector layers = new Vector();

    /**
     * Layers that are remembered
     */
    final Vector layerList = new Vector();

    /**
     * Attached layers (loading started)
     */
    private final Vector attached = new Vector();
    final MapProvider layerFactory;

    /**
     * Active layer
     */
    public LazyImage activeLayer = null;

    /**
     * More layers than this make the program slow; the user is told so once.
     */
    private static final int RECOMMENDED_LAYERS = 10;
    private boolean manyLayersNoticeShown = false;

    /**
     * Registers itself on the client so the client can reach this manager.
     */
    public LayerManager(ServerClient client, PageLoader loader, MapProvider provider) {
        this.host = client;
        this.loader = loader;

        this.host.layerManager = this;
        layerFactory = provider;
    }

    /**
     * Opens or toggles layer.
     *
     * @param filename     - filename
     * @param select       - activate the layer if it is already open
     * @param internal     - passed to the new layer; a new layer is activated when set
     * @param lmi          - layer info
     */
    public final LazyImage openLayer(String filename, boolean select, boolean internal, MapLayer lmi) {
        // Open layers are matched only by the normalized URL key, so two file names that normalize
        // to the same URL share one layer.
        if (lmi == null) {
            throw new IllegalArgumentException("layerInfo cannot be null");
        }

        String n, name;

        name = AppScriptHandler.resolveUrl(filename);
        n = normalizeUrl(name);

        /**
         * An idoc url without a page path is mapped into the layers folder.
         */
        if (n.indexOf(".idoc") != -1) {
            if (n.indexOf("/pages/") == -1) {
                final String baseUrl = Session.getSandboxUrl(null);

                if (baseUrl != null) {
                    int inx = n.lastIndexOf('/');
                    inx = n.lastIndexOf('/', inx - 1);

                    n = baseUrl + "/layers" + n.substring(inx);
                }
            }
        }

        final String layerKey = n;

        /**
         * Layer is already in layer list
         */
        LazyImage ret = findByUrl(layerKey);

        // An open layer is only activated when select is set; either way no new layer is created.
        if (ret != null) {
            if (select) {
                activate(ret);
            }

            return ret;
        }

        // Removable layers are written to the saved list and are not loaded here, so their page
        // request waits until they are activated or reached by offset.
        if (lmi.isRemovable()) {
            saveLayerEntry(layerKey);
        }

        lmi.setListener(this);

        final LazyImage res = new LazyImage(this, filename, layerKey, lmi, internal);

        synchronized (layers) {
            layers.addElement(res);
            layerList.addElement(res);
        }

        if (!lmi.isRemovable()) {
            attachLayer(res);
        }

        // initialize first layer to display
        if (activeLayer == null || internal) {
            activate(res);
        }

        return res;
    }

    /**
     * Removes duplicate symbols from url.
     */
    private static String normalizeUrl(String src) {
        int index;

        // protocol may have double slashes
        int offset = 3 + src.indexOf("://");

        while ((index = src.indexOf("//", offset)) >= 0) {
            src = src.substring(0, index) + src.substring(index + 1);
        }

        while ((index = src.indexOf("/../")) >= 0) {
            final String prefix = src.substring(0, index);

            final int i = prefix.lastIndexOf('/');

            src = src.substring(0, i + 1) + src.substring(index + "/../".length());
        }

        return src;
    }

    /**
     * Each layer is attached at most once, tracked in attached; the page request asks for the full
     * canvas width with request type 1 and reports back through a LayerDialogHandler.
     */
    private void attachLayer(final LazyImage layer) {
        if (attached.contains(layer)) {
            return;
        }

        final LayerDialogHandler h = new LayerDialogHandler(this, loader, layer);

        final int refWidth = ((Displayable)GuiCanvas.getInstance()).getWidth() / 1;

        final byte requestType = 1;

        loader.loadPage(layer.label, h, refWidth, requestType);

        attached.addElement(layer);
    }

    /**
     * Attaching comes first, so an already active layer that was never loaded still gets its page
     * requested. The previous layer's source is disabled before the new one is enabled, so only
     * the active layer stays enabled, and the switch is logged only when another layer was active
     * before.
     */
    public final void activate(LazyImage layer) {
        attachLayer(layer);

        if (layer == activeLayer) {
            return;
        }

        synchronized (layers) {
            AutomationFactory.getAutomation();

            final String nn = layer.source.getLayerPage().title;

            final boolean logSwitch = activeLayer != null &&
                activeLayer != layer;

            if (activeLayer != null) {
                activeLayer.source.setEnabled(false);
            }

            activeLayer = layer;
            activeLayer.source.setEnabled(true);

            // script integration
            ScriptRunner.getInstance().defineVariable("layer", activeLayer.source);

            if (logSwitch) {
                DebugCanvas.logWithTag("switch layer", "layer", activeLayer.getCaption());
                AutomationFactory.getAutomation();
            }
        }

    }

    /**
     * Saves layer in profile.
     *
     * @param url - layer url.
     */
    private static void saveLayerEntry(String url) {
        // Failures are logged, not thrown. A URL already in the list is not added again, and a new
        // entry gets the key "l" plus the current count, so a list with two entries adds "l2".
        try {
            String key = "Layers";
            PropSet settings = PlatformUtils.loadSettings(key, new PropSet());

            /**
             * Check if layer was loaded before.
             */
            for (int i = 0; i < settings.size; ++i) {
                if (settings.values[i].toStringValue().equals(url)) {
                    return;
                }
            }

            settings.add("l" + settings.size, new StringValue(url));

            PlatformUtils.saveSettings(key, settings);
        } catch (Exception ex) {
            DebugCanvas.logException("failed to save layer " + url, ex);
        }
    }

    /**
     * Returns the layer at the given offset from the active one and attaches it.
     *
     * @param off - offset.
     */
    public final LazyImage layerAtOffset(int off) {
        LazyImage layer;

        synchronized (layers) {
            // The layers vector must not be empty here, since the modulo divides by its size.
            final int index = layers.indexOf(activeLayer);
            // The offset wraps around. With 3 layers, active index 0 and off -1, the result is 2;
            // off 4 gives 1.
            final int nextIndex = ((index + off) % layers.size() + layers.size()) % layers.size();

            layer = (LazyImage)layers.elementAt(nextIndex);
            attachLayer(layer);
        }

        return layer;
    }

    /**
     * Event and dialog identifiers are compared with ==, which matches callers that pass the same
     * string literals, since Java interns identical literals. Every branch ends in a repaint,
     * including ignored and unhandled events.
     */
    public final void event(Object type, Object p1, Object p2, Object p3) {
        if (type == DataLoader.IMAGE_EVENT) {
            LazyImage src = (LazyImage)p1;

            src.image = (ImageBuffer)p3;
        } else if (type == "Dialog reply event") {
            if (p1 == "many layers dialog id") {
                GuiCanvas.getInstance().popDialog();
            } else if (p1 == "invalid layer dialog id") {
                // Choosing the first option of the invalid-layer dialog forgets the layer carried
                // in p2 from the saved list; it stays in the open layers.
                if (p3 == "first option reply") {
                    final LazyImage target = (LazyImage)p2;
                    forgetLayer(target);

                    GuiCanvas.getInstance().popDialog();
                } else {
                    // user cancelled
                    GuiCanvas.getInstance().popDialog();
                }
            } else {
                DebugCanvas.logInfo("unhandled dialog reply " + p1);
            }
        } else if (type == "other key event") {
            // ignored
        } else if (type == "remove layer event") {
            String caption = ((MapLayer)p1).getName2();

            // findByName throws when no layer has that caption, and the exception leaves this
            // method.
            LazyImage lazyImage = findByName(caption);
            removeLayer(lazyImage);
            forgetLayer(lazyImage);
        } else {
            DebugCanvas.logInfo("unhandled event " + type);
        }

        ((Canvas)GuiCanvas.getInstance()).repaint();
    }

    /**
     * A layer's page has arrived: repaints, and tells the user once when more layers are open than
     * recommended.
     */
    final void receiveLayerData2(LazyImage layer) {
        // Only non-removable layers are counted. With 11 of them, 11 > 10 shows the dialog with
        // the values "11" and "10" put into the message; the flag keeps it to one dialog for the
        // life of this manager.
        final int count = countActive();
        if (count > RECOMMENDED_LAYERS && !manyLayersNoticeShown) {
            manyLayersNoticeShown = true;
            final String[] params = new String[] { Integer.toString(count), Integer.toString(RECOMMENDED_LAYERS) };
            final Hashtable props = DialogScreen.buildDialogParams("many layers dialog id",
                    UiStrings.getString(1),
                    new String[] { GuiCanvas.formatParams(UiStrings.getString(66), params, 0) },
                    0, 18, -1);
            GuiCanvas.getInstance().pushDialog(new DialogScreen(GuiCanvas.getInstance().getViewport(), props, this, layer));
        }
        ((Canvas)GuiCanvas.getInstance()).repaint();
    }

    /**
     * Removable layers are skipped, so only layers that were loaded when opened are counted.
     */
    final int countActive() {
        int num = 0;
        synchronized (layers) {
            for (int i = 0; i < layers.size(); i++) {
                final LazyImage target = (LazyImage)layers.elementAt(i);

                // shouldn't be counted
                if (target.source.isRemovable()) {
                    continue;
                }

                ++num;
            }
        }

        return num;
    }

    public final void error(final Object id, Object param, Object originator, String text) {
        if (id == DataLoader.IMAGE_EVENT) {
            LazyImage layer = (LazyImage)param;
            // For an image failure the layer's loadStarted is cleared; any other id is only
            // logged.
            layer.loadStarted = false;
        } else {
            DebugCanvas.logInfo("unhandled error callback in layer manager " +
                    id + ", " + param);
        }
    }

    /**
     * Marks all layers invalidated.
     */
    public final void activateAll() {
        synchronized (layers) {
            for (int i = 0; i < layers.size(); ++i) {
                final LazyImage target = (LazyImage)layers.elementAt(i);

                target.source.markInvalidated(true);
            }
        }
    }

    /**
     * The index is read before removal. If the removed layer was active, the layer that moved into
     * its slot is activated, or the previous one when it was last: with three layers and the
     * active one at index 2 removed, size becomes 2, index equals size, and index 1 is activated.
     */
    final void removeLayer(final LazyImage target) {
        synchronized (layers) {
            final int inx = layers.indexOf(target);

            target.release();

            // layer is no longer available
            layers.removeElement(target);

            /**
             * Layer was active
             */
            if (activeLayer == target && !layers.isEmpty()) {
                // switch to next layer
                final boolean last = (inx == layers.size());
                final int newIndex = (last ? inx - 1 : inx);

                activate((LazyImage)layers.elementAt(newIndex));
            }

            target.source.removeAllFromMap();
        }
    }

    /**
     * Removes identified layer from remembered layer list.
     */
    private static void forgetLayer(LazyImage layer) {
        // Rebuilds the saved list without every entry equal to the layer's URL key and renumbers
        // the rest from "l0", so [A, B, C] minus B saves l0=A and l1=C; the server is then told
        // about the removal. With nothing saved it returns without contacting the server.
        String lm = layer.label;
        PropSet saved, kept;

        saved = PlatformUtils.loadSettings("Layers", (PropSet)null);

        /**
         * Can't identify removed layer in saved settings.
         */
        if (lm == null || saved == null) {
            return;
        }

        try {
            kept = new PropSet();

            for (int i = 0; i < saved.size; ++i) {
                String entry;

                entry = saved.values[i].toStringValue();

                if (!entry.equals(lm)) {
                    kept.add("l" + kept.size, new StringValue(entry));
                }
            }

            PlatformUtils.saveSettings("Layers", kept);

            ServerClient.sendLayerAction(lm, "remove");
        } catch (Exception ex) {
            DebugCanvas.logException("failed to remove layer " + lm, ex);
        }
    }

    /**
     * Finds layer by caption.
     *
     * @param name - layer caption.
     */
    public final LazyImage findByName(String name) {
        // find by name
        synchronized (layers) {
            for (int i = 0; i < layers.size(); ++i) {
                final LazyImage target = (LazyImage)layers.elementAt(i);

                // Captions match ignoring case, and the first match in list order wins.
                if (target.source.getName2().equalsIgnoreCase(name)) {
                    return target;
                }
            }
        }

        throw new NoSuchElementException("layer named " + name + " not found");
    }

    /**
     * Returns null on a miss; the URL must match a layer's normalized key exactly, case included.
     */
    final LazyImage findByUrl(String url) {
        // find by url
        synchronized (layers) {
            for (int i = 0; i < layers.size(); ++i) {
                final LazyImage target = (LazyImage)layers.elementAt(i);

                if (target.label.equals(url)) {
                    return target;
                }
            }
        }

        return null;
    }

    /**
     * Returns -1 for a layer that is not open; this read does not lock layers.
     */
    public final int indexOfLayer(LazyImage target) {
        return layers.indexOf(target);
    }
}
