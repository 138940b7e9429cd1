/*
 * Groups several map layers under one scriptable object and keeps two visibility states for each:
 * the state a script asks for and the effective one actually set on the layer. The effective state
 * is the requested one, gated by `active` or `alwaysVisible`. Script calls through `callMethod`
 * toggle layers, set category filters, load dynamic data for the current view and zoom the map.
 * `refreshSelection` collects painters from the layers into `selection` and caches it against the
 * map's `changeCount`. `showNext` and `showPrevious` cycle through that selection, and `showItem`
 * records the current name and point that `currentX`, `currentY` and `showCurrentObject` read
 * back. As an `EventSink`, it also receives loader events and refreshes the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class LayerInfo extends ScriptObject implements EventSink {
    /**
     * Table whose parallel `entries` and `keys` lists have this group's datasets removed in
     * `removeFromMap`.
     */
    private final LookupTable mapModel;
    /**
     * `layers`, `names` and `visibility` are parallel lists that share one index per added layer;
     * `visibility` holds the requested state as 1 or 0.
     */
    private final ObjectList layers = new ObjectList();
    private final ObjectList names = new ObjectList();
    private final IntList visibility = new IntList();
    /**
     * Together with `alwaysVisible`, gates every layer's effective visibility; a requested-visible
     * layer is shown only while one of them is true.
     */
    private boolean active = false;
    private boolean alwaysVisible = false;
    /**
     * Painters found by the last `refreshSelection`; `selectionOwners` gets one owning layer
     * appended per painter as it is collected.
     */
    final ObjectList selection = new ObjectList();
    private final ObjectList selectionOwners = new ObjectList();
    /**
     * Position in `selection` of the item last shown; -1 means no usable selection, which forces
     * `refreshSelection` to rebuild.
     */
    int selectedIndex = -1;
    /**
     * `changeCount` of the map when the selection was built; the cached selection is reused only
     * while the map still reports this value.
     */
    private int lastViewKey = 0;
    /**
     * Scaled point of the item last shown; only handed out while `currentName` is non-null.
     */
    private int[] currentPoint = new int[2];
    private String currentName = null;
    public boolean removable = true;
    /**
     * True collects every item the layers report through `handleEvent`; false hit-tests at the
     * view centre and sorts the hits by distance.
     */
    private boolean selectionMode = false;
    public ListView source;
    /**
     * Bounding box of the selection in view coordinates; `Integer.MIN_VALUE` in `minX` marks it as
     * empty until the first point arrives.
     */
    private int minX = 0;
    private int minY = 0;
    private int maxX = 0;
    private int maxY = 0;
    /**
     * Factors from the dataset of the last layer that produced hits; `showItem` multiplies painter
     * coordinates by them and shifts right by 32.
     */
    private long scaleX;
    private long scaleY;
    public String label;
    public String title;

    public LayerInfo(LookupTable mapModel) {
        this(mapModel, true);
    }

    /**
     * `removable` decides whether the script call `remove` and `removeFromMap` may take these
     * layers off the map.
     */
    public LayerInfo(LookupTable mapModel, boolean removable) {
        this.mapModel = mapModel;
        this.removable = removable;
    }

    public void onInit() {
    }

    /**
     * Stores the layer's own `visible` flag as its requested state, then hides the layer unless
     * the group is active or always visible. Example: a visible layer added while inactive gets
     * `visibility` 1 and `visible` false; a later `setActive(true)` shows it.
     */
    public final void addLayer(Component layer, String name) {
        this.layers.add(layer);
        this.names.add(name);
        this.visibility.add(layer.visible ? 1 : 0);
        layer.visible = layer.visible && (this.alwaysVisible || this.active);
    }

    /**
     * A null name returns the first layer cast to `MapLayer`. Otherwise it returns the first
     * `MapLayer` whose name matches, or null when none does.
     */
    private MapLayer findLayer(String name) {
        if (name == null) {
            if (this.layers.size > 0) {
                return (MapLayer) this.layers.items[0];
            }
        } else {
            for (int i = 0; i < this.layers.size; i++) {
                Component l = (Component) this.layers.items[i];
                if (l instanceof MapLayer && name.equals(l.name)) {
                    return (MapLayer) l;
                }
            }
        }
        return null;
    }

    /**
     * Method names are matched with `==`, so a branch is chosen only when the caller passes the
     * identical `String` instance, such as an interned literal. Unmatched names go to the
     * superclass. Any `Throwable`, checked or not, is rethrown unchecked through `rethrow`.
     */
    public ScriptObject callMethod(String name, ScriptObject arg, ScriptObject fallback) {
        ScriptObject tmpObject;
        try {
            if (name == "set") {
                // The target layer name is taken from the first of the `sublayer`, `layer` and
                // `name` members that is present.
                String layerName = arg.getStringMember("sublayer", null);
                if (layerName == null) {
                    layerName = arg.getStringMember("layer", null);
                }
                if (layerName == null) {
                    layerName = arg.getStringMember("name", null);
                }
                // Only layers whose name equals `layerName` change. `enabled` follows the
                // requested value, while `visible` is also gated by `active` or `alwaysVisible`.
                // The screen is updated even when no layer matched.
                tmpObject = arg.callMethod("visible", null, null);
                if (tmpObject != null) {
                    boolean bool = tmpObject.toBoolean();
                    for (int i = 0; i < this.layers.size; i++) {
                        Component layer = (Component) this.layers.items[i];
                        if ((layerName != null) && layerName.equals(layer.name)) {
                            this.visibility.items[i] = bool ? 1 : 0;

                            layer.visible = bool && (this.alwaysVisible || this.active);
                            layer.enabled = bool;
                        }
                    }
                    App.getInstance().getScreenState().update(true);
                }
                // A `category` member switches one category of the named map layer's filter on or
                // off.
                String str = arg.getStringMember("category", null);
                if (str != null) {
                    MapLayer mapLayer1 = findLayer(layerName);

                    tmpObject = arg.getMember("included", ScriptObject.getDefault());
                    // A null result from `getMember` counts as included.
                    boolean bool1 = tmpObject == null ? true : tmpObject.toBoolean();
                    String category = str;

                    TypeDescriptor markerType = mapLayer1.getData().getClassByName("Marker");
                    short s1 = markerType.indexOfMember("category");
                    TypeDescriptor categoryType = markerType.getMemberType(s1);
                    // The `CategoryFilter` is created on the first category call and reused
                    // afterwards, keyed by the position of the Marker type's `category` member.
                    if (mapLayer1.getFilter() == null) {
                        mapLayer1.setFilter(new CategoryFilter(s1));
                    }
                    short s3 = -1;
                    // When the member type's code is 2, the category text is parsed as the index
                    // itself. Otherwise it is looked up among the type's strings and its position
                    // is used. `s3` stays -1 if no string matches.
                    if (categoryType.getTypeCode() != 2) {
                        int s4 = categoryType.getStringCount();
                        for (short i = 0; i < s4; i++) {
                            if (categoryType.getString(i).equals(category)) {
                                s3 = i;
                                break;
                            }
                        }
                    } else {
                        s3 = Short.parseShort(category);
                    }
                    // Only indexes 0 to 31 reach the filter; for example "5" under type code 2
                    // sets bit 5, while "40" or an unknown name is only logged.
                    if ((s3 < 0) || (s3 >= 32)) {
                        Logger.log(new StringBuffer().append("Failed to set value to include filter: ").append(category).toString());
                    } else {
                        CategoryFilter filter = (CategoryFilter) mapLayer1.getFilter();
                        filter.setCategory(s3, bool1);
                    }
                    // Resetting the key makes the cache check in `refreshSelection` fail unless
                    // the map's `changeCount` is itself 0, so the next browse sees the new filter.
                    this.lastViewKey = 0;
                }
                return this;
            }
            if (name == "load") {
                String layerName = arg.getStringMember("sublayer", null);
                if (layerName == null) {
                    layerName = arg.getStringMember("layer", null);
                }
                // Without a layer name, the first layer is used directly.
                MapLayer lyr = layerName == null ? (MapLayer) this.layers.items[0] : findLayer(layerName);
                if (lyr == null) {
                    throw new Exception(new StringBuffer().append("Layer not found in Layer.load, ").append(layerName).toString());
                }
                // Parameters come from the result of the argument's `arg` method when it returns
                // one, otherwise from the argument itself; `loadDynamic` reads them as a
                // `PropSet`.
                ScriptObject filterObj = arg.callMethod("arg", ScriptObject.getDefault(), null);
                if (filterObj == null) {
                    filterObj = arg;
                }
                loadDynamic(lyr, filterObj, Orientation.findHandler(arg));
                return this;
            }
            // Centres and zooms the map on the item last shown, then rebuilds the selection.
            // `refreshSelection` clears `currentName`, so the loop steps forward at most
            // `selection.size` times until the same point and name are shown again, which leaves
            // `selectedIndex` on that item.
            if (name == "showCurrentObject") {
                int[] coords = getCurrentPoint();
                if (coords == null) {
                    return this;
                }
                String currName = this.currentName;
                int x = coords[0];
                int y = coords[1];
                GeoMap mapModel = App.getInstance().getScreenState().mapContext.getMap();
                mapModel.setCenterX(coords[0]);
                mapModel.setCenterY(coords[1]);
                mapModel.setZoomPercent(6000);
                App.getInstance().getScreen().setState((short) 3);
                refreshSelection(true);

                // step through the selection until the shown object is the current one again
                for (int i = 0; i < this.selection.size; i++) {
                    showNext(App.getInstance().getScreen());
                    coords = getCurrentPoint();
                    if ((coords != null) && (coords[0] == x) && (coords[1] == y) && (currName.equals(this.currentName)))
                        break;
                }
                return this;
            }
            // Takes two points from the first layer's dataset, converts each to view coordinates
            // with `scaleToView`, and zooms to the box they span.
            if (name == "viewExtent") {
                if (this.layers.size == 0) {
                    return this;
                }
                MapLayer layer = (MapLayer) this.layers.items[0];
                GeoDataset gd = layer.getData();
                int[] coords = gd.getDenominators();
                int[] coords1 = gd.getLevelBases();
                GeoMap map = App.getInstance().getScreenState().mapContext.getMap();
                int[] coords2 = new int[2];
                int[] coords3 = new int[2];
                layer.scaleToView(coords, map, coords2);
                layer.scaleToView(coords1, map, coords3);
                zoomTo(map, coords2[0], coords2[1], coords3[0], coords3[1]);
                return this;
            }
            if (name == "currentName") {
                // An empty string stands for "nothing shown" here, and likewise in `currentX` and
                // `currentY`.
                return new StringValue(this.currentName == null ? "" : this.currentName);
            }
            if (name == "currentX") {
                int[] coords = getCurrentPoint();
                if (coords != null)
                    return new NumericText(App.getInstance().getScreenState().fromFixedPoint(coords[0]));
                return new StringValue("");
            }
            if (name == "currentY") {
                int[] coords = getCurrentPoint();
                if (coords != null)
                    return new NumericText(App.getInstance().getScreenState().fromFixedPoint(coords[1]));
                return new StringValue("");
            }
            if (name == "remove") {
                if (this.removable) {
                    // A layer that is not removable is left in place and only a message is shown.
                    App.getInstance().getScreen().removeLayer(this);
                    removeFromMap();
                } else
                    App.getInstance().showMessage(0, 40, null, 0);
                return this;
            }
            if (name == "viewSelection") {
                // Selection mode is on only for a non-null, non-default argument that is true.
                // Switching modes resets `selectedIndex` so the selection is rebuilt instead of
                // reused.
                boolean mode = ((arg != null) && (arg != ScriptObject.getDefault()) && (arg.toBoolean()));
                if (mode != this.selectionMode) {
                    this.selectedIndex = -1;
                }
                this.selectionMode = mode;
                refreshSelection(true);

                if (this.selection.size > 0) {
                    GeoMap mapModel = App.getInstance().getScreenState().mapContext.getMap();
                    zoomTo(mapModel, this.minX, this.minY, this.maxX, this.maxY);
                    // Recording the count after `zoomTo` keeps the zoom's own map change from
                    // invalidating the selection just built.
                    this.lastViewKey = mapModel.changeCount;
                }
                return this;
            }
            if (name == "alwaysVisible") {
                return new StringValue(this.alwaysVisible ? "true" : "false");
            }
            return super.callMethod(name, arg, fallback);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }

    }

    /**
     * For each layer: takes it off the map overlays, cancels its dataset's cache jobs, evicts the
     * dataset from its loader, and drops matching entries and keys from `mapModel`. Every layer is
     * cast to `MapLayer`.
     */
    final void removeFromMap() {
        if (!this.removable) {
            return;
        }

        for (int i = 0; i < this.layers.size; i++) {
            MapLayer layer = (MapLayer) this.layers.items[i];
            App.getInstance().getScreenState().mapContext.getMap().overlays.removeElement(layer);
            try {
                if (false) {
                    throw (ServiceException) null;
                }
                GeoDataset dataset = layer.getData();
                dataset.cache.cancelJobs(dataset);
                dataset.header.getLoader().evictDataset(dataset);

                GeoDataset key = layer.getData();
                LookupTable mm = this.mapModel;
                for (int j = 0; j < mm.entries.size; j++) {
                    if (mm.entries.items[j] == key) {
                        mm.entries.removeAt(j);
                        mm.keys.removeAt(j);
                    }
                }
            } catch (ServiceException ex) {
                Logger.error("removeFromMap", ex);
            }
        }
    }

    /**
     * Centres on the box midpoint and pads both extents by a factor of 11/10. Example: left 0,
     * right 1000 gives a centre x of 500 and a camera width of 1100. `zoomExtent` can only grow
     * here, and the map is flagged as changed when it does.
     */
    private static void zoomTo(GeoMap map, int left, int bottom, int right, int top) {
        int centerX = (left + right) / 2;
        int centerY = (bottom + top) / 2;
        map.setCenterX(centerX);
        map.setCenterY(centerY);

        int cameraWidth = (right - left) * 11 / 10;
        map.setZoomValue((top - bottom) * 11 / 10);
        int newExtent = Math.max(map.zoomExtent, cameraWidth);
        if (map.zoomExtent != newExtent) {
            map.setChanged(true);
        }
        map.zoomExtent = newExtent;
        // With no `zoomFactorX`, the extent is used as the zoom value. Otherwise the extent is
        // scaled by `zoomFactorY`/`zoomFactorX` and divided by `baseScale` in 32.32 fixed point,
        // keeping the integer part.
        if (map.zoomFactorX == 0) {
            map.zoomValue = map.zoomExtent;
        } else {
            if (map.autoScale) {
                map.updateCameraBounds();
            }
            int scaledExtent = (int) ((long) map.zoomExtent * map.zoomFactorY / map.zoomFactorX);
            long l = Layout.fixedDivide((long) scaledExtent << 32, map.baseScale);
            map.zoomValue = (int) (l >> 32);
        }
        map.applyViewport();

        // The final zoom percentage is clamped to the range 6000 to 160000000 before the screen
        // state is set and the root is refreshed.
        int zoom = Math.min(Math.max(map.getZoomPercent(), 6000), 160000000);
        map.setZoomPercent(zoom);
        App.getInstance().getScreen().setState((short) 3);
        App.getInstance().getRoot().refresh();
    }

    /**
     * Finds the name by identity of the layer object; a layer not added to this group yields null,
     * and `addParam` then leaves out `_src_url`.
     */
    private String getLayerName(MapLayer layer) {
        for (int i = 0; i < this.layers.size; i++) {
            if (this.layers.items[i] == layer) {
                return (String) this.names.items[i];
            }
        }
        return null;
    }

    /**
     * Skipping null values keeps `keys` and `values` the same length, so the arrays built from
     * them stay paired.
     */
    private static void addParam(Vector keys, Vector values, String key, String value) {
        if (value == null) {
            return;
        }
        keys.addElement(key);
        values.addElement(value);
    }

    /**
     * Clears the selection because the layer's contents are about to be replaced. Builds request
     * parameters from the view bounds, the layer's name, the session id when an account exists,
     * and every script parameter except `handler`. Asks the dataset's loader to fetch data,
     * reporting to `eventSink` and this object.
     */
    private void loadDynamic(MapLayer layer, ScriptObject params, EventSink eventSink) throws ServiceException {
        this.selection.clear();
        this.selectedIndex = -1;
        GeoDataset d = layer.getData();
        PropSet set = (PropSet) params;
        Vector keys = new Vector();
        Vector values = new Vector();

        MapComponent state = App.getInstance().getScreenState();

        int[] min = new int[2];
        int[] max = new int[2];
        // `unprojectPoint` fills `min` and `max` with the view corners, which are sent as `_xmin`,
        // `_ymin`, `_xmax` and `_ymax` after conversion from fixed point.
        state.mapContext.getMap().unprojectPoint(min, max);

        addParam(keys, values, "_xmin", Double.toString(state.fromFixedPoint(min[0])));
        addParam(keys, values, "_ymin", Double.toString(state.fromFixedPoint(min[1])));
        addParam(keys, values, "_xmax", Double.toString(state.fromFixedPoint(max[0])));
        addParam(keys, values, "_ymax", Double.toString(state.fromFixedPoint(max[1])));

        addParam(keys, values, "_src_url", getLayerName(layer));

        if (Account.getInstance() != null) {
            addParam(keys, values, "_sid", Account.getInstance().getSessionId());
        }

        for (int i = 0; i < set.size; i++) {
            if (set.keys[i].equals("handler")) {
                continue;
            }
            addParam(keys, values, set.keys[i], set.values[i].toStr());
        }

        String[] paramKeys = new String[keys.size()];
        String[] paramValues = new String[values.size()];
        keys.copyInto(paramKeys);
        values.copyInto(paramValues);

        // Only a compressed dataset that is ready can load dynamically. Its reader's first child
        // is removed before the request; any other dataset raises a `ServiceException` naming it.
        if (d.isCompressed() && d.ready) {
            ReaderNode child;
            GeographicDatasetReader gdr;
            if ((child = (gdr = d.reader).children[0]) != null) {
                gdr.removeChild(child);
            }

            d.header.getLoader().requestDynamic(d, paramKeys, paramValues, eventSink, this);
            return;
        }
        throw new ServiceException(new StringBuffer().append(
                "Loading dynamic data only possible for remote datasets made for dynamic data, ").append(d.datasetName).toString());
    }

    public void setMember(String s, ScriptObject value) {
        // A null value for `visible` is ignored. Otherwise every layer's requested state is
        // overwritten and the screen is updated.
        if (s == "visible") {
            if (value == null) {
                return;
            }
            setAllVisible(value.toBoolean());
            App.getInstance().getScreenState().update(true);
        } else if (s == "alwaysVisible")
            setAlwaysVisible(value.toBoolean());
        else
            super.setMember(s, value);
    }

    /**
     * Overwrites the requested state of every layer, so earlier per-layer choices made through the
     * `set` call are lost.
     */
    public final void setAllVisible(boolean visible) {
        for (int i = 0; i < this.layers.size; i++) {
            Component layer = (Component) this.layers.items[i];
            this.visibility.items[i] = (visible ? 1 : 0);
            layer.visible = (visible && (this.alwaysVisible || this.active));
        }
    }

    /**
     * Recomputes each layer's effective visibility from its stored requested state; it is called
     * whenever `active` or `alwaysVisible` changes.
     */
    private void applyVisibility() {
        for (int i = 0; i < this.layers.size; i++)
            ((Component) this.layers.items[i]).visible = (this.visibility.items[i] == 1 && (this.alwaysVisible || this.active));
    }

    /**
     * Changing activity drops the selection and resets `selectedIndex`, so the next browse
     * rebuilds it.
     */
    public final void setActive(boolean active) {
        this.active = active;
        this.selectedIndex = -1;
        this.selection.clear();
        applyVisibility();
    }

    public final void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
        applyVisibility();
    }

    /**
     * Clears `currentName` on every call. It reuses the cached selection only while
     * `selectedIndex` is set and the map's `changeCount` still equals `lastViewKey`; otherwise it
     * rebuilds the selection and its bounds from every focusable, non-top-level layer.
     */
    private void refreshSelection(boolean forward) {
        GeoMap map = App.getInstance().getScreenState().mapContext.getMap();
        this.currentName = null;
        if ((this.selectedIndex >= 0) && (this.lastViewKey == map.changeCount))
            return;
        this.lastViewKey = map.changeCount;
        this.selection.clear();
        this.selectionOwners.clear();
        this.minY = (this.minX = this.maxX = this.maxY = Integer.MIN_VALUE);

        for (int i = 0; i < this.layers.size; i++) {
            Component layer = (Component) this.layers.items[i];
            if ((!layer.focusable) || (layer.isTopLevel()))
                continue;

            MapLayer mapLayer = null;
            if ((layer instanceof MapLayer)) {
                mapLayer = (MapLayer) layer;
            }

            int startSize = this.selection.size;
            int added;

            if (this.selectionMode) {
                layer.handleEvent(this.selection);

                for (int j = startSize; j < this.selection.size; j++) {
                    AbstractPainter painter = (AbstractPainter) this.selection.items[j];
                    this.selectionOwners.add(layer);
                    expandBounds(painter, mapLayer, map);
                }

                added = this.selection.size - startSize;
            } else {
                // Hit-tests at the middle of the view, passing the view's full size as the extent;
                // only `AbstractPainter` hits are kept.
                int x = map.zoomFactorX / 2;
                int y = map.zoomFactorY / 2;

                ObjectList list = new ObjectList();
                layer.handlePointer(x, y, map.zoomFactorX, map.zoomFactorY, list);
                if (list.size == 0) {
                    added = 0;
                } else {
                    for (int j = 0; j < list.size; j++) {
                        Object obj = list.items[j];
                        if (!(obj instanceof AbstractPainter)) {
                            continue;
                        }

                        AbstractPainter painter = (AbstractPainter) obj;
                        this.selection.add(painter);
                        this.selectionOwners.add(layer);
                        expandBounds(painter, mapLayer, map);
                    }
                    added = this.selection.size - startSize;
                }
            }

            if (added > 0) {
                try {
                    if (false) {
                        throw (ServiceException) null;
                    }
                    // The scale factors come from this layer's dataset, so the last layer with
                    // hits decides the values that `showItem` uses.
                    this.scaleX = (Layout.fixedDivide(mapLayer.getData().getScale(0), map.scale) >> 16);
                    this.scaleY = (Layout.fixedDivide(mapLayer.getData().getScale(1), map.scale) >> 16);
                    if (!this.selectionMode) {
                        // The map centre is divided by the scale factors so that distances are
                        // measured in the same units as the painters' coordinates; the whole
                        // selection gathered so far is then heap-sorted nearest first.
                        int x = (int) (Layout.fixedDivide((long) map.centerX << 32, this.scaleX) >> 32);
                        int y = (int) (Layout.fixedDivide((long) map.centerY << 32, this.scaleY) >> 32);

                        // order the hits by their distance from the view centre
                        if (this.selection.size > 1) {
                            PointDistance[] arr = new PointDistance[this.selection.size];
                            int[] coords = new int[2];
                            for (int j = 0; j < arr.length; j++) {
                                arr[j] = new PointDistance((AbstractPainter) this.selection.items[j], x, y, coords);
                            }
                            SlotTable.heapSort(arr);
                            for (int j = 0; j < arr.length; j++) {
                                this.selection.items[j] = arr[j].shape;
                            }
                        }
                    }
                } catch (ServiceException ex) {
                    Logger.error("failed to set transform", ex);
                }
                // Starting at the last item (forward) or the first lets the next step wrap to the
                // far end. Example with 3 items: forward sets 2 and `showNext` moves to (2+1)%3 =
                // 0; backward sets 0 and `showPrevious` moves to (0+3-1)%3 = 2.
                this.selectedIndex = (forward ? this.selection.size - 1 : 0);
            }

            layer.reset();
        }

        if (this.selection.size > 0) {
            App.getInstance().getScreen().showMessage(new StringBuffer().append(Messages.getMessage(10)).append(this.selection.size).append(
                    Messages.getMessage(11)).toString(), Messages.getMessage(9));
        } else {
            GeoMap currentMap = App.getInstance().getScreenState().mapContext.getMap();
            // When nothing was found, an extra hint is shown if the map's zoom percentage exceeds
            // the smallest `maxWidth` among the layers.
            int smallestMaxWidth = Integer.MAX_VALUE;
            for (int i = 0; i < this.layers.size; i++) {
                Component layer = (Component) this.layers.items[i];
                if (layer.maxWidth < smallestMaxWidth) {
                    smallestMaxWidth = layer.maxWidth;
                }
            }

            String msg = currentMap.getZoomPercent() > smallestMaxWidth ? Messages.getMessage(30) : null;
            App.getInstance().getScreen().showMessage(Messages.getMessage(12), msg);
        }

        if (this.selection.size > 0)
            Account.getInstance().incrementSearchCount();
    }

    /**
     * Takes the painter's point, converted to view coordinates when the owner is a `MapLayer`. The
     * first point after a rebuild opens the box; later points widen it.
     */
    private void expandBounds(AbstractPainter painter, MapLayer mapLayer, GeoMap map) {
        int[] coords = new int[2];
        painter.setCoordinates(coords);
        if (mapLayer != null) {
            mapLayer.scaleToView(coords, map, coords);
        }
        if (this.minX == Integer.MIN_VALUE) {
            this.minX = coords[0];
            this.minY = coords[1];
            this.maxX = coords[0];
            this.maxY = coords[1];
            return;
        }
        if (coords[0] < this.minX) {
            this.minX = coords[0];
        }
        if (coords[1] < this.minY) {
            this.minY = coords[1];
        }
        if (coords[0] > this.maxX) {
            this.maxX = coords[0];
        }
        if (coords[1] > this.maxY) {
            this.maxY = coords[1];
        }
    }

    /**
     * Refreshes the selection, then advances with wrap-around and shows the item; nothing happens
     * when the selection is empty.
     */
    public void showNext(MapLayerController screen) {
        refreshSelection(true);
        if ((this.selectedIndex < 0) || (this.selection.size == 0)) {
            return;
        }
        this.selectedIndex = ((this.selectedIndex + 1) % this.selection.size);
        showItem((AbstractPainter) this.selection.items[this.selectedIndex], screen);
    }

    public void showPrevious(MapLayerController screen) {
        refreshSelection(false);
        if ((this.selectedIndex < 0) || (this.selection.size == 0)) {
            return;
        }
        this.selectedIndex = ((this.selectedIndex + this.selection.size - 1) % this.selection.size);
        showItem((AbstractPainter) this.selection.items[this.selectedIndex], screen);
    }

    /**
     * Records the item's `name` attribute and its point scaled by `scaleX` and `scaleY`. The icon
     * comes from the last focusable `SymbolLayer`, since later layers overwrite `image`. The
     * message is numbered from 1.
     */
    private void showItem(AbstractPainter abstractPainter, MapLayerController screen) {
        this.currentPoint = new int[2];
        this.currentName = abstractPainter.getAttribute("name").getString();
        abstractPainter.setCoordinates(this.currentPoint);
        this.currentPoint[0] = ((int) (this.currentPoint[0] * this.scaleX >> 32));
        this.currentPoint[1] = ((int) (this.currentPoint[1] * this.scaleY >> 32));
        Image image = null;

        for (int i = 0; i < this.layers.size; i++) {
            Component l = (Component) this.layers.items[i];
            if (!(l instanceof SymbolLayer) || (!l.focusable)) {
                continue;
            }

            image = ((SymbolLayer) l).getImage(abstractPainter);
        }

        screen.showMessageWithIcon(new StringBuffer().append(this.selectedIndex + 1).append(". ")
                .append(this.currentName).toString(), null, image, this.currentPoint[0], this.currentPoint[1]);
    }

    /**
     * Returns null whenever `currentName` is cleared, as at the start of each `refreshSelection`,
     * so callers see no point between a refresh and the next `showItem`.
     */
    private int[] getCurrentPoint() {
        if (this.currentName == null) {
            return null;
        }
        return this.currentPoint;
    }

    public void event(Object source, Object target, Object data, Object extra) {
        // Only geodata events from `TileLoader` are handled. The event is passed on to a target
        // that is itself an `EventSink`, with the target and extra arguments set to null, and the
        // screen state is then updated without a full refresh.
        if (source != TileLoader.geodataEvent) {
            return;
        }

        if ((target != null) && ((target instanceof EventSink))) {
            ((EventSink) target).event(source, null, data, null);
        }

        MapComponent state = App.getInstance().getScreenState();
        state.update(false);
    }

    public void error(Object source, Object target, Object data, String message) {
        // Any load error shows the same fixed message, whatever its content.
        App.getInstance().showMessage(2, 6, null, 1);
    }

    protected final String describe() {
        String name = this.source != null ? this.source.getTitle() : "";
        return new StringBuffer().append("LayerInfo ").append(name).toString();
    }

    /**
     * Erasure makes the cast to `T` unchecked, so a checked `Throwable` escapes without being
     * declared; the `RuntimeException` return type lets callers write `throw rethrow(x)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
