/*
 * Marks a point along a Route by segment, item index within the segment, and a fraction of that
 * item in ten-thousandths. advance steps item by item and moves into the next segment, and
 * distance adds up per-item times to the current point. getPoint interpolates coordinates along
 * the current item's polyline. It caches the result in an NmeaParser whose index fields record
 * which segment, index and fraction it was computed for. An index of -2 stands for the segment's
 * last item and is resolved by isValid.
 */
package unnamed;

public class RoutePosition {

	final Route route;
	private final NmeaParser positionCache;
	int segment;
	public int index;
	/**
	 * A value of 10000 means the whole item, as used by distance and getPoint.
	 */
	int fraction;

	RoutePosition(Route fromRoute) {
		route = fromRoute;
		positionCache = new NmeaParser(route);
		segment = 0;
		index = 0;
		fraction = 0;
	}

	/**
	 * Copies get their own cache object, so they never share computed points with the source.
	 */
	RoutePosition(RoutePosition routePosition) {
		route = routePosition.route;
		positionCache = new NmeaParser(route);
		reset();
		copyFrom(routePosition);
	}

	public final boolean isValid() {
		if (currentSegment() == null) {
			return false;
		}
		if (index == -2) {
			index = currentSegment().size() - 1;
		}
		return true;
	}

	void reset() {
		segment = 0;
		index = 0;
		fraction = 0;
	}

	final void copyFrom(RoutePosition otherPos) {
		segment = otherPos.segment;
		index = otherPos.index;
		fraction = otherPos.fraction;
	}

	/**
	 * At the last item of a segment, moves to item 0 of the next segment while segment is below
	 * getStatusCount(0). Otherwise it stays put. Returns false when the resulting segment does not
	 * exist.
	 */
	boolean advance() {
		fraction = 0;
		if (index + 1 < currentSegment().size()) {
			index++;
		} else if (segment < route.getStatusCount(0)) {
			index = 0;
			segment++;
		}
		return isValid();
	}

	public final RouteTable currentSegment() {
		return route.getSegment(0, segment, true);
	}

	short currentClass() {
		if (currentSegment() != null) {
			// Column 3 of the segment table holds a short class code per item.
			return ((short[]) currentSegment().table.data[3])[index];
		}
		return -1;
	}

	public final String currentName() {
		return currentSegment().getName(index);
	}

	public final boolean isAtEnd() {
		if (segment < route.getStatusCount(0) - 1)
			return false;
		if (index < currentSegment().size() - 1)
			return false;
		return true;
	}

	/**
	 * Adds the cumulative time of earlier segments, the times of earlier items and the fraction's
	 * share of the current item. For item times 10, 20 and 40, index 2 and fraction 5000, the
	 * result is 10+20+40*5000/10000 = 50.
	 */
	final int distance() {
		int distance = segment == 0 ? 0 : route.getCumulativeTime(segment - 1);
		RouteTable segTab = currentSegment();
		for (int i = 0; i < index; i++) {
			distance += segTab.getTime(i);
		}
		return (int) (distance + segTab.getTime(index) * fraction / 10000L);
	}

	final int currentCost() {
		return currentSegment().getEndDir(index);
	}

	public final NmeaParser getPoint() {
		RouteTable seg;
		int xs[];
		int ys[];
		int ptStart;
		int ptEnd;
		int xpt[];
		int ypt[];
		double xscale;
		double length;
		int fscale;
		double glen;
		int k;

		// Recomputes only when segment, index or fraction differ from those last cached.
		if (positionCache.fixIndex != segment || positionCache.satIndex != index || positionCache.hdopIndex != fraction) {

			positionCache.fixIndex = segment;
			positionCache.satIndex = index;
			positionCache.hdopIndex = fraction;

			seg = positionCache.sink.getSegment(0, positionCache.fixIndex, true);
			xs = seg.getXs();
			ys = seg.getYs();
			ptStart = seg.getPointStart(index);
			// Column 8 holds each item's exclusive end point index.
			ptEnd = ((int[]) seg.table.data[8])[index];
			xpt = xs;
			ypt = ys;
			k = ptStart;
			// x differences are multiplied by the cosine of getTolerance()*ys[start], taken as
			// degrees.
			xscale = Math.cos(positionCache.sink.getTolerance() * ys[k] * 3.141592653589793D / 180D);

			// total length of the polyline of this item
			glen = 0;
			for (int i = k + 1; i < ptEnd; i++) {
				double v1 = (double) (xpt[i] - xpt[i - 1]) * xscale;
				double v2 = ypt[i] - ypt[i - 1];
				glen += Math.sqrt(v1 * v1 + v2 * v2);
			}

			length = (fraction * glen) / 10000.0;

			// find the piece of the polyline that contains the position
			fscale = ptEnd - 1;
			glen = 0;
			double seglen = 0;
			for (int i = k + 1; i < ptEnd; i++) {
				double v1 = (double) (xpt[i] - xpt[i - 1]) * xscale;
				double v2 = ypt[i] - ypt[i - 1];
				seglen = Math.sqrt(v1 * v1 + v2 * v2);
				if (length >= glen && length < glen + seglen) {
					fscale = i;
					break;
				}
				glen += seglen;
			}

			// Position within the found piece, from 0 to 1. For pieces of lengths 3 and 4 with
			// fraction 5000, length is 3.5, so the second piece is found with glen 3, giving 0.5/4
			// = 0.125.
			double fraclost = length - glen;
			fraclost /= seglen;
			if (fraclost > 1.0d) {
				throw new Error("Unexpected position > 1.0 : " + fraclost);
			}
			// course and altitude hold the piece's x and y deltas, and latitude and longitude
			// receive the interpolated x and y.
			positionCache.course = xpt[fscale] - xpt[fscale - 1];
			positionCache.altitude = ypt[fscale] - ypt[fscale - 1];
			positionCache.latitude = (int) (xpt[fscale - 1] + positionCache.course * fraclost);
			positionCache.longitude = (int) (ypt[fscale - 1] + positionCache.altitude * fraclost);
		}
		return positionCache;
	}
}
