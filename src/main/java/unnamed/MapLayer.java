/*
 * Groups map objects into one user-facing layer, keeps their visibility in step with the layer's
 * switches, answers named script entries, and manages a selection of objects hit in the current
 * map view that the user can step through. lookup and setEntry dispatch on the entry name. The
 * selection path runs refreshSelection, pickObjects, collectHit and expandBounds, which fill the
 * shared selection, picked, bounds and scale fields; the select methods then pass one object to
 * showObject for the map mode info line. refreshSelection only rebuilds when no object is current
 * or the map version differs from lastMapMode, so calls that reset currentIndex or lastMapMode
 * force a rebuild. Search loads build a parameter list and hand it to the dataset, with this layer
 * as listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as the ResultListener for its own dynamic dataset loads, and as a script object whose
 * unknown entries go to the ISObject superclass.
 */
public class MapLayer extends ISObject implements ResultListener {

    /**
     * Shared placeholder with no host, server or name; removeAllFromMap checks for this instance
     * by identity and does nothing for it, even though it is built as removable.
     */
    public static final MapLayer nullLayer = new MapLayer(null,null,true,null);
    
    protected final ServerClient server;
    private final MapComponent mapHost;
    /**
     * Index i of items, itemNames and visibility always describes the same item: addNamedItem
     * appends to all three and dispose empties all three.
     */
    private final ObjectList items=new ObjectList();
    private final ObjectList itemNames=new ObjectList();
    /**
     * Recorded visibility per item as 1 or 0; whether an item actually shows also needs the layer
     * to be enabled or always visible.
     */
    private final IntList visibility = new IntList();
    /**
     * Objects found by the last rebuild; currentIndex points into this list, and -1 means none is
     * current.
     */
    private final ObjectList selection=new ObjectList();
    /**
     * Receives the owning item once for every hit, so one item can appear many times; zoomToExtent
     * reads it to cap the zoom scale.
     */
    private final ObjectList picked=new ObjectList();
    private final String layerName;
    private final boolean removable;

    private ResultListener listener;
    private boolean enabled=false;
    private boolean alwaysVisible=false;
    private int currentIndex=-1;
    /**
     * map.version at the last selection rebuild; refreshSelection compares it to decide whether
     * the selection is still valid.
     */
    private int lastMapMode=0;
    /**
     * Geographic point of the object last shown by showObject; getCurrentPoint hands out this same
     * array rather than a copy.
     */
    private double[] currentPoint=new double[2];
    private MapLayerController layerPage;

    private boolean crosshair=false;
    private boolean follow=false;

    /**
     * Geographic bounds of all hits. refreshSelection resets them to -2147483648 as an empty
     * marker, which the first expandBounds call replaces.
     */
    private double minX=0.0;
    private double minY=0.0;
    private double maxX=0.0;
    private double maxY=0.0;
    /**
     * Factors from the last item that had hits. showObject and findNearestObject multiply raw
     * integer object coordinates by them to get geographic ones.
     */
    private double scaleX;
    private double scaleY;
    private String title;
    private String subtitle;
    private String favName="";
    private String favText="";
    private double favX;
    private double favY;

    /**
     * Set by markInvalidated and cleared only by reloadIfInvalidated once a reload has been tried.
     */
    private boolean invalidated=false;
    /**
     * Number of pushHistory calls, used to space out ad requests.
     */
    private int reloadCounter=0;

    public MapLayer(MapComponent mapHost,
                    ServerClient server,
                    boolean removable,
                    String layerName) {

        this.mapHost=mapHost;
        this.server=server;
        this.removable=removable;
        this.layerName=layerName;

    }

    public final void setListener(ResultListener newListener) {

        this.listener=newListener;

    }

    public void reset() {
    }

    public final void addItem(MapObject item) {

        addNamedItem(item,null);

    }

    public final String getName2() {
    
    	return this.layerName;

    }
    
    /**
     * The recorded visibility is the item's own flag, read before setVisible; the item is then
     * shown only if the layer is enabled or always visible. Example: a visible item added to a
     * disabled layer records 1 and stays hidden until setEnabled(true) runs show.
     */
    public final void addNamedItem(MapObject item, String name) {

        items.add(item);
        this.itemNames.add(name);
        this.visibility.add(item.visible? 1 : 0);
        item.setVisible(item.visible && (this.alwaysVisible || this.enabled));

    }

    /**
     * A null name returns the first item whatever its type, or nothing when there are no items.
     * Otherwise it returns every GeoLayerBase whose name matches, possibly several.
     */
    private Vector findSublayers(String name) {

        Vector result=new Vector();

        if (name==null) {
            if (items.size>0) {
                result.addElement(items.elements[0]);
                return result;
            }
        }

        // With a null name and no items this loop runs zero times, so name.equals is never reached
        // and the result is empty.
        for (int i=0; i<items.size; i++) {
            if (items.elements[i] instanceof GeoLayerBase) {
                GeoLayerBase item=(GeoLayerBase)items.elements[i];
                if (name.equals(item.name)) {
                    result.addElement(item);
                }
            }
        }

        return result;

    }

    /**
     * Without a "sublayer" argument, the default target is returned alone, or code 1 is thrown
     * when there is no default. With one, every sublayer of that name is returned, and an empty
     * match throws code 1. lookup's catch wraps these exceptions again.
     */
    private Vector getTargetSublayers(ISObject args, GeoLayerBase defaultTarget)
            throws CodedException {

        String sublayer=args.getString("sublayer",null);

        if (sublayer==null && defaultTarget!=null) {
            Vector result=new Vector();
            result.addElement(defaultTarget);
            return result;
        } else if (sublayer==null) {
            throw new CodedException("no sublayer given",1);
        }

        Vector result=findSublayers(sublayer);
        if (result.isEmpty()) {
            throw new CodedException("no such sublayer: "+sublayer,1);
        }

        return result;
        
    }

    /**
     * Entries are compared with ==, so the caller must pass the same String instance as the
     * literals, such as an interned string; an equal but separate string falls through to
     * super.lookup. Every exception in either try block, including the CodedExceptions from
     * getTargetSublayers, comes back as a CodedException with code 1 and a "layer.<entry> failed:"
     * message.
     */
    public ISObject lookup(String entry, ISObject args, ISObject parent)
        throws CodedException {

        try {

            if (entry=="set") {

                // Passing null as the default means "set" always needs a sublayer argument.
                Vector layers=getTargetSublayers(args,null);

                for (int i=0; i<layers.size(); i++) {
                    GeoLayerBase layer=(GeoLayerBase)layers.elementAt(i);

                    // The same visible, selectable and category arguments are applied to each
                    // matching sublayer in turn.
                    ISObject visibilityArg=args.lookup("visible",null,null);

                    if (visibilityArg!=null) {
                        boolean desired=visibilityArg.toBool();
                        // The layer came from items, so indexOf finds it. Recorded and actual
                        // visibility are both set here directly, without the enabled or
                        // alwaysVisible check that setVisible and show apply.
                        int index=this.items.indexOf(layer);
                        this.visibility.data[index]=desired?1:0;
                        layer.setVisible(desired);
                        layer.intermediateVisible=desired;
                        this.mapHost.setAnimated(true);
                    }

                    ISObject selectabilityArg=args.lookup("selectable",null,null);
                    if (selectabilityArg!=null) {
                        layer.pickable=selectabilityArg.toBool();
                    }

                    String categoryId;
                    if ((categoryId=args.getString("category",null))!=null) {
                        // included defaults to true, so a category given without it is shown
                        // again.
                        boolean included=args.getBool("included",true);
                        this.setCategoryVisible(layer,included,categoryId);
                        this.lastMapMode=0; // force recheck of hits
                    }

                }

                return this;

            } else if (entry=="load") {

                // Without a "sublayer" argument the first item is the target; when several
                // sublayers match, only the first one is loaded.
                Vector layers=getTargetSublayers(args,(GeoLayerBase)items.elements[0]);
                GeoLayerBase layer=(GeoLayerBase)layers.firstElement();

                DebugCanvas.logWithTag("dynamic search",
                                         "layer",
                                         this.getLayerPage().description);

                ISObject value= args.lookup("arg",ISObject.getNullObject(),new PropSet());

                // Only the value 1 disables sorting; a missing argument or any other number leaves
                // it on.
                boolean disableDistanceSorting=args.getInt("disableDistanceSorting",0)==1;
                this.loadSearchResults(layer,value,
                                       ViewportScroller.findHandler(args),
                                       this.getLayerPage().description,
                                       disableDistanceSorting);

                return this;

            } else if (entry=="showCurrentObject") {

                // The current time is stored on the server client before each map move, both here
                // and in zoomToExtent.
                server.lastTimestamp=System.currentTimeMillis();

                // Zooms to the map's minimum scale, centered on the current object, then refreshes
                // the selection for the new view and walks it back to that object. Name and point
                // are copied first because a rebuild replaces the selection and currentIndex.
                double[] currentPoint=this.getCurrentPoint();
                if (currentPoint==null || this.currentIndex<0) {
                    return this;
                }
        
                String originalName=this.getCurrentName();
                double originalX=currentPoint[0];
                double originalY=currentPoint[1];

                GeoMap map=this.mapHost.layers.map;
                map.setCenterX(currentPoint[0]);
                map.setCenterY(currentPoint[1]);
                map.setGeoWidthInPixels(map.minScale);
        
                // When no object is current or the map version changed, this rebuilds the
                // selection for the new view, sorted by distance to the new center, and makes
                // index 0 current.
                this.refreshSelection(true,true,false);

                // Steps forward at most once per selected object until the one shown before the
                // zoom (same name and point) is current again. The refresh inside selectNext
                // returns early because the map version is already recorded.
                for (int i=0; i<this.selection.size; i++) {
                    selectNext();
                    double[] point=this.getCurrentPoint();
                    if (point==null) continue;
                    if (point[0]==originalX && point[1]==originalY && originalName.equals(this.getCurrentName())) {
                        break;
                    }
                }

                GuiCanvas.getInstance().showScreen("map mode");

                return this;

            } else if (entry=="viewExtent") {

                // With no items nothing moves; otherwise the view fits the first item's dataset
                // index range, converted to coordinates by that item.
                if (this.items.size==0) return this;

                GeoLayerBase layer=(GeoLayerBase)this.items.elements[0];
                Dataset2 dataset=layer.getDataset();
                int[] min=dataset.getMinIndex();
                int[] max=dataset.getMaxIndex();

                GeoMap map=this.mapHost.layers.map;

                double[] from=new double[2];
                double[] to=new double[2];
                layer.toCoordinates(min,from);
                layer.toCoordinates(max,to);

                this.zoomToExtent(map,from[0],from[1],to[0],to[1]);

                return this;

            }  else if (entry=="currentName") {

                // An empty string stands for no current object.
                return new StringValue(this.getCurrentName()!=null ? this.getCurrentName() : "");
                
            }  else if (entry=="currentX") {

                // getCurrentPoint gives null only when the object's name is null; with no current
                // object it returns the last stored point.
                double[] currentPoint=this.getCurrentPoint();
                if (currentPoint!=null) {
                    return new RoundedNumber(currentPoint[0]);
                } else {
                    return new StringValue("");
                }

            }  else if (entry=="currentY") {

                double[] currentPoint=this.getCurrentPoint();
                if (currentPoint!=null) {
                    return new RoundedNumber(currentPoint[1]);
                } else {
                    return new StringValue("");
                }

            } else if (entry=="remove") {

                // A removable layer first sends its listener a "remove layer event", then takes
                // its items off the map; the item lists themselves stay filled until dispose.
                if (this.removable) {
                    if (this.listener!=null) {
                        this.listener.event("remove layer event",this,null,null);
                    }
                    this.removeAllFromMap();
                    return this;
                } else {
                    // A non-removable layer only shows a dialog.
                    GuiCanvas.getInstance().showQuestionDialog(0,40,null,0);
                    return this;
                }

            }  else if (entry=="viewSelection") {

                // A true argument switches refreshSelection to collecting objects straight from
                // the items instead of from the drawn view.
                boolean allowPointInfo = showPointInfoMsgMapModeOnly(args);
                this.refreshSelection(true,true,allowPointInfo);
                if (this.selection.size>0) {
                    GeoMap map=this.mapHost.layers.map;
                    this.zoomToExtent(map,this.minX,this.minY,this.maxX,this.maxY);
                    // lastMapMode is set after the zoom, so the next refreshSelection treats the
                    // zoomed view as already picked and keeps the selection while an object is
                    // current.
                    this.lastMapMode=map.version;
                }

                return this;

            } else if (entry=="alwaysVisible") {

                return new StringValue(this.alwaysVisible ? "true" : "false");

            } else if (entry=="favName") {

                return new StringValue(this.favName);

            } else if (entry=="favX") {

                return new RoundedNumber(this.favX);

            } else if (entry=="favY") {

                return new RoundedNumber(this.favY);

            } else if (entry=="favText") {

                return new StringValue(this.favText);

            } else if (entry=="invalidate") {

                // Only an argument of 1 sets the flag; any other value leaves it as it was, since
                // markInvalidated never clears it.
                this.markInvalidated(args.toInt()==1);
                return this;

            } else if (entry=="invalidated") {

                return new IntValue(this.invalidated ? 1 : 0);

            } else if (entry=="reloadInvalidated") {

            	// Returns without reloading; reloadIfInvalidated is where a reload happens.
            	return this;

            }

        } catch (Exception failure) {

            throw new CodedException("layer."+entry+" failed: "+failure.getMessage(),1);

        }

        try {

            if (entry=="doc") {

                // Builds the placeholder page on first use if no page was set.
                return getLayerPage().getView();

            } else if (entry=="crosshair") {

                return new IntValue(this.crosshair ? 1 : 0);

            } else if (entry=="follow") {

                return new IntValue(this.follow ? 1 : 0);

            } else if (entry=="isVisible") {
    
                // The argument is the sublayer name, and a null name gives the first item of any
                // type. The answer is the string "true" or "false" from the first match's visible
                // flag, and "false" when nothing matches.
                Vector layers=findSublayers(args.toStringValue());
                if (layers.isEmpty()) return new StringValue("false");
                MapObject sublayer=(MapObject)layers.elementAt(0);
                return new StringValue(sublayer.visible ? "true" : "false");
    
            } else {

                return super.lookup(entry,args,parent);

            }

        } catch (Exception failure) {

            throw new CodedException("layer."+entry+" failed: "+failure.getMessage(),1);

        }

    }

    /**
     * Only ever sets the flag; clearing happens in reloadIfInvalidated.
     */
    public final void markInvalidated(boolean invalidated) {

        if (invalidated) {
            this.invalidated=true;
        }
        
    }

    /**
     * Each item is removed from the map; GeoLayerBase items also release and close their dataset,
     * where a DataFormatException is only logged and the loop goes on. onDetach sits in finally,
     * so it runs even when removeFromMap throws, though that exception then ends the loop.
     */
    final void removeAllFromMap() {

        if (!this.removable || this==MapLayer.nullLayer) {
            return;
        }

        for (int i=0; i<this.items.size; i++) {
            MapObject item=(MapObject)this.items.elements[i];

            try {
                this.mapHost.layers.map.removeFromMap(item);

                if (item instanceof GeoLayerBase) {
                    try {
                        GeoLayerBase layer=(GeoLayerBase)item;
                        layer.getDataset().release(true);
                        layer.getDataset().close();
                    } catch (DataFormatException failure) {
                        DebugCanvas.logException("removeFromMap",failure);
                    }
                }
            } finally {
                item.onDetach();
            }
        }
    }

    /**
     * Centers on the extent, sizes the view to 1.7 times it within limits, recenters on the bounds
     * the map reports, caps the scale for picked layers and switches to the map screen.
     */
    private void zoomToExtent(GeoMap map,
            double xMin, double yMin, double xMax, double yMax) {

        this.server.lastTimestamp=System.currentTimeMillis();

        double centerX=(xMin+xMax)/2;
        double centerY=(yMin+yMax)/2;

        map.setCenterX(centerX);
        map.setCenterY(centerY);

        // keep a minimum visible extent (in degrees)
        final double minimumGeoChange=0.005;
        double geoWidth=Math.max(Math.min((xMax-xMin) * 17.0 / 10.0, 360), minimumGeoChange);
        // Example: an extent 0.1 wide and 0.04 high gives 0.17 by 0.068; a 300-wide extent gives
        // 510, clamped to 360; a single point gives 0.005 each way.
        double geoHeight=Math.max(Math.min((yMax-yMin) * 17.0 / 10.0, 175), minimumGeoChange);

        map.setGeoWidth(geoWidth);

        double fixHeight;
        // Height changes only when the map shows more than 175 or less than needed; the new height
        // is the larger of the needed height and the current one capped at 175. Example: current
        // 0.05 with 0.068 needed gives 0.068; current 200 gives 175.
        if ((fixHeight=map.geoHeight)>175 || fixHeight<geoHeight) {
            map.setGeoHeight(Math.max(geoHeight,Math.min(fixHeight,175)));
        }

        double[] from=new double[2];
        double[] to=new double[2];
        map.getGeoBounds(from,to);
        // Recenters on the midpoint of the bounds the map reports after resizing, rather than on
        // the requested center.
        map.setCenterX((to[0]+from[0])/2.0);
        map.setCenterY((to[1]+from[1])/2.0);
        if (map.geoHeight>175) {
            map.setCenterY(0); // frame becomes too big
        }

        // in case target area within max scale,
        // do not zoom in too much
        int scale=this.mapHost.layers.map.transform.getResolution();
        // Each picked entry lowers the scale to 95% of its layer's maxScale when that is smaller:
        // resolution 1000 with a maxScale of 800 gives 760. With nothing picked, the current
        // resolution is kept.
        for (int i=0; i < this.picked.size; i++) {
            GeoLayerBase layer=(GeoLayerBase)this.picked.elements[i];
            scale=Math.min(scale,(int)(layer.maxScale*0.95));
        }
        map.setGeoWidthInPixels(scale);

        GuiCanvas.getInstance().showScreen("map mode");

    }

    /**
     * Identity search for the name given to addNamedItem. Items added with addItem, or not in this
     * layer, give null, and addParam then leaves the _src_url parameter out.
     */
    private String getSourceUrl(GeoLayerBase layer) {

        for (int i=0; i<this.items.size; i++) {
            if (this.items.elements[i]==layer) {
                return (String)this.itemNames.elements[i];
            }
        }
        return null;

    }

    /**
     * Dropping null values keeps keys and values the same length, so index i pairs them.
     */
    private static void addParam(Vector keys, Vector values,
                                 String name, String value) {

        if (value==null) return;

        keys.addElement(name);
        values.addElement(value);

    }

    /**
     * value must be a PropSet. The map resolution is first clamped into the layer's
     * minScale..maxScale range, so 5000 with a maxScale of 2000 becomes 2000. The parameters, with
     * handler and this layer as listener, go to loadDynamic.
     */
    private void loadSearchResults(GeoLayerBase layer,
                                   ISObject value,
                                   ResultListener handler,
                                   String layerName,
                                   boolean disableDistanceSorting)
        throws DataFormatException {

        GeoMap map=this.mapHost.layers.map;
        
        if (map.transform.getResolution()>layer.maxScale) {
            map.setGeoWidthInPixels(layer.maxScale);
        }

        if (map.transform.getResolution()<layer.minScale) {
            map.setGeoWidthInPixels(layer.minScale);
        }

        // Emptying the selection and resetting currentIndex makes the next refreshSelection
        // rebuild, whatever the map version.
        this.selection.clear();
        this.currentIndex=-1;
        Dataset2 dataset=layer.getDataset();
        PropSet arg=(PropSet)value;
        Vector keys=new Vector();
        Vector values=new Vector();

        double[] from=new double[2];
        double[] to=new double[2];
        // Bounds are read after the clamp above, so they describe the view at the scale just set.
        map.getGeoBounds(from,to);
        addParam(keys,values,"_xmin",Double.toString(from[0]));
        addParam(keys,values,"_ymin",Double.toString(from[1]));
        addParam(keys,values,"_xmax",Double.toString(to[0]));
        addParam(keys,values,"_ymax",Double.toString(to[1]));

        addParam(keys,values,"_src_url",this.getSourceUrl(layer));
        addParam(keys,values,"_client_version",Session.getMidletVersion());
        addParam(keys,values,"_uuid",Session.getUuid());
        addParam(keys,values,"_layer_name",layerName);
        addParam(keys,values,"_disable_distance_sorting",disableDistanceSorting?"1":"0");

        addParam(keys,values,"_sid",Session.getSessionId());

        // Argument properties come after the fixed ones, so a property that shares a fixed name is
        // sent twice.
        for (int i=0; i<arg.size; i++) {
            if (!arg.names[i].equals("handler")) {
                addParam(keys,values,
                         arg.names[i],arg.values[i].toStringValue());
            }
        }

        String[] keyStrings=new String[keys.size()];
        String[] valueStrings=new String[values.size()];
        keys.copyInto(keyStrings);
        values.copyInto(valueStrings);
        
        dataset.loadDynamic(keyStrings,valueStrings,handler,this);

    }

    /**
     * Entries are matched with ==, as in lookup. Apart from "visible", which ignores a null value,
     * each branch expects a non-null value.
     */
    public void setEntry(String entry, ISObject value) {

        if (entry=="visible") {

            if (value!=null) {
                this.setVisible(value.toBool());
                this.mapHost.setAnimated(true);
            }

        } else if (entry=="alwaysVisible") {

            this.setAlwaysVisible(value.toBool());

        } else if (entry=="favName") {
            
            this.favName=value.toStringValue();

        } else if (entry=="favText") {
            
            this.favText=value.toStringValue();

        } else if (entry=="favX") {

            this.favX=value.toDouble();

        } else if (entry=="favY") {

            this.favY=value.toDouble();

        } else if (entry=="crosshair") {

            this.crosshair=value.toBool();
            // Marks the map dirty so the crosshair change is drawn.
            this.mapHost.layers.map.setDirty(true);

        } else if (entry=="follow") {

            this.follow=value.toBool();

        } else {

            super.setEntry(entry,value);

        }

    }

    /**
     * Overwrites every item's recorded visibility with one value, then shows items only if the
     * layer is enabled or always visible.
     */
    public final void setVisible(boolean visible) {

        for (int i=0; i<this.items.size; i++) {
            MapObject item=(MapObject)this.items.elements[i];
            this.visibility.data[i]=visible?1:0;
            item.setVisible(visible && (this.alwaysVisible || this.enabled));
        }

    }

    /**
     * Reapplies the recorded per-item visibility under the current enabled and alwaysVisible
     * flags, without changing the recorded values.
     */
    private void show() {

        for (int i=0; i<this.items.size; i++) {
            MapObject item=(MapObject)this.items.elements[i];
            item.setVisible(this.visibility.data[i]==1 &&
                            (this.alwaysVisible || this.enabled));
        }

    }

    public final void setEnabled(boolean enabled) {

        this.enabled=enabled;
        // Dropping the selection makes the next refresh rebuild it under the new state.
        this.currentIndex=-1;
        this.selection.clear();
        this.show();

    }

    public final void setAlwaysVisible(boolean alwaysVisible) {

        this.alwaysVisible=alwaysVisible;
        this.show();

    }

    /**
     * Returns how many objects were added to selection. In item mode, onCollect appends objects
     * straight to selection and each is passed to collectHit; objects of other types stay in
     * selection but add nothing to picked or the bounds. Any exception comes back as a
     * RuntimeException naming the layer page.
     */
    private int pickObjects(MapObject item, GeoMap map, boolean itemReturnMode) {

        try {

            int startIndex=this.selection.size;

            if (itemReturnMode) {
                // collect objects directly from the item
                item.onCollect(this.selection);

                int i = startIndex;
                while(i < this.selection.size) {
                    if (this.collectHit(item, this.selection.elements[i])) {
                        this.picked.add(item);
                    }
                    ++i;
                }
            }
            // collect objects drawn in the current view
            else {
                // The map center with the full map size makes drawLayer cover the whole view; only
                // objects collectHit accepts are kept.
                int x = map.width/2;
                int y = map.height/2;
                ObjectList tempObjects = new ObjectList();
                map.drawLayer(item, x, y, map.width, map.height, tempObjects);
                if (tempObjects.size==0) return 0;

                for (int i = 0; i < tempObjects.size; i++) {
                    Object currentO = tempObjects.elements[i];
                    if (this.collectHit(item, currentO)) {
                        this.selection.add(currentO);
                        this.picked.add(item);
                    }
                }
            }

            return this.selection.size-startIndex;

        } catch (Exception ex) {

            String layerName=this.getLayerPage().description;
            throw new RuntimeException("Failed to pick objects in "+
                    layerName+" ("+ex.getMessage()+")");

        }

    }

    /**
     * Returns early in follow mode while a selection exists, and when an object is current and the
     * map version matches lastMapMode. Otherwise it clears selection, picked and bounds, and picks
     * from every pickable, visible item whose hasContent is false. With generateInfo it sets
     * currentIndex and shows a count or a no-hit message on the map mode.
     */
    private void refreshSelection(boolean initCurrentWithLowestIndex,
                                  boolean generateInfo, boolean itemReturnMode) {

        if (this.follow && this.selection.size>0) return;

        GeoMap map=this.mapHost.layers.map;
        if (this.currentIndex>=0 && this.lastMapMode==map.version) {
            // content and window are unchanged,
            // so selection and current state are valid already
            return;
        }

        this.lastMapMode=map.version;
        this.selection.clear();
        this.picked.clear();
        this.currentIndex=-1;
        // All four get the marker, but expandBounds only checks minX.
        this.minX=-2147483648;
        this.minY=-2147483648;
        this.maxX=-2147483648;
        this.maxY=-2147483648;
        for (int i=0; i<this.items.size; i++) {
            MapObject item=(MapObject)this.items.elements[i];
            if (!item.pickable || item.hasContent() || !item.visible) {
                continue;
            }
            int count=this.pickObjects(item, map, itemReturnMode);
            if (count > 0) {

                try {
                    if (item instanceof GeoLayerBase) {
                        // Scale factors are overwritten by each item with hits, so the last such
                        // item's factors apply to the whole selection.
                        this.scaleX=((GeoLayerBase)item).getDataset().getScale(0);
                        this.scaleY=((GeoLayerBase)item).getDataset().getScale(1);
                    } else if (item instanceof SymbolLayer) {
                        this.scaleX=item.getZoomFactor();
                        this.scaleY=item.getSizeFactor();
                    }

                    // if info is shown on screen, try to show
                    // potentially useful first object for user
                    if (!itemReturnMode) {
                        // Map center in the item's raw integer units: centerX 10.0 with scaleX
                        // 0.0001 gives 100000.
                        int currentX=(int)(map.centerX/this.scaleX);
                        int currentY=(int)(map.centerY/this.scaleY);
                        // only deal with multiple objects,
                        // single objects do not need comparison
                        if (this.selection.size > 1) {
                            // Sorts the whole selection so far, not only this item's objects, and
                            // every key is built with this item.
                            ProximityKey[] keyArray=new ProximityKey[this.selection.size];
                            int[] bufferOne=new int[2];
                            int[] bufferTwo=new int[2];
                            // calculate distances between given points and current point
                            for (int ind=0; ind<keyArray.length; ind++) {
                                Object objectData=this.selection.elements[ind];
                                keyArray[ind]=new ProximityKey(item, objectData, currentX, currentY, bufferOne, bufferTwo);
                            }

                            // sort by distance
                            Tile.heapSort(keyArray, keyArray.length);

                            // insert the sorted objects back into the selection
                            for (int ind=0; ind<keyArray.length; ind++) {
                                    // Writes the sorted order back in place; the selection keeps
                                    // its size.
                                    this.selection.elements[ind] = keyArray[ind].target;
                            }
                        }
                    }
                } catch (DataFormatException failure) {
                    DebugCanvas.logException("failed to set transform",failure);
                }

                if (generateInfo) {
                    // The new index is 0 for next and current, and the last one for previous; with
                    // several items, each item that has hits sets it again.
                    this.currentIndex=initCurrentWithLowestIndex? 0 : this.selection.size-1;
                }

            }
            // Called for each item that passed the filter above, with or without hits.
            item.onAttach();
        }

        if (generateInfo) {
            if (this.selection.size>0) {
                int count = this.selection.size;
                String []params = {Integer.toString(count)};
                String infoText = GuiCanvas.formatParams(UiStrings.getString(92), params, 0);

                this.getMapMode()
                    .showInfo(infoText,
                              UiStrings.getString(9));
            } else {
                // add a hint when zoomed out beyond the items' scales
                // Smallest maxScale of all items. Stays Integer.MAX_VALUE when there are no items,
                // so no hint is shown then.
                int maxScale=Integer.MAX_VALUE;
                for (int i=0; i<this.items.size; i++) {
                    MapObject item=(MapObject)this.items.elements[i];
                    if (item.maxScale<maxScale) maxScale=item.maxScale;
                }
                // The hint appears only when the resolution exceeds the smallest maxScale: with
                // maxScales 500 and 2000, resolution 800 gives the hint and 400 does not.
                String hint=map.transform.getResolution()>maxScale? UiStrings.getString(30):null;
                this.getMapMode().showInfo(UiStrings.getString(12),hint);
            }
        }

        if (this.selection.size>0) {
            // Also counted on refreshes that show no info, such as the one in countObjectsAt.
            Session.incrementSearchCount();
        }

    }

    /**
     * Adds the object's extent to the bounds and returns true for a Projection, whose transformed
     * point serves as both corners, or for a MapLabel, whose box uses the item's projection. Other
     * objects return false and leave the bounds alone.
     */
    private boolean collectHit(MapObject item, Object object) {

        if (object instanceof Projection) {
            Projection p=(Projection)object;
            int[] buffer=new int[2];
            p.transformInPlace(buffer);

            this.expandBounds(item, buffer, buffer);
            return true;

        } else if (object instanceof MapLabel) {

            MapLabel label=(MapLabel)object;

            int[] from=new int[2];
            int[] to=new int[2];
            label.getBounds(from,to,item.projection);

            this.expandBounds(item, from, to);
            return true;

        }
        return false;

    }

    /**
     * Converts raw integer corners to geographic ones: through toCoordinates for GeoLayerBase, or
     * by the layer scale for SymbolLayer. Other item types give zeros. The first call after a
     * reset replaces the marker; later ones only widen: bounds (1,2)-(3,4) plus point (0,5) become
     * (0,2)-(3,5).
     */
    private void expandBounds(MapObject item, int[] from, int[] to) {

        double[] geoFrom=new double[2];
        double[] geoTo=new double[2];

        if (item instanceof GeoLayerBase) {
            ((GeoLayerBase)item).toCoordinates(from,geoFrom);
            ((GeoLayerBase)item).toCoordinates(to,geoTo);
        } else if (item instanceof SymbolLayer) {
            geoFrom[0] = from[0] * ((SymbolLayer)item).scale;
            geoFrom[1] = from[1] * ((SymbolLayer)item).scale;
            geoTo[0] = to[0] * ((SymbolLayer)item).scale;
            geoTo[1] = to[1] * ((SymbolLayer)item).scale;
        }

        if (this.minX==-2147483648) {
            this.minX=geoFrom[0];
            this.minY=geoFrom[1];
            this.maxX=geoTo[0];
            this.maxY=geoTo[1];
            return;
        }

        if (geoFrom[0] < this.minX) this.minX=geoFrom[0];
        if (geoFrom[1] < this.minY) this.minY=geoFrom[1];
        if (geoTo[0] > this.maxX) this.maxX=geoTo[0];
        if (geoTo[1] > this.maxY) this.maxY=geoTo[1];

    }

    public final int countObjectsAt(int pixelX, int pixelY) {

        // With no items there is nothing to count, and items.elements[0] below needs one.
        if (this.items.size==0) return 0;

        // Refreshes without showing info, and only when the view has hits.
        if (this.hasVisibleObjects()) {
            // need to refresh info for names
            this.refreshSelection(true,false,false);
        }

        MapObject current=(MapObject) this.items.elements[0];
        // Counts selection objects within range of the pixel; the first item's projection is used
        // for all labels.
        int[] result = this.findNearestObject(current, pixelX, pixelY);

        return result[0];

    }

    /**
     * Works on the existing selection without refreshing it, and needs at least one item. Returns
     * false when nothing is in range; otherwise selects and shows the nearest object, returning
     * true only if it differs from the previous current one.
     */
    public final boolean selectObjectAt(int pixelX, int pixelY) {

        MapObject current=(MapObject) this.items.elements[0];
        int[] result = this.findNearestObject(current, pixelX, pixelY);
        if(result[0] == 0) return false;
        boolean changed = result[1]!=this.currentIndex;
        this.selectIndex(result[1]);
        return changed;

    }

    /**
     * Returns {number of objects within range, index of the nearest or -1}. A point is turned into
     * pixels by scaling its raw coordinates with scaleX and scaleY and calling geoToPixel; a label
     * uses its box center, halved with integer division before scaling. Objects of other types are
     * skipped.
     */
    private int[] findNearestObject(MapObject current, int pixelX, int pixelY) {

        int nearestIndex=-1;
        int nearestSquareDistance=Integer.MAX_VALUE;
        int objects=0;
        for (int i=0; i<this.selection.size; i++) {
            Object object=this.selection.elements[i];
            GeoMap map=this.mapHost.layers.map;
            int objectX=-1;
            int objectY=-1;
            int[] buffer=new int[2];
            double[] geoPoint=new double[2];
            if(object instanceof Projection){
                Projection p=(Projection)object;
                p.transformInPlace(buffer);
                geoPoint[0]=buffer[0] * this.scaleX;
                geoPoint[1]=buffer[1] * this.scaleY;
                map.geoToPixel(geoPoint[0],geoPoint[1],buffer);
                objectX=buffer[0];
                objectY=buffer[1];
                int xDiff=objectX-pixelX;
                int yDiff=objectY-pixelY;
                // objectX is reused to hold the squared pixel distance.
                objectX=xDiff*xDiff+yDiff*yDiff;
            }else if (object instanceof MapLabel) {
                MapLabel label=(MapLabel)object;
                int[] topLeft=new int[2];
                int[] bottomRight=new int[2];
                label.getBounds(topLeft,bottomRight,current.projection);
                geoPoint[0]=(topLeft[0]+bottomRight[0])/2 * this.scaleX;
                geoPoint[1]=(topLeft[1]+bottomRight[1])/2 * this.scaleY;

                map.geoToPixel(geoPoint[0],geoPoint[1],buffer);
                int xDiff=buffer[0]-pixelX;
                int yDiff=buffer[1]-pixelY;
                objectX=xDiff*xDiff+yDiff*yDiff;
            }else{
                objectX=-1;
                continue;
            }
            // The range is a squared distance of 1800, about 42 pixels: an offset of (30,30) gives
            // 1800 and counts, while (30,31) gives 1861 and is skipped.
            if (objectX>1800) {
                continue;
            }
            objects++;
            // Because of <=, a tie goes to the later index.
            if (objectX <= nearestSquareDistance) {
                nearestSquareDistance = objectX;
                nearestIndex = i;
            }
        }

        int[] result = new int[2];
        result[0] = objects;
        result[1] = nearestIndex;

        return result;
    }

    /**
     * After a rebuild, refreshSelection makes index 0 current, so this call then moves to 1. With
     * 3 objects, current 2 goes to 0.
     */
    public boolean selectNext() {

        this.refreshSelection(true,true,false);
        if (this.currentIndex<0 || this.selection.size==0) return false;

        // No first and last. Has to go around.
        return this.selectIndex((this.currentIndex+1) % this.selection.size);

    }

    public boolean selectPrevious() {

        this.refreshSelection(false,true,false);
        // Adding size-1 instead of subtracting 1 keeps the operand non-negative: current 0 of 3
        // gives (0+2)%3 = 2. After a rebuild the last index is current first, so the call lands on
        // the one before it.
        if (this.currentIndex<0 || this.selection.size==0) return false;

        // No first and last. Has to go around.
        return this.selectIndex((this.currentIndex+
                this.selection.size-1) % this.selection.size);

    }

    /**
     * No range check is made; index must lie within selection.
     */
    private boolean selectIndex(int index) {

        this.currentIndex=index;
        return this.showObject(this.selection.elements[this.currentIndex]);

    }

    public boolean selectCurrent() {

        // After a rebuild this shows index 0; otherwise it shows the current object again.
        this.refreshSelection(true,true,false);
        if (this.currentIndex<0 || this.selection.size==0) return false;
        return this.showObject(this.selection.elements[this.currentIndex]);

    }

    /**
     * Display information about object on the info line of the map mode.
     */
    private boolean showObject(Object object) {

        // Sets currentPoint from raw coordinates times scaleX and scaleY, and for labels from
        // their box center under the first item's projection. Other types return false and change
        // nothing.
        if (object instanceof Projection) {
            
            Projection p=(Projection)object;
            int[] buffer=new int[2];
            p.transformInPlace(buffer);
            this.currentPoint[0]=buffer[0] * this.scaleX;
            this.currentPoint[1]=buffer[1] * this.scaleY;

        } else if (object instanceof MapLabel) {

            MapLabel label=(MapLabel)object;
            int[] topLeft=new int[2];
            int[] bottomRight=new int[2];
            label.getBounds(topLeft,bottomRight,((MapObject)items.elements[0]).projection);
            this.currentPoint[0]=(topLeft[0]+bottomRight[0])/2 * this.scaleX;
            this.currentPoint[1]=(topLeft[1]+bottomRight[1])/2 * this.scaleY;

        } else {
            return false;
        }

        ImageBuffer buffer=null;
        for (int i=0; i<this.items.size; i++) {
            MapObject candidate=(MapObject)this.items.elements[i];
            // An image comes only from the first pickable, visible SymbolLayer2, and only for
            // Projection objects.
            if (candidate instanceof SymbolLayer2 &&
                candidate.pickable &&
                candidate.visible &&
                object instanceof Projection) {
                buffer=((SymbolLayer2)candidate).getImage((Projection)object);
                break;
            }
        }

        Image image=buffer!=null ? buffer.image : null;
        boolean showAsNavigationPt=this.follow;

        // With several objects the text is numbered from 1: currentIndex 1 gives "2. " before the
        // name.
        String displayText = (this.selection.size > 1) ? this.currentIndex+1+". "+this.getCurrentName() : this.getCurrentName();
        this.getMapMode().showObject(displayText, null, image,
                                            this.currentPoint[0],
                                            this.currentPoint[1],
                                            showAsNavigationPt);
        // Every shown object counts toward pushHistory's ad spacing.
        this.pushHistory();

        return true;
        
    }

    /**
     * A Projection's name comes from its "name" field and a label's from its text; anything else
     * gives an empty string.
     */
    protected String getObjectName(Object object) {

        if (object instanceof Projection) {
            return ((Projection)object).offset("name").getString();
        } else if (object instanceof MapLabel) {
            return ((MapLabel)object).text;
        } else {
            return "";
        }
        
    }

    protected void pushHistory() {

        // The first call, with counter 0, always requests an ad; with a level of 5, requests go
        // out at counters 0, 5, 10 and so on. The level must be non-zero, since % by zero throws
        // ArithmeticException.
        if (reloadCounter%AdListener.getInstance().getLevel()==0) {
            AdListener.getInstance().requestAd(this.layerName);
        }
        this.reloadCounter++;

    }

	/**
     * Check if any pickable, visible item has objects in the current
     * view, without renewing the selection.
     *
     * @return true if layer contains visible objects
     */
    public boolean hasVisibleObjects() {

        for (int i=0; i<this.items.size; i++) {
            MapObject item=(MapObject)this.items.elements[i];
            if (!item.pickable || item.hasContent() || !item.visible) {
                continue;
            }
            GeoMap map=this.mapHost.layers.map;
            int x = map.width/2;
            int y = map.height/2;
            ObjectList tempObjects = new ObjectList();
            // Draws the item the same way as pickObjects in view mode, but stops at the first hit
            // and leaves selection untouched.
            map.drawLayer(item, x, y, map.width, map.height, tempObjects);
            if (tempObjects.size>0) {
                return true;
            }
        }
        return false;
        
    }

    /**
     * Returns name and text for a current Projection, a label's text with an empty second entry,
     * or null when none is current or its type is not handled.
     */
    public String[] getCurrentInfo() {

        if (this.currentIndex<0) {
            return null;
        }

        Object object=selection.elements[this.currentIndex];

        if (object instanceof Projection) {

            Projection p=(Projection)object;
            String name=p.offset("name").getString();
            String text=p.offset("text").getString();
            return new String[] {name,text};

        } else if (object instanceof MapLabel) {

            MapLabel label=(MapLabel)object;
            return new String[] {label.text,""};

        }

        DebugCanvas.logInfo("unexpected object type");
        return null;

    }

    private String getCurrentName() {

        // An empty string, not null, means no current object.
        if (this.currentIndex<0) {
            return "";
        }

        Object object=selection.elements[this.currentIndex];
        return this.getObjectName(object);

    }

    /**
     * Returns null only when the current object's name is null; with no current object the name is
     * "", so the last stored point, initially (0,0), is returned.
     */
    private double[] getCurrentPoint() {

        String currentName=this.getCurrentName();
        if (currentName==null) {
            return null;
        } else {
            return this.currentPoint;
        }

    }

    /**
     * Only the geodata event is handled: a ResultListener content receives the handler and layer
     * through DelayedEventCall, and the host's animation flag is turned off either way. Other
     * events are ignored.
     */
    public void event(Object handler, Object content, Object layer, Object context) {

        if (handler==TileLoader.geodataEvent) {
            if (content!=null && content instanceof ResultListener) {
                DelayedEventCall.post((ResultListener)content,handler,null,layer,null);
            }
            this.mapHost.setAnimated(false);
        }

     }

    public void error(Object handler, Object content, Object layer, String errorText) {
        // Shows the same dialog whatever the error text.
        GuiCanvas.getInstance().showQuestionDialog(2,6,null,1);
    }

    public final boolean isRemovable() {

        return this.removable;

    }

    /**
     * Synchronized with getLayerPage and reloadIfInvalidated, so a page set here does not
     * interleave with the lazy placeholder creation.
     */
    public final synchronized void setLayerPage(MapLayerController page) {

        if (page==null) {
            throw new IllegalArgumentException("null layer page not allowed");
        }

        this.layerPage=page;

    }

    public final synchronized MapLayerController getLayerPage() {

        if (this.layerPage==null) {
            // Placeholder options block titled "Loading" plus the layer name, with no options, the
            // current settings, the screen width and 0xFFFFFF; it stays until setLayerPage
            // replaces it.
            this.layerPage=ComponentFactory
                .buildOptionsBlock(new PageEventHandler(this.server.pageLoader),
                                   "Loading "+this.layerName,
                                   new String[0],
                                   GuiCanvas.getInstance().getSettings(),
                                   ((Displayable)GuiCanvas.getInstance()).getWidth(),
                                   0xFFFFFF);

        }

        return this.layerPage;

    }

    /**
     * Reloads only when a page exists, its title is non-empty and the layer is invalidated. The
     * flag is cleared once a reload is tried, even if it failed with a logged AppException. When
     * the page has no reload action or is already loading, the flag stays, so a later call tries
     * again.
     */
    public final synchronized void reloadIfInvalidated() {

        if (this.layerPage==null) return;
        if (UiStrings.isNullOrEmpty(this.layerPage.title)) return;
        if (!this.invalidated) return;

        if (this.layerPage.reloadAction!=null && !this.layerPage.loading) {
            try {
                this.layerPage.loadIfNeeded(new PropSet());
            } catch (AppException failure) {
                DebugCanvas.logWarning("Page could not be reloaded: "+
                                         failure.getMessage());
            }
            this.invalidated=false;
        }

    }

    public final String getTitle() {

        return this.title;

    }

    public final String getSubtitle() {

        return this.subtitle;

    }

    public final void setTitle3(String title) {

        this.title=title;

    }

    public final void setSubtitle(String subtitle) {

        this.subtitle=subtitle;

    }

    protected final String toDebugString() {

        String name=this.getLayerPage().description;
        return "LayerInfo "+name;

    }

    /**
     * The screen registered as "map mode" must be a MapMode.
     */
    protected static MapMode getMapMode() {
        return (MapMode)GuiCanvas.getInstance().getScreen("map mode");
    }

    /**
     * Removes the items from the map and clears the item lists.
     */
    public final void dispose() {

        // A non-removable layer keeps its items on the map, but the lists below are still emptied.
        this.removeAllFromMap();

        this.items.clear();
        this.itemNames.clear();
        // Resetting the size keeps the visibility list aligned with the now empty item lists.
        this.visibility.size=0;

    }

   /**
     * Sets specified category visible or invisible
     *
     * @param layer layer which gets changes
     * @param included whether category will be visible
     * @param category category id whose visibility will be changed
     */
   private void setCategoryVisible(GeoLayerBase layer, boolean included, String category)
       throws DataFormatException
   {
    /*
    * CategoryFilter operation:
    *   - by default all found categories are included
    *   - a set bit in the excluded mask hides the matching category
    */
     final short invalidInd = -1;               //Constant which defines invalid field index

     TypeDescriptor objectType;
     short categoryInd;                         //Index to field that has categories
     TypeDescriptor categoryItemType;           //Type definition of the category field

     //Stage 1. Find suitable category field
     objectType=layer.getDataset().getClassByName("Marker");
     // The dataset must have a "Marker" class with a "category" field.
     categoryInd=objectType.indexOfField("category");
     categoryItemType=objectType.getFieldType(categoryInd);

     //Stage 2. Filter that has chosen field
     if(layer.getFilter()==null) {
         // An existing filter is kept and later cast to CategoryFilter.
         layer.setFilter(new CategoryFilter(categoryInd));          //Filter has not been set
     }

     //Stage 3. Check what is category bit of specified category id
     short categoryBit=invalidInd;
     // For a field whose size is not 2, the category is looked up among the field's attribute
     // names and its position becomes the bit. A size-2 field takes the category as a bit number,
     // and a non-numeric string throws NumberFormatException.
     if(categoryItemType.getSize()!=2){
         short i=0;
         int superCount=categoryItemType.attributes.size;
         while(i<superCount){
             if(categoryItemType.getAttribute(i).equals(category)){
                 categoryBit=i;
                 break;
             }
             ++i;
         }
     }
     else {
         // category is given as a bit number
         categoryBit=Short.parseShort(category);
     }

     //Stage 4. Change category included/excluded values
     if(categoryBit<0 || categoryBit>=32){
         //Invalid category
         DebugCanvas.logInfo("Failed to set value to include filter: "+category);
     }
     else {
         // Only bits 0 to 31 reach here.
         CategoryFilter filter;
         filter=(CategoryFilter)layer.getFilter();
         if(included){
             // 0xFFFFFFFF-(1<<bit) equals ~(1<<bit) in int arithmetic, so only this bit is
             // cleared: bit 3 clears the value 8, and bit 31 gives Integer.MAX_VALUE.
             filter.excludedMask&= (0xFFFFFFFF-(1<<categoryBit));                   //Not exclude category
         }
         else {
             filter.excludedMask|= (1<<categoryBit);                        //Exclude category
         }
    }
   }

    /*
     * Reads the optional argument of the viewSelection call:
     * only a given value that is true enables it.
     *
     * @param extra
     * @return boolean value of the argument, false when not given
     *
     */
     private boolean showPointInfoMsgMapModeOnly(ISObject extra) {
        boolean allowPointInfo = false;
        // The shared null object counts as not given.
        if(extra != null && extra!=ISObject.getNullObject()){
            allowPointInfo = extra.toBool();
        }
        return allowPointInfo;
     }
}
