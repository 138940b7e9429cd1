package unnamed;

/**
 * State for tracing a listener's position along a route.
 */
public final class RouteStepIterator implements RouteStep {

	private Cursor position;

	private HeadingTracker sourceRoute;

	private HeadingTracker targetRoute;

	private Cursor listener;

	private SegmentIterator currentIterator;

	public RouteStepIterator(
		HeadingTracker target,
		Cursor listener) {
		// The target position is copied before the reset, so the stopping point survives it.
		this.position = new Cursor(target.position);
		this.targetRoute = target;
		target.reset();
		this.listener = listener;
		// A fresh tracker on the same store replays the route from its start.
		this.sourceRoute =
			new HeadingTracker(target.position.store);

		// update position on entire route
		this.currentIterator =
			new SegmentIterator(
				sourceRoute,
				sourceRoute.position,
				Integer.MAX_VALUE);

	}

	public final boolean isBusy() {

		while (currentIterator.isBusy() && sourceRoute.isSettled()) {

			// test if source has reached the target position
			Cursor reached = sourceRoute.position;
			boolean passed;
			// Compares page, then item, then offset; equal counts as reached.
			if (reached.pageIndex != position.pageIndex) {
				passed = reached.pageIndex > position.pageIndex;
			} else if (reached.itemIndex != position.itemIndex) {
				passed = reached.itemIndex > position.itemIndex;
			} else {
				passed = reached.offset >= position.offset;
			}

			// Returns while the target still holds the last state before the stopping point.
			if (passed) {

				// hand target anchor to listener
				this.listener.copyFrom(
					this.targetRoute.anchor);

				// pause
				return true;

			}

			// adopt source state as new target state
			targetRoute.position.copyFrom(sourceRoute.position);
			targetRoute.anchor.copyFrom(sourceRoute.anchor);
			targetRoute.marker.copyFrom(sourceRoute.marker);
			targetRoute.state = sourceRoute.state;

			// Each step restarts the iterator from the source's new position.
			this.currentIterator =
				new SegmentIterator(
					sourceRoute,
					sourceRoute.position,
					Integer.MAX_VALUE);
		}

		return false;
	}

	private RouteStepIterator() {
	}

}
