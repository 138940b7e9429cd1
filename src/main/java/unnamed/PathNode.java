/*
 * Turns one path entry of a tile into coordinates: a single point (transformInPlace), a point
 * sequence in a PointArray (transformBuffer, transformBufferIn) or a pair of bound arrays
 * (transformPoint). Each switches on getType().flags: kinds 1 and 4 read one point, 2 and 5 follow
 * a child reference to one segment, 3 and 6 walk a list of segment references, and 6 goes one
 * level deeper. writeSegments stitches a list: writeSegment unpacks each segment's coordinates
 * relative to the tile centre, writeRange fills gaps between unconnected segments with points of
 * the tile grid, and an empty list yields the tile's four corners. Row and column numbers read
 * from tile data are 1-based, with 0 meaning none.
 */
package unnamed;

/**
 * Builds points, point buffers and bounds for one path entry, chosen by getType().flags from 1 to 6;
 * any other kind throws BadTileException.
 */
final class PathNode extends Projection {
	/**
	 * Descriptor of geometry derived from other rows; plain rows have none.
	 */
	TypeDescriptor extra;

	/**
	 * Writes one coordinate per tile dimension. Empty lists in kinds 3 and 6 give the centre of
	 * the tile's index bounds, a missing target in kinds 5 and 6 gives Integer.MIN_VALUE, and kind
	 * 4 with column 0 leaves point untouched; every other case reaches the shared read of row
	 * offset 1 after the switch.
	 */
	public final void transformInPlace(int[] point) {
		DataObject current;
		switch (this.getType().flags) {
		case 1:
			current = this;
			break;
		case 2:
			current = this.getChild(new PathNode());
			break;
		case 3:
			current = offsetBy(0);
			if (current.getSize() == 0) {
				// no entries: use the centre of the node's bounds
				int[] centerPoint = DatasetRegistry.divide(DatasetRegistry.add(((TileNode) getSource()).getMinIndex(), ((TileNode) getSource()).getMaxIndex()), 2);
				for (int component = 0; component < centerPoint.length; component++)
					point[component] = centerPoint[component];
				return;
			}
			// First list entry, then its first child, then that child's child; the coordinates
			// come from that node's row at offset 1.
			current = current.get(0);
			current = current.getFirstChild(new PathNode());
			current = current.getChild(new PathNode());
			break;
		case 4:
			int column;
			if ((column = this.getInt()) == 0)
				return;
			DataBlock batch;
			batch = ((TileNode2) this.getSource()).getFirstData();
			for (short dim = 0; dim < ((TileNode) this.getSource()).getDimension(); dim++)
				point[dim] = ((int[]) batch.arrays[dim + 1])[column - 1];
			return;
		case 5:
			current = this.getChild(new PathNode());
			if (current != null)
				current = current.getChild(new PathNode());
			else {
				for (int dim = 0; dim < ((TileNode) this.getSource()).getDimension(); dim++)
					point[dim] = Integer.MIN_VALUE;
				return;
			}
			break;
		case 6:
			DataObject segmentRef, firstEdge;
			segmentRef = offsetBy(0);
			PathNode pathAux = new PathNode();
			if (segmentRef.getSize() > 0) {
				firstEdge = segmentRef.get(0).getFirstChild(pathAux);
				firstEdge = firstEdge.offsetBy(0);
				if (firstEdge.getSize() == 0) {
					int[] centerPoint = DatasetRegistry.divide(DatasetRegistry.add(((TileNode) getSource()).getMinIndex(), ((TileNode) getSource()).getMaxIndex()), 2);
					for (int component = 0; component < centerPoint.length; component++)
						point[component] = centerPoint[component];
					return;
				}
				current = firstEdge.get(0).getFirstChild(pathAux).getChild(pathAux);
			} else {
				for (int dim = 0; dim < ((TileNode) this.getSource()).getDimension(); dim++)
					point[dim] = Integer.MIN_VALUE;
				return;
			}
			break;
		default:
			throw new BadTileException();
		}
		DataObject row = current.offsetBy(1);
		for (short dim = 0; dim < ((TileNode) this.getSource()).getDimension(); dim++)
			point[dim] = row.getInt(dim);
	}
	
	/**
	 * Returns with only the dimension set when extra is present, leaving the count as it was;
	 * kinds 5 and 6 without a target end with count 0.
	 */
	public final void transformBuffer(PointArray out) {
		out.setDimension(((TileNode) this.getSource()).getDimension());
		if (this.extra != null) {
			return;
		}
		
		switch (this.getType().flags) {
		case 1:
			// a single point, read directly
			out.setCount(1);
			int[] point = new int[out.getDimension()];
			int stackSlot = 1;
			DataObject current = offsetBy(stackSlot);
			for (short dim = 0; dim < point.length; dim++)
				point[dim] = current.getInt(dim);
			out.setPoint(0, point);
			return;
		case 2:
			out.setCount(0);
			writeSegment(out, (TileNode2) this.getSource(), this, false, false);
			return;
		case 3:
			out.setCount(0);
			writeSegments(out, this, (TileNode2) this.getSource());
			return;
		case 4:
			out.setCount(1);
			int[] R = new int[out.getDimension()];
			// Kind 4 with column 0 leaves R untouched, so the single point is all zeros.
			this.transformInPlace(R);
			out.setPoint(0, R);
			return;
		case 5:
			out.setCount(0);
			DataObject next = this.getChild(new PathNode());
			if (next != null) {
				// Field 1 chooses whether the segment is written in reverse order.
				boolean reverse = this.getBoolean((short) 1);
				writeSegment(out, (TileNode2) this.getSource(), next, reverse, false);
				return;
			}
			break;
		case 6:
			out.setCount(0);
			current = offsetBy(0);
			if (current.getSize() > 0) {
				next = current.get(0);
				next = next.getFirstChild(new PathNode());
				writeSegments(out, next, (TileNode2) this.getSource());
				return;
			}
			break;
		default:
			throw new BadTileException();
		}
	}
	
	// appends one corner of the node's bounds, chosen by edge (0..3)
	private static void writeBoundary(int edge, int[] xs, int[] ys, PointArray out) {
		out.appendPoint();
		// xs holds the minimum and ys the maximum, so edges 0 to 3 give (maxX,minY), (maxX,maxY),
		// (minX,maxY), (minX,minY); with min {0,0} and max {10,20} that traces (10,0), (10,20),
		// (0,20), (0,0).
		if (edge < 2)
			out.setX(out.getCount() - 1, ys[0]);
		else
			out.setX(out.getCount() - 1, xs[0]);
		if (edge > 0 && edge < 3)
			out.setY(out.getCount() - 1, ys[1]);
		else
			out.setY(out.getCount() - 1, xs[1]);
	}

	/**
	 * Adds grid points between the levels of rows a and b, where 0 means no row. startI and endI
	 * are the first index-list slots above each level; the loop adds grid points from startI up
	 * to, but not including, endI, modulo n. With index list {0,10,20,30}, levels 5 to 25 add
	 * points 1 and 2, and levels 25 to 5 wrap and add points 3 and 0.
	 */
	private static void writeRange(PointArray out, TileNode2 tile, int a, int b) {
		if (a == 0 || b == 0)
			return;
		int aLevel, bLevel, startI, endI, i;
		aLevel = tile.getLevel(a);
		bLevel = tile.getLevel(b);
		if (aLevel == Integer.MAX_VALUE || bLevel == Integer.MAX_VALUE) // don't traverse an invalid start or end row
			return;
		int[] xis;
		int n = (xis = tile.getIndexList()).length;
		startI = endI = 0;
		for (i = 1; i < n; i++)
			if (aLevel < xis[i]) {
				startI = i;
				if (i > 0 && bLevel >= aLevel && bLevel < xis[i] && bLevel > xis[i - 1]) // between start and end values
					return; // no range is produced
				break;
			}
		for (i = 1; i < n; i++)
			if (bLevel < xis[i]) {
				endI = i;
				break;
			}
		// Both levels in one slot: nothing when b is not below a, otherwise endI moves past n so
		// the loop never meets it and adds all n points.
		if (startI == endI) {
			if (bLevel >= aLevel)
				return;
			else {
				// wrap around the grid
				endI += n;
			}
		}
		int idx;
		i = 0;
		PointArray grid = tile.getGrid();
		while (i < n) {
			idx = (startI + i) % n;
			if (idx == endI)
				break;
			out.addPoint(grid.getX(idx), grid.getY(idx));
			i++;
		}
	}

	/**
	 * The list holds 1-based segment row numbers with a parallel array of reverse flags; a
	 * reversed segment swaps its start and end rows. When a start differs from the previous end,
	 * writeRange bridges the gap and the segment is written with both endpoints; otherwise its
	 * start is skipped, so each join point appears once. After the loop the ring is closed from
	 * the last end back to the first start.
	 */
	private static void writeSegments(PointArray out, DataObject path, TileNode2 tile) {
		DataObject ref;
		int n;
		if ((n = (ref = path.offsetBy(path)).getSize()) == 0) {
			// in case no segments exist, write all boundaries
			writeBoundary(0, tile.getMinIndex(), tile.getMaxIndex(), out);
			writeBoundary(1, tile.getMinIndex(), tile.getMaxIndex(), out);
			writeBoundary(2, tile.getMinIndex(), tile.getMaxIndex(), out);
			writeBoundary(3, tile.getMinIndex(), tile.getMaxIndex(), out);
			return;
		}
		int[] index = (int[]) ref.getObject();
		int offset = ref.getStart();
		boolean[] direction = (boolean[]) ref.getObject((short) 1);
		int lastEnd = 0;
		int firstStart = 0;
		DataObject segRef = new DataObject();
		for (int i = 0; i < n; i++) {
			segRef.setup(tile.getSecondData(), tile, index[offset + i] - 1);
			int from = segRef.getInt((short) 0);
			int to = segRef.getInt((short) 1);
			int start = from;
			int end = to;
			if (direction[offset + i]) {
				start = to;
				end = from;
			}
			boolean connected = true;
			if (start != lastEnd) {
				connected = false;
				if (lastEnd != 0)
					writeRange(out, tile, lastEnd, start);
			}
			writeSegment(out, tile, segRef, direction[offset + i], connected);
			lastEnd = end;
			if (i == 0)
				firstStart = start;
		}
		if (firstStart != lastEnd)
			writeRange(out, tile, lastEnd, firstStart);
	}
	
	/**
	 * Fields 0 and 1 are the endpoint columns, and fields 2 onward hold one array per axis with n
	 * interior values. A connected segment writes n+1 points, omitting its start; otherwise n+2.
	 * Each value is shifted right by depth and offset by the tile centre: depth 2, centre 1000,
	 * raw 40 gives 1010.
	 */
	private static void writeSegment(PointArray out, TileNode2 src, DataObject segRef, boolean westward, boolean newStart) {
		int startY = segRef.getInt((short) 0);
		int endY = segRef.getInt((short) 1);

		int n = segRef.getSizeAt(2);
		int from, to;
		to = from = out.getCount();
		int required = out.getCount() + n + (newStart ? 1 : 2);
		// Grows capacity ahead of need: required 10 gives 18.
		out.setCountWithCapacity(required, required * 3 / 2 + 3);
		int[] p = new int[src.getDimension()];
		if (!newStart || westward) {
			loadColumn(startY, src, p);
			to++;
			out.setPoint(from, p);
		}
		int dimension = src.getDimension();
		int d = src.depth;
		int arrayRowOffset = segRef.getStartAt(2);
		for (short axis = 0; axis < dimension; axis++) {
			int z = src.getCenter()[axis];
			int[] a = (int[]) segRef.getObject((short) (axis + 2));
			for (int i = 0; i < n; i++)
				out.setComponent(to + i, axis,
						(a [arrayRowOffset + i] >> d) + z);
		}
		if (!newStart || !westward) {
			loadColumn(endY, src, p);
			out.setPoint(out.getCount() - 1, p);
		}
		// Reverses only the points written for this segment, starting at from.
		if (westward)
			out.reversePoints(from, out.getCount() - from);
	}
	
	/**
	 * endY is a 1-based column; coordinate arrays start at arrays[1].
	 */
	private static void loadColumn(int endY, TileNode2 src, int[] p) {
		DataBlock firstData = src.getFirstData();
		for (short dim = 0; dim < p.length; dim++)
			p[dim] = ((int[]) firstData.arrays[dim + 1])[endY - 1];
	}
	
	/**
	 * Kind 6 writes each sub path in turn into target and stores the running point count after
	 * each in headerMap.data[row]: sub paths of 4 and 6 points give {4, 10}. A detached sub path
	 * empties target and leaves a single 0 entry. Other kinds write one entry holding the total
	 * count.
	 */
	public final void transformBufferIn(PointArray target, IntList headerMap) {
		target.setDimension(((TileNode2) this.getSource()).getDimension());
		if (this.getType().flags == 6) {
			if (this.extra != null) {
				boolean usedRefCount = (this.extra.flags & 2) > 0;
				if (usedRefCount) {
					return;
				}
			}
			target.setCount(0);
			DataObject refs = this.offsetBy(0);
			int n = refs.getSize();
			headerMap.ensureCapacity(n);
			PathNode sub = new PathNode();
			for (int row = 0; row < n; row++) {
				DataObject current = refs.get(row, sub);
				current = current.getFirstChild(sub);
				if (!current.isAttached()) {
					target.setCount(0);
					headerMap.ensureCapacity(1);
					headerMap.data[0] = 0;
					return;
				}
				writeSegments(target, current, (TileNode2) this.getSource());
				int i = target.getCount();
				headerMap.data[row] = i;
			}
			return;
		} else {
			this.transformBuffer(target);
			headerMap.ensureCapacity(1);
			int i = target.getCount();
			headerMap.data[0] = i;
			return;
		}
	}
    
	/**
	 * Bounds of the union of the referenced rows, narrowed by the entry's own 1-based row; with no
	 * references the tile's full min and max indices are used.
	 */
	private static void readPair(DataObject current, int[] o, int[] r) {
		int[] refs = (int[]) current.getObject((short) 0);
		int start = current.getStartAt(0);
		int size = current.getSizeAt(0);
		TileNode2 tile = (TileNode2) current.getSource();
		
		if (size > 0) {
			tile.fetchBounds(refs[start], o, r);
			for (int i = 1; i < size; i++)
				tile.widenBounds(refs[start + i], o, r);
			tile.restrictBounds(current.index + 1, o, r);
		} else {
			for (int i = 0; i < o.length; i++) {
				o[i] = tile.getMinIndex() [i];
	        	r [i] = tile.getMaxIndex() [i];
			}
		}
	}

	/**
	 * A point has no extent, so r copies o.
	 */
	private static void readPairInto(DataObject current, int[] o, int[] r) {
		TileNode2 tile = (TileNode2) current.getSource();
		tile.readBounds(current, o);
		for (int i = 0; i < r.length; i++)
			r[i] = o[i];		
	}

	/**
	 * Leaves o and r untouched when extra is set, and syncs the tile from its parent before any
	 * read. Kind 2 and kind 5 use the 1-based row (index + 1) of the entry or its child; kind 6
	 * uses the first sub path; a missing target gives Integer.MIN_VALUE in both arrays.
	 */
	public final void transformPoint(int[] o, int[] r) {
		if (this.extra != null)
			return;
		((TileNode2) this.getSource()).syncFromParent();
		switch (this.getType().flags) {
		case 1:
			readPairInto(this, o, r);
			return;
		case 2:
			TileNode2 tile = (TileNode2) this.getSource();
			tile.fetchBounds(this.index + 1, o, r);
			return;
		case 3:
			readPair(this, o, r);
			return;
		case 4:
			readPairInto(this.getChild(new TileDecoder()), o, r);
			return;
		case 5:
			DataObject tileCell = this.getChild(new TileDecoder());
			if (tileCell != null) {
				((TileNode2) this.getSource()).fetchBounds(tileCell.index + 1, o, r);
			} else {
				for (int i = 0; i < ((TileNode) this.getSource()).getDimension(); i++) {
					o[i] = Integer.MIN_VALUE;
					r[i] = Integer.MIN_VALUE;
				}
			}
			return;
		case 6:
			DataObject current = this.offsetBy(new PathNode());
			if (current.getSize() > 0) {
				readPair(current.get(0, current).getFirstChild(current), o, r);
			} else {
				for (int i = 0; i < ((TileNode) this.getSource()).getDimension(); i++) {
					o[i] = Integer.MIN_VALUE;
					r[i] = Integer.MIN_VALUE;
				}
			}
			return;
		default:
			throw new BadTileException();
		}
	}
}
