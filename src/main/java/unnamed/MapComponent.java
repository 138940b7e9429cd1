package unnamed;

import javax.microedition.lcdui.Graphics;

// Canvas component that shows a GeoMap with pan and zoom controls and a scale bar.
public final class MapComponent extends CanvasPanel implements ResultListener {

    // The layer dispatcher holding the shown map, the animator driving it
    // and the pan and zoom controls.
    public final HandlerDispatcher layers;
    public final MapRenderer animator;
    public final MapPanController controls;

    // Reference back to global state.
    public final ServerClient appState;
    private final ScaleBarOverlay scaleBar;
    private final GeoMap mapModel;
    // Script object for this map, if any.
    public ISObject overlay = null;
    
    /**
     * mapModel and layers must be assigned before the setWidth and setHeight calls below, which
     * use both.
     */
    public MapComponent(ServerClient appState, GeoMap map, int width, int height, String dbName) {
        
        // initialize the screen panel object
        super(GuiCanvas.getCanvasInstance());

        // initialize the application wide client/server state
        this.appState = appState;

        // initialize the model map used to compute the scale
        mapModel = new GeoMap(map.unitCode, appState.geoResources, (byte)0);

        // set the size of the model map
        mapModel.setWidth(width);        
        mapModel.setHeight(height);
        // maxScale is the scale at which the model's height spans 175.0 geo units. It is
        // recomputed on every resize.
        mapModel.setGeoHeight(175.0);

        // copy the scale of the model map to the shown map
        map.maxScale = mapModel.transform.getResolution();

        // initialize the handler dispatcher that manages all the map layers       
        layers = new HandlerDispatcher(map, this);

        // The component is the dispatcher's listener but is taken out of its event handler list.
        layers.removeHandler(this);

        // The renderer runs in mode 1 with 750 ms steps.
        animator = new MapRenderer(layers);

        // set the animation mode
        animator.mode = 1;        

        // set the animation step time
        animator.stepMs = 750;        

        // set the size of the map component
        setWidth(width);        
        // Each resize also refreshes the layers, before controls and scaleBar exist. This is
        // possible because only mapModel and layers are touched.
        setHeight(height);

        // remove the screen manager handler from the current layers list
        layers.removeHandler(GuiCanvas.getInstance());

        // default to animation on
        boolean animate = this.appState.mapSettings.getBool("animate", true);

        // initialize the map controller (pointer and keyboard)
        controls = new MapPanController(layers, animator,
                                            GuiCanvas.getCanvasInstance().hasPointerEvents(),
                                            animate, dbName);

        // construct an overlay that will paint the scalebar on top of the map
        scaleBar = new ScaleBarOverlay(layers);

        // remove the scale bar from the layer handlers; it is painted separately
        layers.removeHandler(scaleBar);
    }

    /**
     * m is handed to the layers as an overlay listener.
     */
    public final void attach(ResultListener m) {        
        layers.addOverlayListener(m);
    }

    // Render the map and the scale bar in response to a paint event.
    public final void paint(Graphics g) {

        // the graphics wrapper used by the map layers and overlays
        GraphicsPainter wrapper = new GraphicsPainter(g);

        // a clean map whose rendering is done needs no further repaint;
        // otherwise request another repaint and clear the background
        if ((!layers.map.dirty && layers.ensureRenderThread().isReady()))
        {
            // Repainting stops only when the map is clean and the render thread reports done.
            // Otherwise every frame queues another repaint.
            GuiCanvas.getInstance().removeRepaintRequest(this);
        }
        else {
            // request another repaint of this component
            GuiCanvas.getInstance().addRepaintRequest(this);

            // paint the current background of the map
            g.setColor(layers.map.background);
            // The background is cleared only while rendering is still in progress, under partly
            // drawn layers.
            g.fillRect(0, 0, layers.map.width, layers.map.height);
        }
        
        // this renders the object layers of the map
        layers.renderTo(wrapper);

        // shift the translation by the viewport offset for the overlay
        g.translate(0, -GuiCanvas.getInstance().getViewport().height);

        // render the scale bar overlay
        scaleBar.onRender(wrapper);

        // restore the graphics translation
        g.translate(0, GuiCanvas.getInstance().getViewport().height);
    }

    // Handles repaint requests and idle events; others are logged.
    public final void event(Object name, Object source, Object component, Object params) {

        // Repaint requests only clear the pending repaint. Idle events only touch the
        // GuiCanvas instance; anything else is logged.
        if (name == "Component Repaint Request") {
            GuiCanvas.getInstance().requestRepaint();
            return;
        }        

        else if (name == "Idle Event") {
            GuiCanvas.getInstance();
            return;
        }
        
        DebugCanvas.logInfo("unexpected event in MapComponent:" + name + ", " + source);
    }

    public final void error(Object name, Object source, Object component, String msg) {
    }

    public final void setWidth(int w) {

        // store the width
        super.setWidth(w);

        // the width of the model map
        mapModel.setWidth(w);
        // maxScale depends on the model size, so it must follow every width change.
        mapModel.setGeoHeight(175.0);

        // copy the scale of the model map to the shown map
        layers.map.maxScale = mapModel.transform.getResolution();

        // update the width of the map object
        layers.map.setWidth(w);

        // refresh the layers
        layers.onFrameComplete();
    }

    public final void setHeight(int h) {

        // store the new height on the component
        super.setHeight(h);

        // the height of the model map
        mapModel.setHeight(h);
        mapModel.setGeoHeight(175.0);

        // copy the scale of the model map to the shown map
        layers.map.maxScale = mapModel.transform.getResolution();

        // update the height of the map object
        layers.map.setHeight(h);

        // refresh the layers
        layers.onFrameComplete();        
    }

    // Requests a redraw; an active request marks the map dirty first.
    public final void setAnimated(boolean active) {

        // mark the map dirty when requested
        if (active) {
            // The map is marked dirty even when the component is hidden, so the next paint
            // redraws.
            layers.map.setDirty(true);
        }

        // if the map component isn't visible then return quickly
        if (!visible)
            return;

        // a clean map only needs a plain repaint, otherwise refresh the layers
        if (!layers.map.dirty && !active) {
            // A clean map with no active request only clears the pending repaint.
            GuiCanvas.getInstance().requestRepaint();
        }
        else
            layers.onFrameComplete();        
    }
    
    /**
     * The geo point is snapped to a pixel first. A null result from findText becomes "".
     */
    public final String getInfo(String cat, double x, double y) {

        // the point in pixel units
        int[] point = new int[2];

        // convert the geo point to the pixel position
        layers.map.geoToPixel(x, y, point);

        // return the result of the query
        return StringUtil.nullToEmpty(layers.map.findText(cat, point[0], point[1]));
    }

    // Gets the actual data from the map file for the given categories at the given co-ordinates
    public final String getInfoFor(String[] cat, double x, double y) {

        // the final result of the info  search
        String out = "";

        // enumerate through all the query categories
        for (int i = 0; i < cat.length; i++) {

            // get the info for the current category
            String current = getInfo(cat[i], x, y);

            // if the returned info is valid
            if (current != null && current.trim().length() > 0) {
                // if the return string is already valid
                if (out.length() > 0) {
                    // then append this new info with a ',' in between
                    out += ", ";
                }
                // append the info string the running out
                out += current;
            }
        }

        // return the info that has results
        return out;
    }

    public final boolean onPointer(int type, int x, int y) {

        // dispatch by pointer event type, with coordinates relative to this component
        switch(type) {

            // 0 is release, 1 is drag and 2 is press. Coordinates are made relative to the
            // component. Only press and release update lastTimestamp, and unknown types return
            // false.
            case 0:

                // make a note of the current time
                appState.lastTimestamp = System.currentTimeMillis();

                layers.dispatchPointerRelease(x - this.x, y - this.y);

                return true;

            case 1:
                layers.dispatchPointerDrag(x - this.x, y - this.y);
                return true;

            case 2:

                // make a note of the current time
                appState.lastTimestamp = System.currentTimeMillis();

                layers.dispatchPointerPress(x - this.x, y - this.y);

                return true;
        }

        return false;
    }

    // set a setting that is currently stored in the configuration parser and
    // persist that option on the phone
    static void saveSetting(MapComponent comp, String key, ISObject value) {

        // The entry is changed in memory before persisting. If saving fails, it stays changed, and
        // the failure is logged rather than thrown.
        try
        {
            // set the new value in the settings parser
            comp.appState.mapSettings.setEntry(key, value);

            // persist the settings to the phone persistant storage
            PlatformUtils.saveSettings("MapSettings", comp.appState.mapSettings);
        }
        catch(Exception e)
        {
            // log an exception and carry on
            DebugCanvas.logException("Failed to save map settings", e);
        }
    }

}
