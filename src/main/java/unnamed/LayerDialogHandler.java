/*
 * Handles page events for one map layer. A loaded or reloaded page is stored in the layer's
 * source, and only a first load also passes the layer to the registry. An error message removes
 * the layer from the registry and pushes a dialog naming the layer. Embedded layer objects are
 * added straight to the registry's map.
 */
package unnamed;

import java.util.Hashtable;

final class LayerDialogHandler
        extends PageEventHandler {

    private final LazyImage layer;
    private final LayerManager registry;

    public LayerDialogHandler(LayerManager mgr, PageLoader loader, LazyImage layer) {
        super(loader);
        this.registry = mgr;
        this.layer = layer;
    }

    public final void showMessage(String desc, Object details) {
        // The layer is removed before the dialog is shown; the registry and layer are passed on to
        // the dialog.
        registry.removeLayer(layer);
        Hashtable props = DialogScreen.buildDialogParams("invalid layer dialog id",
                UiStrings.getString(55),
                new String[]{
                    layer.name
                },
                1, 56, 57);
        GuiCanvas.getInstance().pushDialog(new DialogScreen(GuiCanvas.getInstance().getViewport(), props, registry, layer));
    }

    public final MapLayer getMode() {
        return layer.source;
    }

    /**
     * Unlike onPageReloaded, this also passes the layer on to the registry after storing the page.
     */
    public final void onPageLoaded(MapLayerController doc) {
        layer.source.setLayerPage(doc);
        registry.receiveLayerData2(layer);
    }

    public final void onPageReloaded(MapLayerController doc) {
        layer.source.setLayerPage(doc);
    }

    public final void onIdocLayer(MapObject layer) {
        registry.layerFactory.getMap().layers.map.addLayer(layer);
    }
}
