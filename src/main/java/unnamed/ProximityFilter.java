/*
 * Filters a cursor of map nodes and yields the first node that lies near a fixed anchor point.
 * Each call to accepts advances the inner cursor until a node matches, appends that node to the
 * output and returns true. It returns false once the inner cursor is exhausted. Node types are
 * grouped: point types use a Manhattan distance, line types use the distance to their segments,
 * area types test whether they contain the anchor, and type 6 also excludes holes. With
 * scaleByZoom the tolerance doubles for each cursor index level.
 */
package unnamed;

public final class ProximityFilter extends DelegatingNode {
	private final int[] anchor;
	private final int tolerance;
	private final boolean scaleByZoom;

	public ProximityFilter(AbstractCursor inner,
			int[] coordinates, int tolerance, boolean scaleByZoom) {
		super(inner);
		// The values are copied element by element, so later writes to the caller's array do not
		// move the anchor.
		this.anchor = new int[coordinates.length];
		for(int i = 0; i < coordinates.length; i++) {
			this.anchor[i] = coordinates[i];
		}
		this.tolerance = tolerance;
		this.scaleByZoom = scaleByZoom;
	}

	public final boolean accepts(AbstractPainter output) {
		// For example, a tolerance of 4 at index 3 becomes 4 × 8 = 32.
		int scaledTolerance = scaleByZoom
				? tolerance * (1 << inner.getIndex()) : tolerance;
		int[] coordinates = new int[inner.getNode().dimension];
		// The cursor refills the same node object on every step
		AbstractPainter node = inner.getCurrent();
		while(inner.accepts(node)) {
			boolean close = false;
			switch(node.getNode().getType()) {
			case 1:
			case 4:
			case 7: {
				node.setCoordinates(coordinates);
				coordinates[0] -= anchor[0];
				coordinates[1] -= anchor[1];
				// Manhattan distance to the anchor
				int distance = 0;
				for(int i = 0; i < coordinates.length; i++) {
					distance += Math.abs(coordinates[i]);
				}
				// The integer threshold is one and a half times the tolerance, rounded down: 10
				// gives 15 and 5 gives 7.
				close = distance <= scaledTolerance * 3 / 2;
				break;
			}
			case 2:
			case 5:
			case 8: {
				PointArray path = new PointArray();
				node.setStyle(path);
				if(path.getCount() > 0) {
					close = isCloseToPath(anchor, scaledTolerance, path);
				}
				break;
			}
			case 3:
			case 9: {
				PointArray path = new PointArray();
				node.setStyle(path);
				close = path.getCount() > 0 && path.contains(anchor);
				break;
			}
			case 6: {
				PointArray path = new PointArray();
				IntList ringEnds = new IntList();
				// ringEnds holds the cumulative end offset of each ring in path, so ring i spans
				// from values[i-1] to values[i].
				node.getPolygon(path, ringEnds);
				if(ringEnds.size > 0) {
					// The first ring is the outline, the following ones are holes
					PointArray ring = new PointArray();
					path.copyRange(0, ringEnds.values[0], ring);
					if(ring.contains(anchor)) {
						boolean inHole = false;
						for(int i = 1; i < ringEnds.size; i++) {
							path.copyRange(ringEnds.values[i - 1],
									ringEnds.values[i] - ringEnds.values[i - 1], ring);
							if(ring.contains(anchor)) {
								inHole = true;
								break;
							}
						}
						close = !inHole;
					}
				}
				break;
			}
			default:
				break;
			}
			if(close) {
				output.append(node);
				return true;
			}
		}
		return false;
	}

	private static boolean isCloseToPath(int[] coordinates,
			int tolerance, PointArray path) {
		if(path.getCount() == 0) return false;
		int[] boundMin = new int[coordinates.length];
		int[] boundMax = new int[coordinates.length];
		// The anchor is rejected early if it falls outside the path's bounding box widened by the
		// tolerance on any axis.
		path.computeBounds(boundMin, boundMax);
		boolean possibleHit = true;
		for(int i = 0; i < coordinates.length; i++) {
			if(coordinates[i] < boundMin[i] - tolerance
					|| coordinates[i] > boundMax[i] + tolerance) {
				possibleHit = false;
				break;
			}
		}
		if(!possibleHit) return false;
		int[] start = new int[coordinates.length];
		int[] end = new int[coordinates.length];
		boolean match = false;
		// Each pair of consecutive points forms one segment, so a path with a single point has no
		// segments and never matches.
		for(int j = 1; j < path.getCount(); j++) {
			path.getPoint(j - 1, start);
			path.getPoint(j, end);
			// Quick reject test
			possibleHit = true;
			for(int i = 0; i < coordinates.length; i++) {
				if(coordinates[i] < Math.min(start[i], end[i]) - tolerance
						|| coordinates[i] > Math.max(start[i], end[i]) + tolerance) {
					possibleHit = false;
					break;
				}
			}
			if(!possibleHit) continue;
			int[] proj = DatasetRegistry.subtract(end, start);
			int[] sample = DatasetRegistry.subtract(coordinates, start);
			int dot = 0;
			for(int i = 0; i < sample.length; i++) {
				dot += sample[i] * proj[i];
			}
			// ti is the dot product of (anchor − start) with the segment vector. Compared with
			// len, the squared segment length, it picks the nearest point. For example, start
			// (0,0), end (10,0) and anchor (4,3) give ti 40 and len 100, so the nearest point is
			// (4,0) and dist is 9.
			int ti = dot;
			int len = DatasetRegistry.squaredLength(proj);
			int dist;
			if(ti <= 0) {
				dist = DatasetRegistry.squaredLength(DatasetRegistry.subtract(coordinates, start));
			} else if(ti >= len) {
				dist = DatasetRegistry.squaredLength(DatasetRegistry.subtract(coordinates, end));
			} else {
				// Scale down to keep the projection from overflowing
				while(Math.abs(ti) > 36863) {
					ti /= 2;
					if(Math.abs(len) > 2) {
						len /= 2;
					}
				}
				dist = DatasetRegistry.squaredLength(DatasetRegistry.subtract(coordinates,
						DatasetRegistry.add(start, DatasetRegistry.divide(
						DatasetRegistry.scale(proj, ti), len))));
			}
			// Squared distances are compared, so no square root is needed.
			if(dist <= tolerance * tolerance) {
				match = true;
				break;
			}
		}
		return match;
	}

}
