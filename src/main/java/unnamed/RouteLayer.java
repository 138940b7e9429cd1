/*
 * Draws a Route as projected polylines, with optional start and end marker images. The script
 * constructor builds a RouteClient from server settings, reads line style, starts loading a route
 * by id and posts marker image requests with this layer as listener. The other constructor sets a
 * fixed style and no loader. draw picks a detail level from the projection resolution and asks the
 * route to load missing segments inside the view. It draws the segments it has, with an optional
 * outline pass. Marker images arrive through event and error, matched by hint.
 */
package unnamed;

public final class RouteLayer extends MapObject implements ResultListener {

	private static final Logger log = Logger.forName("prirotor.map.RouteLayer");
	private final	GeoResources	host;
	private final	int	distanceThreshold;  // threshold for detailed geometry
	private final	int	lineColor;
	private final	int	outlineColor;
	private final	int	lineWidth;

	private double scale	=	1.0;
	private ImageBuffer startMarker;
	private ImageBuffer endMarker;
	private Route routeModel;
	private RouteClient routeLoader;

	/**
	 * The type argument is ignored.
	 */
	public RouteLayer(GeoResources caps, byte type) {
		this(caps);
	}

	/**
	 * Fixed style with width 5 and a nonzero outline color; no route loader is created, so a route
	 * only arrives through setRouteModel.
	 */
	private RouteLayer(GeoResources caps) {
		super("Route");
		this.host = caps;
		this.distanceThreshold = 25000 * 10;
		this.lineColor = 0xaad21d61;
		this.outlineColor = 0xff4a8e;
		this.lineWidth = 5;
		this.routeModel = null;
		this.startMarker = null;
		this.endMarker = null;
	}

	/**
	 * serverUrl wins; without it the URL is url + "/" + servername + "/", and servername has a
	 * default.
	 */
	public RouteLayer(final XmlNode script, final GeoResources caps) {
		super(script);
		host = caps;
		distanceThreshold = 25000 * 10;
		// init route loader
		String	url	=	script.getStringOr("serverUrl", null);
	
		if (url == null) {
			final String codeBase = script.getStringOr("url", "");
			final String servername = script.getStringOr("servername", "RaveGeoRouteServer10");
			url = codeBase + "/" + servername + "/";
		}
	
		final String scheme = script.getStringOr("scheme", null);
		final double xFactor = script.getDouble("xFactor", 1e-05);
		final double yFactor = script.getDouble("yFactor", 1e-05);
		routeLoader = new RouteClient(url, scheme, xFactor, yFactor, host.store);
		// Sets scale to 1e-05, which both getZoomFactor and getSizeFactor return.
		resetScale();
	
		lineWidth = script.getInt("width", 1);
		lineColor = ObjectLayer.parseColor(script, "color", 0xff0000);
		// An outline color of 0 turns off the second drawing pass in draw.
		outlineColor = 0;
		final String routeId = script.getStringOr("routeId", "");
	
		// Only a non-empty routeId starts a load; the RouteListener gets this layer and the id.
		if (routeId != null && !routeId.equals("")) {
			routeLoader.load(routeId, new RouteListener(this, routeId));
		}

		String startImage = script.getStringOr("startImage", "");
		if (startImage.length() > 0) {
			// The string literal passed last is matched with == in event and error; Java interns
			// literals, so the same literal compares equal there.
			host.cache.post(startImage, startImage, (byte) 1, this, "i:pinlime.png");
		}
	
		String endImage = script.getStringOr("endImage", "");
		if (endImage.length() > 0) {
			host.cache.post(endImage, endImage, (byte) 1, this, "i:pinred.png");
		}
	}

	public final double getZoomFactor() {
		return scale;
	}

	public final double getSizeFactor() {
		return scale;
	}

	public final void resetScale() {
		scale = 1e-05;
	}

	public final void setRouteModel(final Route theRoute, RouteIterator iterator) {
		routeModel = theRoute;
		if (iterator == null)
			iterator = new RouteIterator(routeModel);
	}

	/**
	 * Converts the route coordinate to screen coordinates before drawing the image at that point.
	 */
	private void drawMarker(final GraphicsPainter g, final ImageBuffer marker, int x, int y) {
		final int[] offset = new int[] { 0,
				0 };
		projectPoint(x, y, offset);
		g.drawImage(marker, offset[0], offset[1], 3);
	}

	/**
	 * Runs while holding this layer's lock and, during the segment loop, the route's lock.
	 */
	public final synchronized void draw(final GraphicsPainter canvas) {
		int[] w = new int[4];
		if (routeModel == null) {
			return;
		}
	
		projection.getViewport(w);
	
		// w holds the viewport and is converted in place; entries 0-1 become the minimum and 2-3
		// the maximum corner passed to loadInBounds.
		projection.projectBounds(w);
	
		final int[] minbounds = new int[] {
				w[0],
				w[1]
		};
		final int[] maxbounds = new int[] {
				w[2],
				w[3]
		};
	
		synchronized (routeModel) {
	
			// Level 0 while the resolution is below distanceThreshold (250000), level 1 at or
			// above it.
			final int level = projection.getResolution() < distanceThreshold ? 0 : 1;
			final int nsegs = routeModel.getSegmentCount(level);
	
			for (int i = 0; i < nsegs; i++) {
				final RoutePart segm = routeModel.getSegment(level, i, false);
				// A missing segment asks the route to load everything at this level inside the
				// view box; nothing is drawn for it in this pass.
				if (segm == null) {
					// need to load segment
					routeModel.loadInBounds(level, minbounds[0], minbounds[1], maxbounds[0], maxbounds[1]);
				} else {
	
					// draw segment in route layer's line style
					final int[] px = segm.getXCoords();
					final int[] py = segm.getYCoords();
					canvas.setColor(lineColor);
		
					// Empty segments are skipped before px[0] is read.
					if (px.length == 0) {
						continue;
					}
		
					final int[] offset = new int[] { 0, 0};
					projectPoint(px[0], py[0], offset);
		
					int[] tmp = new int[] { 0,0 };
					final PointArray pts = new PointArray();
					pts.setDimension(2);
					pts.setCount(px.length);
					pts.setPoint(0, offset);
					for (int j = 1; j < px.length; j++) {
						projectPoint(px[j], py[j], tmp);
						pts.setPoint(j, tmp);
					}
		
					canvas.setColor(lineColor);
					// drawMode carries the line width for the main stroke.
					canvas.drawMode = lineWidth;
					canvas.drawPolyline(pts);
		
					// The outline is redrawn 1 wide over the same points, only for lines wider
					// than 1 with a nonzero outline color.
					if (lineWidth > 1 && outlineColor != 0) {
						canvas.setColor(outlineColor);
						canvas.drawMode = 1;
						canvas.drawPolyline(pts);
					}
		
					// The start marker sits on the first point of segment 0 and the end marker on
					// the last point of the final segment.
					if (startMarker != null && i == 0) {
		
						drawMarker(canvas, startMarker, px[0], py[0]);
					}
		
					if (endMarker != null && i == nsegs - 1) {
		
						drawMarker(canvas, endMarker, px[px.length - 1], py[py.length - 1]);
					}
		
				}
			}
		}
	}

	public final boolean hasContent() {
		return false;
	}

	public final void pick(int x, int y, int width, int height, ObjectList result) {

	}

	public final void updateState(final boolean hasFocus, final ResultListener caps) {

	}

	/**
	 * Copies x,y into point and projects it in place, so point is both input and output.
	 */
	private void projectPoint(int x, int y, int[] point) {
		point[0] = x;
		point[1] = y;
		projection.project(point, point);
	
	}

	/**
	 * Marker images arrive here and the hint selects which marker the delivered image replaces.
	 */
	public final void event(final Object rid, final Object hint, final Object cookie, final Object detail) {
		if (hint == "i:pinlime.png") {
			startMarker = (ImageBuffer) detail;
		}
		if (hint == "i:pinred.png") {
			endMarker = (ImageBuffer) detail;
		}
	}

	/**
	 * When a marker image fails, that marker takes the other marker's current image, which may
	 * still be null.
	 */
	public final void error(final Object rid, final Object details, final Object cookie, final String error) {
		if (details == "i:pinlime.png") {
			startMarker = endMarker;
		}
		if (details == "i:pinred.png") {
			endMarker = startMarker;
		}
	}

	public final void onDetach() {
		super.onDetach();
	}

	static Logger getLog() {
		return log;
	}

}
