package unnamed;

/**
* handles routing logic for tracing listener along a route and fetching step information
*/
public final class RouteIterator implements ResultListener {

	public final Route context;

	public final Cursor startJd;

	public final HeadingTracker routeGr;

	private int maxStepCount;

	private RouteStep currentIterator;

	public RouteIterator(Route context) {
		this.context = context;

		this.startJd = new Cursor(this.context);

		this.routeGr =
			new HeadingTracker(this.context);

		// set max trail length to 20
		this.maxStepCount = 20;

		// add listener
		this.context.addListener(this);
	}

	/**
	* whether route information is available
	*/
	public synchronized final boolean isReady() {

		// test iterator
		if (context.isClosed()) {
			// A closed route always counts as ready.
			return true;
		}

		// An iterator that is not busy makes this false. A busy one is dropped, and readiness then
		// depends on the start cursor and the tracker.
		if (currentIterator != null) {
			if (!currentIterator.isBusy()) {
				return false;
			}
			currentIterator = null;
		}

		// test readyness
		return (this.startJd.isReady()
			&& this.routeGr.isSettled());

	}

	/**
	* start displaying route
	*/
	public synchronized final void startRoute()
		throws DataFormatException {

		// prepare iterator
		prepareRoute();

	}

	private synchronized void prepareRoute()
		throws DataFormatException {

		// test for load completion
		if (!isReady()) {
			throw new DataFormatException("RouteIterator not ready");
		}

		// set start position
		startJd.copyFrom(routeGr.position);

		// sanity - we are already at end !
		if (routeGr.position.isAtEnd()) {
			return;
		}

		// create an iterator for the rest of the route
		this.currentIterator =
			new SegmentIterator(
				routeGr, // target gr
				routeGr.position, // positioned at start - we want to reach end
				Integer.MAX_VALUE);

	}

	/**
	 * start tracing the listener along the route
	 */
	public synchronized final void startNavigation()
		throws DataFormatException {

		// test for load completion
		if (!isReady()) {
			throw new DataFormatException("RouteIterator not ready");
		}

		// sanity - nothing to trace from the start
		if (routeGr.position.isAtStart()) {
			return;
		}

		this.currentIterator =
			new RouteStepIterator(
				routeGr, // target gr
				startJd);
	}

	public final String getFirstName() {
		if (startJd.isReady()) {
			return startJd.getText();
		} else {
			return null;
		}
	}

	public final String getLastName() {
		if (routeGr.isReady()) {
			return routeGr.position.getText();
		} else {
			return null;
		}

	}

	/**
	* handler for route and location updates
	*/
	final public void event(
		Object eventType,
		Object handler,
		Object resource,
		Object data) {

		// route loaded -> notify processes waiting for route completion
		if (eventType == Route.ROUTE_LOADED_EVENT) {
			// notify waiters about completion
			notifyWaiters();
		}

		// notify listeners about position update
		else if (eventType == "position update callback message") {

			// return whether a new trail was obtained
			((Boolean[]) resource)[0] =
				new Boolean(updatePosition());
		}

	}

	/**
	* move listener along route.
	* @return whether trail was successfully fetched.
	*/
	private synchronized boolean updatePosition() {

		// get trail up to current
		SegmentIterator it =
			new SegmentIterator(
				routeGr, // target gr
				startJd, // positioned at start - we want to reach end
				this.maxStepCount);

		// Only an iterator that is not busy is kept. The result reaches the caller through the
		// first slot of the Boolean[] passed in event.
		if (it.isBusy()) {
			return true;
		} else {
			this.currentIterator = it;
			return false;
		}

	}

	private synchronized void notifyWaiters() {
		// Wakes threads waiting on this object's monitor once the route has loaded.
		notifyAll();
	}

	/**
	 * Errors from the route are ignored.
	 */
	public final void error(
		Object eventType,
		Object handler,
		Object source,
		String message) {
	}

}
