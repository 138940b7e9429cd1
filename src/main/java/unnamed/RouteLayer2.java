package unnamed;

import java.util.Hashtable;

/**
 * Map layer that implements route search and navigation.
 */
public final class RouteLayer2 extends MapLayer implements ResultListener,
		RouteCallback {

	/**
	 * Main component reference.
	 */
	private final MapComponent owner;

	/**
	 * Route layer related.
	 */
	private final RouteLayer routeSource;

	/**
	 * Forward icon.
	 */
	private ImageBuffer forwardIcon;

	/**
	 * Left 45 degrees icon.
	 */
	private ImageBuffer left45Icon;

	/**
	 * Right 45 degrees icon.
	 */
	private ImageBuffer right45Icon;

	/**
	 * Left 90 degrees icon.
	 */
	private ImageBuffer left90Icon;

	/**
	 * Right 90 degrees icon.
	 */
	private ImageBuffer right90Icon;

	/**
	 * Route-iteration object.
	 */
	private RouteIterator routeIterator;

	/**
	 * Location layer (for map center routing).
	 */
	private final LocationLayer mapSource;

	/**
	 * Canvas UI.
	 */
	private final ServerClient display;

	/**
	 * Layer navigation.
	 */
	private final LayerManager navigator;

	/**
	 * User route overlay (for setting up route details).
	 */
	private final LayerModeView mapLayer;

	/**
	 * Route client.
	 */
	private final RouteClient routeRequest;

	/**
	 * Will we have to push 'next' position.
	 */
	private boolean pending = true;

	/**
	 * Flag indicating whether icons were requested.
	 */
	private volatile boolean routeRequested = false;

	/**
	 * Creates a new route layer.
	 *
	 * @param d   display
	 * @param ml  map layer
	 * @param n   nav-iface
	 * @param mc  map component
	 * @param lss location source
	 */
	public RouteLayer2(final ServerClient d, final LayerModeView ml,
					   final LayerManager n, final MapComponent mc,
					   final LocationLayer lss) {
		super(mc, d, false, "route layer");

		/* Save instances. */
		this.navigator = n;
		this.display = d;
		this.mapSource = lss;
		this.mapLayer = ml;
		this.owner = mc;

		/* Find route layer. */
		RouteLayer rsc = null;
		// Uses the first RouteLayer in the map's layer list. routeSource stays null when there is
		// none.
		for (int i = 0, l = this.owner.layers.map.layers.size(); i < l; ++i) {
			if (this.owner.layers.map.getLayer(i) instanceof RouteLayer) {
				rsc = (RouteLayer)
						this.owner.layers.map.getLayer(i);
				break;
			}
		}

		this.routeSource = rsc;
		if (this.routeSource != null) {
			this.addItem(this.routeSource);
		}

		this.routeIterator = null;

		/* Prepare route request */
		this.routeRequest =
				new RouteClient(AppScriptHandler.getBaseUrl()
						+ "/RaveGeoRouteServer10/", "G1",
						d.geoResources.store);
	}

	/**
	 * Request icon image.
	 *
	 * @param id icon ID
	 */
	private void requestIcon(final String id) {
		final String root = AppScriptHandler.getSymbolsUrl();
		final String uri = root + '/' + id;
		// Icons are square, 32 units scaled to the screen.
		final int size = GuiCanvas.getInstance().scaleToScreen(32);

		ImageLoader.loadSized(uri, id, size, size, 1, this);
	}

	/**
	 * Called when the requested route has been loaded.
	 *
	 * @param route route
	 */
	public void onResult(final Route route) {
		/* Add listener. */
		route.addListener(this);

		/* Create iterator and fire event. */
		this.routeIterator = new RouteIterator(route);
		// Only the first route load marks the route as changed and ticks the model.
		if (!this.display.sessionManager.routeChanged) {
			this.display.sessionManager.routeChanged = true;
			this.display.sessionManager.tick(false, true);
		}

		/* Pass iterator. */
		if (this.routeSource != null) {
			this.routeSource.setRouteModel(route, this.routeIterator);
		}

		this.getLayerPage().hideShowAction();
	}

	/**
	 * Called when the route request failed.
	 *
	 * @param e exception
	 */
	public void onError(final Exception e) {
		/* Show the last line of service exceptions. */
		if (e instanceof ServiceException) {
			// Only the last line of a service error's message is shown. Other exceptions are not
			// shown.
			final String[] lines =
					StringUtil.split(e.getMessage(), '\n');
			final String msg = lines[lines.length - 1];
			GuiCanvas.getInstance().showQuestionDialog(2, 2, msg, 1);
		}
	}

	/**
	 * Map mode's previous key: moves the route iterator back one step and updates the position.
	 *
	 * @return <code>true</code> if succeeded
	 */
	public boolean selectPrevious() {
		try {
			/* Check. */
			if (!this.isRouteReady()) {
				return false;
			}

			this.routeIterator.startNavigation();
			return this.selectCurrent();
		} catch (final DataFormatException e) {
			DebugCanvas.logException("Failed to use route iterator", e);
			return false;
		}
	}

	/**
	 * Map mode's next key: moves the route iterator on one step and updates the position.
	 *
	 * @return <code>true</code> if succeeded
	 */
	public boolean selectNext() {
		try {
			/* Check. */
			if (!this.isRouteReady()) {
				return false;
			}

			this.routeIterator.startRoute();
			return this.selectCurrent();
		} catch (final DataFormatException e) {
			DebugCanvas.logException("Failed to use route iterator", e);
			return false;
		}
	}

	/**
	 * Shows the current step on the map (map mode's current-object key), also when route data
	 * has come.
	 *
	 * @return <code>true</code> if the position was updated
	 */
	public boolean selectCurrent() {
		/* Check whether we have route. */
		if (this.routeIterator == null) {
			return false;
		}
		if (!this.routeIterator.isReady()) {
			// Marks the update as owed, so the next "route data loaded" event retries it.
			this.pending = true;
			return false;
		}

		if (this.isRouteReady() && this.routeSource != null) {
			/* Get current position. */
			final GeoMap m = this.owner.layers.map;
			final double posX =
					this.routeIterator.routeGr.position.getRange().pointX *
							this.routeSource.getZoomFactor();
			final double posY =
					this.routeIterator.routeGr.position.getRange().pointY *
							this.routeSource.getSizeFactor();
			final int zoom = m.transform.getResolution();

			/* Set timestamp. */
			this.display.lastTimestamp = System.currentTimeMillis();

			/* Compute direction in degrees. */
			final int direction;
			if (this.isRouteReady()) {
				if (this.routeIterator.startJd.isReady()) {
					final double scale = PathPoint.cosForIndex(
							this.routeIterator.startJd.getRange().pointY,
							this.routeIterator.context);
					// 57.29577951308232 is 180/π, which turns radians into degrees. atan2 takes
					// the x term first, so 0 points along +y, and equal x and y terms give 45.
					direction = (int) (57.29577951308232 * MapElement.atan2Approx(
							this.routeIterator.startJd.getRange().dirX * scale,
							this.routeIterator.startJd.getRange().dirY));
				} else if (this.routeIterator.routeGr.hasSegment()) {
					direction = this.routeIterator.routeGr.segment.getHeading();
				} else {
					direction = 0;
				}
			} else {
				direction = 0;
			}

			/* Move the map, animated if enabled. */
			if (this.owner.appState.mapSettings.getBool("animate", true)) {
				this.owner.animator.startRender(posX, posY, zoom, direction);
			} else {
				this.owner.layers.map.setCenterX(posX);
				this.owner.layers.map.setCenterY(posY);
				this.owner.layers.map.setGeoWidthInPixels(zoom);
				this.owner.layers.map.setRotation(direction);
				this.owner.layers.requestRepaint();
			}

			/* Get current score. */
			final int sign = !this.routeIterator.routeGr.hasSegment() ? 0
					: this.routeIterator.routeGr.getTurnAngle();

			/* Choose icon and the text sign used when the icon is missing. */
			final ImageBuffer icon;
			final String preSign;
			// Turn-angle thresholds work as follows. Below -65 or above 65 picks a 90-degree icon.
			// From -65 to -11 or 11 to 65 picks a 45-degree one, and -10 to 10 means forward. For
			// example, -30 gives left45 and "<- ".
			if (sign < -65) {
				icon = this.left90Icon;
				preSign = "<- ";
			} else if (sign < -10) {
				icon = this.left45Icon;
				preSign = "<- ";
			} else if (sign > 65) {
				icon = this.right90Icon;
				preSign = "-> ";
			} else if (sign > 10) {
				icon = this.right45Icon;
				preSign = "-> ";
			} else {
				icon = this.forwardIcon;
				preSign = "^ ";
			}

			// The distance is the host position minus the start position, shown in metres.
			String label = this.routeIterator.getLastName() + ", "
					+ (this.routeIterator.routeGr.position.getDistance()
					- this.routeIterator.startJd.getDistance())
					+ "m";
			// The text arrow is added only while the icon has not arrived.
			if (icon == null) {
				label = preSign + label;
			}
			getMapMode().showObject(
					label,
					this.routeIterator.getFirstName(),
					icon != null ? icon.image : null,
					posX,
					posY,
					false);
		}

		// This is reached only with a ready iterator, so pending is cleared only after a real
		// update.
		this.pending = false;
		return true;
	}

	/**
	 * Checks whether there is a route drawn.
	 *
	 * @return <code>true</code> if so
	 */
	public boolean hasRoute() {
		if (this.routeIterator != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get end points.
	 *
	 * @return endpoints (beginning/end)
	 */
	public String[] getEndpoints() {
		if (!this.isRouteReady()) {
			return null;
		} else {
			return new String[]{this.routeIterator.getLastName(),
								this.routeIterator.getFirstName()};
		}
	}

	/**
	 * Handles icon loading and route loading events.
	 */
	public void event(final Object provider, final Object tag, final Object oldState,
					  final Object newState) {
		if (provider == DataLoader.IMAGE_EVENT) {
			final ImageBuffer img = (ImageBuffer) newState;
			// Tags are compared by reference. This works because requestIcon passes the same
			// literal as both id and tag, and Java interns string literals.
			if (tag == "forward.svg") {
				this.forwardIcon = img;
			} else if (tag == "left45.svg") {
				this.left45Icon = img;
			} else if (tag == "right45.svg") {
				this.right45Icon = img;
			} else if (tag == "left90.svg") {
				this.left90Icon = img;
			} else if (tag == "right90.svg") {
				this.right90Icon = img;
			}
		} else if (provider == "route data loaded") {
			// Retries only when an earlier update found the iterator not ready.
			if (this.pending) {
				this.selectCurrent();
			}
		} else if (provider == Route.ROUTE_LOADED_EVENT) {
			// The loaded event is reposted serially under the "route data loaded" name, so the
			// update runs in the deferred call handled by the branch above.
			DelayedEventCall.postSerially(this, "route data loaded",
					"route data loaded", null, null);
		}
	}

	/**
	 * Passes errors to the base layer.
	 */
	public void error(final Object provider, final Object tag, final Object stateObject,
					  final String errorText) {
		super.error(provider, tag, stateObject, errorText);
	}

	/**
	 * Parse location given.
	 *
	 * @param location location text
	 * @param from     flag
	 * @return endpoint
	 * @throws CodedException
	 */
	private double[] parseLocation(final String location, final boolean from)
			throws CodedException {
		final double[] point = new double[2];
		final int la = location.indexOf('[');
		final int lc = location.indexOf(',', la);

		/* Parse location values. */
		final double[] result;
		// Text without '[' is rejected. With '[' and a later ',', it is read as a literal "[x,y]",
		// taking the last character as the closer, so "Home [12.5,55.1]" gives 12.5 and 55.1.
		// Otherwise "[GPS" and "[MAP" select the sources below.
		if (la == -1 || lc != -1) {
			if (la == -1 || lc == -1) {
				result = null;
			} else {
				/* Literal given. */
				point[0] =
						Double.parseDouble(location.substring(la + 1, lc));
				point[1] =
						Double.parseDouble(location.substring(lc + 1,
								location.length() - 1));
				result = point;
			}
		} else if (location.indexOf("GPS", la) == la + 1) {
			/* We are using the last known fixes. */
			final GpsProvider gps = GpsProvider.getInstance();
			if (gps.getLastFix() == null || !gps.hasFreshFix()) {
				// An empty array, unlike null, means GPS without a fresh fix and selects a
				// different message below.
				result = new double[0];
			} else {
				final GpsFix fix = gps.getLastFix();
				point[0] = fix.longitude;
				point[1] = fix.latitude;
				result = point;
			}
		} else if (location.indexOf("MAP", la) == la + 1) {
			/* We are using the map center. */
			point[0] = this.mapSource.mapView.layers.map.centerX;
			point[1] = this.mapSource.mapView.layers.map.centerY;
			result = point;
		} else {
			result = null;
		}

		// Both failure kinds abort with code 2, and the message names the from or to endpoint.
		if (result == null || result.length <= 0) {
			/* Form error text. */
			final String t1 = UiStrings.getString(from ? 61 : 62);
			final String t2 = UiStrings.getString(result != null ? 49 : 63) + ".";
			final String t3 = UiStrings.getString(64);
			final String msg = t1 + " " + t2 + " " + t3;

			/* Abort. */
			throw new CodedException(msg, 2);
		}

		return result;
	}

	/**
	 * A routine that can be used to handle both 'from' and 'to' actions.
	 *
	 * @param params route position parameters
	 * @param from   flag
	 */
	private void addWaypoint(final ISObject params, final boolean from) {
		final String pos = params.getString("name", "");
		final String pX = params.getString("x", "");
		final String pY = params.getString("y", "");

		/* Append coordinates, if any. */
		final String w = pos;
		// Produces "name [x,y]", the literal form parseLocation reads back. Coordinates are added
		// only when x is present, and s is never null.
		final String s =
				w + (pX.length() > 0 ? " [" + pX + ',' + pY + ']' : "");

		/* Post. */
		if (s == null || s.length() == 0) {
			GuiCanvas.getInstance().showQuestionDialog(0, 42, null, 0);
		} else {
			final MapLayerController p = this.getLayerPage();
			final String l = from ? "from" : "to";

			/* Set value and flip. */
			p.layers.findElement(l).setValue(s);

			/* Select routing mode. */
			this.navigator.activate(this.navigator.findByName("route layer"));
			GuiCanvas.getInstance().switchToScreen(this.mapLayer);
		}
	}

	/**
	 * Looks up a route action or property by name.
	 *
	 * @param name      name
	 * @param namespace parameters
	 * @param known     known object
	 * @return result object
	 * @throws CodedException if a route endpoint can not be parsed
	 */
	public ISObject lookup(final String name, final ISObject namespace,
						   final ISObject known) throws CodedException {
		// Names are compared by reference, so callers must pass interned strings such as literals.
		if (name == "create") {
			final String fromText = namespace.getString("from", "");
			final String toText = namespace.getString("to", "");
			final boolean b = namespace.getBool("walking", false);

			/* Set up model. */
			final double[] from = this.parseLocation(fromText, true);
			final double[] to = this.parseLocation(toText, false);
			// parseLocation returns at least two values or throws, so these indexes are in range.
			final double startX = from[0];
			final double startY = from[1];
			final double endX = to[0];
			final double endY = to[1];
			boolean walking = b;

			/* Request turn icons once. */
			if (!this.routeRequested) {
				this.routeRequested = true;
				this.requestIcon("forward.svg");
				this.requestIcon("left45.svg");
				this.requestIcon("right45.svg");
				this.requestIcon("left90.svg");
				this.requestIcon("right90.svg");
			}
			DebugCanvas.logWithTag("requested route", null, null);
			if (this.routeIterator != null) {
				// The previous route's context is closed before a new request replaces it.
				this.routeIterator.context.close();
			}
			final Hashtable parms = new Hashtable();
			parms.put("startPoint", startX + ";" + startY);
			parms.put("endPoint", endX + ";" + endY);
			if (walking) {
				parms.put("transp", "pedestrian");
			}

			/* Send request asynchronously. */
			this.routeRequest.findRoute(parms, this);
		} else if (name == "routeFrom") {
			this.addWaypoint(namespace, true);
		} else if (name == "routeTo") {
			this.addWaypoint(namespace, false);
		} else if (name == "length") {
			/* Compute string. */
			final int dist;
			if (this.routeIterator != null) {
				dist = this.routeIterator.context.getTotalLength();
			} else {
				dist = 0;
			}
			// Above 999 the distance shows in km with one truncated decimal, so 12345 gives
			// "12.3km" while 999 gives "999m".
			final String route =
					dist > 999 ? dist / 1000 + "." + (dist % 1000 / 100) +
							"" + "km" : dist + "" + "m";

			/* Return as value. */
			return new StringValue(route);
		} else if (name == "time") {
			/* Compute string. */
			final int timeMin;
			if (this.routeIterator != null) {
				timeMin = this.routeIterator.context.getTotalTime() / 60;
			} else {
				timeMin = 0;
			}
			// Total time is in seconds and is truncated to minutes, so 3725 gives 62 minutes,
			// shown as "1:02".
			final String hStr = Integer.toString(timeMin / 60);
			final String mStr =
					(timeMin % 60) < 10 ? "" + "0" + timeMin % 60 :
							Integer.toString(timeMin % 60);
			final String route = hStr + ":" + mStr;

			/* Return as value. */
			return new StringValue(route);
		} else {
			/* Some other property. Return as-is. */
			return super.lookup(name, namespace, known);
		}

		// Action names return this layer after acting.
		return this;
	}

	/**
	 * Checks whether a route is present and ready.
	 *
	 * @return <code>true</code> if so
	 */
	private boolean isRouteReady() {
		if (this.routeIterator == null) {
			return false;
		} else {
			return this.routeIterator.isReady();
		}
	}

	/**
	 * Does nothing for this layer.
	 */
	protected void pushHistory() {
	}

	/**
	 * Releases the icons.
	 */
	public void reset() {
		/* Delete icons, if any. */
		disposeIcon(this.forwardIcon);
		disposeIcon(this.left45Icon);
		disposeIcon(this.right45Icon);
		disposeIcon(this.left90Icon);
		disposeIcon(this.right90Icon);
		this.forwardIcon = null;
		this.left45Icon = null;
		this.right45Icon = null;
		this.left90Icon = null;
		this.right90Icon = null;
		this.routeRequested = false;
	}

	/**
	 * Dispose of an icon.
	 *
	 * @param b buffer
	 */
	private static void disposeIcon(final ImageBuffer b) {
		if (b != null) {
			b.release();
		}
	}
}
