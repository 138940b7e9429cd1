/*
 * Coordinates a route with two positions on it: a tracker for the current location and a linked
 * cursor that steps ahead of it. Operations queue jobs in pendingJobs. isReady requires the route
 * to be loaded, drains that queue oldest first, and then requires both positions to be valid.
 * startRoute, advance and cancelRoute each need the controller ready. The controller also listens
 * to the route for load and position-update events.
 */
package unnamed;

import java.util.Vector;

public final class RouteController implements ResultListener {

    public final Route map;
    public final RoutePosition routeTracker;
    public final LinkedCursor routeIterator;

    private final Vector pendingJobs;
    /**
     * Limit handed to new UrlCodec jobs; it starts at 20 and becomes Integer.MAX_VALUE once a
     * route starts or advances.
     */
    private int maxWaitJobs;

    public RouteController(Route map) {
        this.map = map;
        this.routeTracker = new RoutePosition(this.map);
        this.routeIterator = new LinkedCursor(this.map);
        this.pendingJobs = new Vector();
        this.maxWaitJobs = 20;
        this.map.addListener(this);
    }

    public final synchronized boolean isReady() {
        if (!this.map.isLoaded()) {
            return false;
        }

        // An inactive head job makes the controller not ready. Active jobs are removed one at a
        // time until the queue is empty.
        while( 0 <  this.pendingJobs.size()  ) {
            Interactive job;
            if ( !(( job = (Interactive) this.pendingJobs.elementAt(0)).isActive())) {
                return false;
            }
            this.pendingJobs.removeElement(job);
        }

        if (this.routeTracker.isValid() && this.routeIterator.isValid()) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized void startRoute() {
        if (!this.isReady()) {
            return;
        }
        // Both positions go back to the start before a job with no limit walks the cursor.
        this.routeTracker.reset();
        this.routeIterator.reset();
        this.maxWaitJobs = Integer.MAX_VALUE;
        this.pendingJobs.addElement(new UrlCodec(this.routeIterator, Integer.MAX_VALUE));
    }

    public final synchronized void advance() throws ServiceException {
        if (!this.isReady()) {
            throw new ServiceException("RouteIterator not ready");
        }

        // The tracker catches up to the cursor first; a finished cursor gets no further job.
        this.routeTracker.advanceTo(this.routeIterator);
        if (this.routeIterator.isDone()) {
            return;
        }

        this.maxWaitJobs = Integer.MAX_VALUE;
        this.pendingJobs.addElement(new UrlCodec(this.routeIterator, this.maxWaitJobs));
    }

    public final synchronized void cancelRoute() throws ServiceException {
        if (!this.isReady()) {
            throw new ServiceException("RouteIterator not ready");
        }

        RoutePosition iteratorPosition = this.routeIterator;
        // At segment 0, index 0, fraction 0 the cursor is at the route start, so no job is queued.
        if ((iteratorPosition.segment == 0 && iteratorPosition.index == 0 && iteratorPosition.fraction == 0)) {
            return;
        }

        this.pendingJobs.addElement(new PathCursor(this.routeIterator, this.routeTracker));
    }

    public final int getBearingError() {
        // Returns 0 unless the cursor is valid and not done.
        if (!this.routeIterator.isValid() || this.routeIterator.isDone()) {
            return 0;
        }

        LinkedCursor iter = this.routeIterator;
        int delta;
        // Subtracts the reference bearing from the segment heading and wraps the result into
        // (-180, 180]. For example, 350 - 10 = 340 becomes -20, and 10 - 350 = -340 becomes 20.
        if ((delta = iter.currentSegment().getSegmentClass(iter.index) - iter.reference.getBearing()) > 180) {
            delta -= 360;
        }

        if (delta <= -180) {
            delta += 360;
        }

        return delta;
    }

    public final int getDistance() {
        // Cost of the current position, or 0 while the tracker is invalid.
        return this.routeTracker.isValid() ? this.routeTracker.currentCost() : 0;
    }

    public final synchronized void event(Object src, Object source, Object data, Object extra) {
        UrlCodec job;
        if (src == Route.ROUTE_LOADED_EVENT) {
            // Wakes any threads waiting on this controller once the route has loaded.
            this.notifyAll();
        } else if (src == "position update callback message") {
            // The event data is a one-element Boolean array that this method fills in as its
            // result.
            Boolean[] result = (Boolean[])data;
            this.routeIterator.copyFromPosition(this.routeTracker);
            // Re-syncs the cursor to the tracker. If the new job is not yet active, it is queued
            // and FALSE is reported; otherwise the result is TRUE.
            if (!(job = new UrlCodec(this.routeIterator, this.maxWaitJobs)).isActive()) {
                this.pendingJobs.addElement(job);
                result[0] = Boolean.FALSE;
                return;
            }

            result[0] = Boolean.TRUE;
        }

    }

    public final void error(Object src, Object source, Object data, String e) {

    }
}
