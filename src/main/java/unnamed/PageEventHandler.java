package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * listener for downloading pages, as well as page build events
 */
public class PageEventHandler implements ResultListener {

    private final PageLoader pageService;

    public PageEventHandler(PageLoader pageService) {
        this.pageService = pageService;
    }

    public MapLayer getMode() {
        return MapLayer.nullLayer;
    }

    /**
     * load document in supplied layout mode
     */
    final public void reloadPage(final String url, PropSet i) {
        // Pages are laid out for the current canvas width.
        pageService.loadDocument(url, i, this, "page reloaded event", ((Displayable)GuiCanvas.getCanvasInstance()).getWidth(), (byte) 1);
    }

    /**
     * Handles success for asynchronous requests.
     *
     * @see ResultListener#event
     */
    final public void event(Object eventType, Object handler, Object result, Object data) {
        // Event types are compared by reference. Equal string literals match because literals are
        // interned, but strings built at run time do not.
        if (eventType == "page build event") {
            // Data must be an array holding the layout at 0 and the object list at 1.
            Object[] objs = (Object[]) data;
            onPageBuild((LineLayout) objs[0], (ObjectList) objs[1]);
        } else if (eventType == "idoc layer found") {
            onIdocLayer((MapObject) data);
        }
    }

    final public void error(Object eventType, Object handler, Object input, String message) {
        // Shows the input's text rather than message, so input must be non-null.
        showMessage(input.toString(), handler);
    }

    /**
     * hook for subclasses; does nothing by default
     */
    public void onPageBuild(LineLayout screenHolder, ObjectList list) {
    }


    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onIdocLayer(MapObject layer) {
    }

    /**
     * hook for subclasses; does nothing by default
     */
    public void onPageLoaded(MapLayerController br) {
    }

    /**
     * hook for subclasses; does nothing by default
     */
    public void onPageReloaded(MapLayerController br) {
    }

    /**
     * reports a failed page load
     */
    public void showMessage(String s, Object ctx) {
        GuiCanvas.getInstance().onPageLoadFailed(s);
    }

}
