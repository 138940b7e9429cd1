/*
 * Drives turn-by-turn display for a route. Script calls build a route request from two parsed
 * endpoints. Route events then create a RouteController over the returned Route and attach it to
 * the map's first RouteLayer. On a load event, or when stepping with showNext or showPrevious,
 * applyVisibility recentres and rotates the map on the current step and shows a direction icon and
 * street name. Five direction icons load asynchronously and arrive through event. Until they do, a
 * text arrow stands in for the icon.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

public final class RouteGuidance extends LayerInfo implements ResultListener {
    private final MapComponent mapContext;
    private final RouteLayer routeLayer;
    private Image forwardIcon;
    private Image left45Icon;
    private Image right45Icon;
    private Image left90Icon;
    private Image right90Icon;
    /**
     * Null until a route has been displayed. Every method that uses it checks for null first.
     */
    private RouteController routeCursor;
    /**
     * Set by the step methods so the next applyVisibility shows the direction banner.
     * applyVisibility clears it again.
     */
    private boolean routeActive;
    /**
     * Lets the first applyVisibility after a new route recentre the map even though no step method
     * has run.
     */
    private boolean firstUpdate;
    private final DocumentLoader imageLoader;

    public RouteGuidance(LookupTable lookup, MapComponent mapComponent, DocumentLoader loader) {
        super(lookup);
        imageLoader = loader;
        mapContext = mapComponent;
        // Takes the first RouteLayer among the overlays. If there is none, routeLayer stays null
        // and applyVisibility returns without moving the map.
        Enumeration iter = mapContext.mapContext.getMapView().overlays.elements();

        RouteLayer found = null;
        while (iter.hasMoreElements()) {
            Object overlay = iter.nextElement();
            if (overlay instanceof RouteLayer) {
                found = (RouteLayer) overlay;
                break;
            }
        }

        routeLayer = found;
        if (routeLayer != null) {
            addLayer(routeLayer, null);
        }

        routeCursor = null;
        routeActive = false;
        firstUpdate = true;
        // Each request uses its file name as the id, and event matches that id by reference
        // against the same literals to store the image.
        findLayer("forward.png");
        findLayer("left45.png");
        findLayer("right45.png");
        findLayer("left90.png");
        findLayer("right90.png");
        removable = false;
    }

    private void findLayer(String name) {
        String url = App.getSymbolsUrl() + "/" + name;
        imageLoader.loadImageDefault(url, this, name);
    }

    /**
     * Moves the cursor through cancelRoute and redraws only if the cursor is still ready
     * afterwards. Without a ready cursor nothing happens.
     */
    public final void showNext(MapLayerController controller) {
        try {
            if (routeCursor == null) return;
            if (!routeCursor.isReady()) return;
            routeActive = true;
            routeCursor.cancelRoute();
            if (routeCursor.isReady()) {
                applyVisibility();
                mapContext.refresh();
            }
        } catch (ServiceException ex) {
            Logger.error("Failed to use route iterator", ex);
        }
    }

    /**
     * Same flow as showNext, but moves the cursor with advance.
     */
    public final void showPrevious(MapLayerController controller) {
        try {
            if (routeCursor == null) {
                return;
            } else if (!routeCursor.isReady()) {
                return;
            } else {
                routeActive = true;
                routeCursor.advance();
                if (routeCursor.isReady()) {
                    applyVisibility();
                    mapContext.refresh();
                }

            }
        } catch (ServiceException ex) {
            Logger.error("Failed to use route iterator", ex);
        }
    }


    private void applyVisibility() {
        if (!routeCursor.isReady()) return;
        // After the first update, only a step method's flag lets the map move, so repeated load
        // events do not keep recentring it.
        if (!firstUpdate && !routeActive) return;
        if (routeLayer == null) return;

        // The centre is the first point of the current step. An invalid iterator leaves that
        // coordinate at 0.
        double mapX = 0;
        RoutePosition iter = routeCursor.routeIterator;
        if (iter.isValid()) {
            RouteTable table2 = iter.currentSegment();
            mapX = table2.getXs()[table2.getPointStart(iter.index)];
        }

        double mapY = 0.0D;
        iter = routeCursor.routeIterator;
        if (iter.isValid()) {
            RouteTable table1 = iter.currentSegment();
            mapY = table1.getYs()[table1.getPointStart(iter.index)];
        }

        GeoMap map = mapContext.mapContext.getMapView();
        double mapScale = map.scale;
        RouteLayer layer = routeLayer;
        // Converts route units to map units. For example, layer scale 1000, timeBase 10 and a map
        // scale of 2^33 give 1000 / 10 / 2 = 50. The cast to double keeps the first division from
        // truncating.
        double scale = (double) layer.scale / layer.timeBase / (mapScale / (1 << 16) / (1 << 16));
        mapX *= scale;
        mapY *= scale;
        int zoomPercent = map.getZoomPercent();
        int angle;
        if (routeCursor == null) {
            angle = 0;
        } else if (routeActive) {
            // While stepping, the heading comes from the cursor's getDistance. With the 90
            // subtracted below, a value of 30 gives a rotation of -30.
            angle = -routeCursor.getDistance() + 90;
        } else {
            int x = routeCursor.routeTracker.getPoint().dx;
            // Otherwise the heading is the angle of the tracker point's offset. The y part is
            // first scaled by the view's zoom factors, using long arithmetic so the products do
            // not overflow int.
            int y = (int) ((long) routeCursor.routeTracker.getPoint().dy * mapContext.mapContext.getMapView().zoomExtent * mapContext.mapContext.getMapView().zoomFactorY / ((long) mapContext.mapContext.getMapView().zoomValue * mapContext.mapContext.getMapView().zoomFactorX));
            angle = FixedMath.toInt(FixedMath.toDegrees(FixedMath.atan2(FixedMath.fromInt(x), FixedMath.fromInt(y))));
        }

        angle -= 90;
        MapComponent comp = mapContext;
        int rotation = angle;
        int centerX = (int) mapX;
        int centerY = (int) mapY;
        // With animation on, the navigator receives the target; otherwise the view is set at once
        // and repainted.
        if (mapContext.settings.getBooleanMember("animate", true)) {
            comp.navigator.update(centerX, centerY, zoomPercent, rotation);
        } else {
            comp.mapContext.getMapView().setCenterX(centerX);
            comp.mapContext.getMapView().setCenterY(centerY);
            comp.mapContext.getMapView().setZoomPercent(zoomPercent);
            comp.mapContext.getMapView().setRotation(rotation);
            comp.mapContext.repaint();
        }

        if (routeActive) {
            if (routeCursor == null) return;
            if (!routeCursor.isReady()) return;
            int error = routeCursor.getBearingError();
            // Bearing error picks the icon. Values below -65 use left90, -65 to -11 use left45,
            // -10 to 10 use forward, 11 to 65 use right45, and above 65 use right90. For example,
            // -30 selects left45 with "<- ".
            Object[] array = error < -65 ? new Object[]{left90Icon, "<- "} : (error < -10 ? new Object[]{left45Icon, "<- "} : (error > 65 ? new Object[]{right90Icon, "-> "} : (error > 10 ? new Object[]{right45Icon, "-> "} : new Object[]{forwardIcon, "^ "})));
            Image icon = (Image) array[0];
            // The arrow text is used only while the icon has not loaded. The reference test below
            // works because the loaded case yields this exact "" literal.
            String prefix = (String) (icon == null ? array[1] : "");
            RouteController cursor = routeCursor;
            // At the end of the route the text is "Destination". If the iterator is invalid the
            // text is null.
            String text = (cursor.routeIterator.isAtEnd() ? "Destination" : (cursor.routeIterator.isValid() ? cursor.routeIterator.currentName() : null));
            if (prefix != "") {
                text = prefix + text;
            }

            App.getInstance().getScreen().showDirection(text, (routeCursor.routeTracker.isValid() ? routeCursor.routeTracker.currentName() : null), icon, (int) mapX, (int) mapY);
        }

        // Both flags are cleared, so later calls do nothing until a step method or a new route
        // sets one again.
        firstUpdate = false;
        routeActive = false;
    }

    /**
     * Image events fill the icon fields. Other events are matched by reference on their id or
     * type.
     */
    public final void event(Object type, Object id, Object eventData, Object callbackObj) {
        if (type == DataLoader.imageEvent) {
            if (id == "forward.png") {
                forwardIcon = (Image) callbackObj;
                return;
            }
            if (id == "left45.png") {
                left45Icon = (Image) callbackObj;
                return;
            }
            if (id == "right45.png") {
                right45Icon = (Image) callbackObj;
                return;
            }
            if (id == "left90.png") {
                left90Icon = (Image) callbackObj;
                return;
            }
            if (id == "right90.png") {
                right90Icon = (Image) callbackObj;
                return;
            }
        } else {
            String msgStr;

            if (id == "display route event id") {
                long[] coords = (long[]) callbackObj;
                long startX = coords[0];
                long startY = coords[1];
                msgStr = (String) eventData;
                // Error replies show a message instead of a route. "No route available" maps to
                // code 43 with no text. Any other error shows the reply minus its first eight
                // characters, which are the seven-character marker and the one after it.
                if (msgStr.startsWith("!ERROR!")) {
                    boolean noRoute = msgStr.indexOf("No route available") >= 0;
                    int code = noRoute ? 43 : 2;
                    String msg = noRoute ? null : msgStr.substring(8);
                    App.getInstance().showMessage(2, code, msg, 1);
                    return;
                }
                // Centres the view on the start coordinates before the route arrives, using the
                // view's own scale.
                mapContext.mapContext.getMapView().setCenterX((int) (Layout.fixedDivide(startX << 8, mapContext.mapContext.getMapView().scale) >> 32));
                mapContext.mapContext.getMapView().setCenterY((int) (Layout.fixedDivide(startY << 8, mapContext.mapContext.getMapView().scale) >> 32));
                mapContext.mapContext.getMapView().setZoomPercent(4000);
                Route newRoute = new Route(App.getBaseUrl(), msgStr.trim());
                // A new Route resets firstUpdate and replaces the controller. routeActive is
                // cleared so no direction banner shows until the user steps.
                firstUpdate = true;
                newRoute.addListener(this);
                routeCursor = new RouteController(newRoute);
                routeCursor.startRoute();
                routeActive = false;
                Account.getInstance().sendExitTick();
                RouteLayer layer = routeLayer;
                RouteController cursor = routeCursor;
                Route route = newRoute;
                RouteLayer layer2 = layer;
                // The layer shares this route and controller. Because routeCursor was just
                // assigned, the fallback controller is not built here.
                if (layer != null) {
                    layer.routeState = route;
                    layer2.cursor = cursor != null ? cursor : new RouteController(layer2.routeState);
                }
                return;
            }
            if (id == "route data loaded") {
                applyVisibility();
                mapContext.refresh();
                return;
            }
            // A loaded route is handed back through callSerially as "route data loaded", and that
            // branch then recentres and refreshes.
            if (type == Route.ROUTE_LOADED_EVENT) {
                App.getInstance().callSerially(DataLoader.dataEvent, "route data loaded", null, null, this);
            }
        }

    }

    public final void error(Object type, Object id, Object errorData, String msg) {
        super.error(type, id, errorData, msg);
    }

    /**
     * Accepts "[GPS", "[MAP" or "[HOME" keywords directly after the bracket, or an "[x,y]" pair.
     * GPS gives the last fix only if it is recent. MAP gives the view centre and HOME the
     * handler's home point. Each value is multiplied by the same factor into longs.
     */
    private static long[] parseLocation(String name, boolean isStart) {
        try {
            LocationLayer handler = App.getInstance().getHandler();
            long[] coords = new long[2];
            int open = name.indexOf(91);
            int comma = name.indexOf(44, open);
            long[] result;
            // 91 and 44 are the '[' and ',' characters. A keyword is looked for only when there is
            // a bracket and no comma.
            if (open != -1 && comma == -1) {
                if (name.indexOf("GPS", open) == open + 1) {
                    LocationProvider2 provider = LocationProvider2.getInstance();
                    if (provider.getLastFix() != null && provider.hasRecentFix()) {
                        GpsFix fix = provider.getLastFix();
                        coords[0] = (long) (fix.longitude * 16777216.0);
                        coords[1] = (long) (fix.latitude * 16777216.0);
                        result = coords;
                        return result;
                    }

                    // A GPS keyword with no recent fix yields an empty array, which gets a
                    // different error text from an unrecognised name.
                    result = new long[0];
                } else if (name.indexOf("MAP", open) == open + 1) {
                    coords[0] = (long) (handler.mapView.fromFixedPoint(handler.mapView.mapContext.getMapView().centerX) * 16777216.0);
                    coords[1] = (long) (handler.mapView.fromFixedPoint(handler.mapView.mapContext.getMapView().centerY) * 16777216.0);
                    result = coords;
                    return result;
                } else if (name.indexOf("HOME", open) == open + 1) {
                    coords[0] = (long) (handler.homeX * 16777216.0);
                    coords[1] = (long) (handler.homeY * 16777216.0);
                    result = coords;
                    return result;
                } else {
                    result = null;
                }
            } else {
                // For a pair, x is the text between the bracket and the comma, and y is everything
                // after the comma.
                if (open != -1 && comma != -1) {
                    coords[0] = FixedMath.parse(name.substring(open + 1, comma));
                    coords[1] = FixedMath.parse(name.substring(comma + 1));
                    return coords;
                }

                result = null;
            }

            // The start or end message is chosen by isStart, and the cause message by whether the
            // name was unrecognised (null) or the fix was missing (empty). Both raise a
            // CodedException with code 2.
            if (result == null || result.length <= 0) {
                String msg1 = Messages.getMessage(isStart ? 61 : 62);
                String msg2 = Messages.getMessage(result == null ? 63 : 49) + ".";
                String msg3 = Messages.getMessage(64);
                throw new CodedException(msg1 + " " + msg2 + " " + msg3, 2);
            } else {
                return result;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds "name [x,y]" (or just the name when x is empty), writes it to the from or to field,
     * and reloads.
     */
    private void setEndpoint(ScriptObject params, boolean isStart) {
        String pointName = params.getStringMember("name", "");
        String lat = params.getStringMember("x", "");
        String lng = params.getStringMember("y", "");
        String formatted = String.valueOf(pointName) + ((lat.length() > 0 ? " [" + lat + ',' + lng + ']' : ""));
        // String.valueOf never returns null here, so this check only catches an empty name with an
        // empty x.
        if (formatted == null || formatted.length() == 0) {
            App.getInstance().showMessage(0, 42, (String) null, 0);
            return;
        }

        source.getField(isStart ? "from" : "to").setText(formatted);
        App.getInstance().reload();
    }

    /**
     * Method names are compared by reference, so callers must pass the same literal constants.
     * Unknown names go to the superclass.
     */
    public final ScriptObject callMethod(String methodName, ScriptObject params, ScriptObject callbackObj) {
        ScriptObject result = this;
        if (methodName == "create") {
            String from = params.getStringMember("from", "");
            String to = params.getStringMember("to", "");
            boolean walking = params.getBooleanMember("walking", false);
            long[] startCoords = parseLocation(from, true);
            long[] endCoords = parseLocation(to, false);
            long startX = startCoords[0];
            long startY = startCoords[1];
            long endX = endCoords[0];
            long endY = endCoords[1];
            String baseUrl = App.getBaseUrl();
            String endpoint = baseUrl + "/RaveGeoRouteServer10/GenerateRoute";
            // Both points are sent as x;y pairs. The walking flag adds the pedestrian transport
            // parameter.
            String args = "scheme=G1&startPoint=" + FixedMath.toString2(startX) + ";" + FixedMath.toString2(startY) + "&endPoint=" + FixedMath.toString2(endX) + ";" + FixedMath.toString2(endY) + (walking ? "&transp=pedestrian" : "");
            RouteListener listener = new RouteListener(startX, startY, this);
            DataLoader.getInstance().requestPost(endpoint, args, false, listener, "route generated event id");
        } else if (methodName == "routeFrom") {
            setEndpoint(params, true);
        } else if (methodName == "routeTo") {
            setEndpoint(params, false);
        } else if (methodName == "length") {
            int distance = routeCursor != null ? routeCursor.map.getTotalLength() : 0;
            // Metres above 999 become kilometres with one decimal, for example 12345 gives
            // "12.3km", while 850 gives "850m".
            String distText = distance > 999 ? distance / 1000 + "." + distance % 1000 / 100 + "km" : distance + "m";
            result = new StringValue(distText);
        } else if (methodName == "time") {
            int minutes = routeCursor != null ? routeCursor.map.getTotalTime() / 60 : 0;
            // Total seconds become hours and minutes without padding, for example 3725 seconds
            // gives 62 minutes, shown as "1:2".
            String timeText = minutes / 60 + ":" + minutes % 60;
            result = new StringValue(timeText);
        } else {
            result = super.callMethod(methodName, params, callbackObj);
        }

        return result;
    }

    // Rethrows any throwable without requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets any throwable pass as is, and the RuntimeException return type
        // lets callers write throw.
        throw (T) thrown;
    }
}
