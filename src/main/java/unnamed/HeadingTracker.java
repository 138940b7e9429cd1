package unnamed;

/**
 * A position on a route together with the position before its last advance, from which the turn
 * at the position is taken.
 */
final class HeadingTracker {

	/**
	 * Current position.
	 */
	final Cursor position;

	/**
	 * Position before the last advance.
	 */
	final Cursor anchor;

	/**
	 * The position's step; its heading is the route's direction where that step starts.
	 */
	final Cursor segment;

	/**
	 * Position where the tracker was last reset.
	 */
	final Cursor marker;

	/**
	 * Number of advances since the last reset.
	 */
	int state;

	/**
	 * Set while a merge of steps runs on this tracker; cleared when a merge stops at its gap limit.
	 */
	boolean active;

	HeadingTracker(Route route) {
		this.position = new Cursor(route);
		this.anchor = new Cursor(route);
		this.marker = new Cursor(route);
		this.segment = this.position;
		this.state = 0;
		this.active = false;
	}

	final boolean isReady() {
		return position.isReady();
	}

	/**
	 * Both the position and the one before it have their parts loaded.
	 */
	final boolean isSettled() {
		return position.isReady() && anchor.isReady();
	}

	/**
	 * The anchor takes the position before it moves, even when the advance fails.
	 */
	final boolean advance() {
		anchor.copyFrom(position);
		state++;
		return position.advance();
	}

	final synchronized void reset() {
		position.moveTo(0, 0, 0);
		anchor.copyFrom(position);
		marker.copyFrom(position);
		state = 0;
		active = false;
	}

	/**
	 * Whether the position lies on a step whose direction can be read: both the position and the
	 * one before it are loaded, and the route's end is not reached.
	 */
	final boolean hasSegment() {
		return isSettled() && !position.isAtEnd();
	}

	/**
	 * The turn from the anchor's end direction to the position's start direction, wrapped into
	 * (-180, 180]: 350 becomes -10, and -190 becomes 170.
	 */
	final int getTurnAngle() {
		int delta = position.getStartHeading() - anchor.getEndHeading();
		if (delta > 180) {
			delta -= 360;
		}
		if (delta <= -180) {
			delta += 360;
		}
		return delta;
	}

	/**
	 * The heading change at the position, the same as getTurnAngle.
	 */
	final int getHeading() {
		return getTurnAngle();
	}
}
