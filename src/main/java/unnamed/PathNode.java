package unnamed;

/**
 * Builds points, point buffers and bounds for one path entry, chosen by getRef().kind from 1 to 6;
 * any other kind throws BadTileException.
 */
final class PathNode extends Projection {
	/**
	 * Writes one representative point into point, which needs at least getDimension() slots.
	 */
	public final void transformInPlace(int[] point) {
		DataObject current;
		switch (this.getRef().kind) {
		case 1:
			current = this;
			break;
		case 2:
			current = this.childOf(new PathNode());
			break;
		case 3:
			current = nodeAt(0);
			if (current.getSize() == 0) {
				// no entries: use the centre of the node's bounds
				int[] centerPoint = DatasetRegistry.divide(DatasetRegistry.add(((TileNode) getNode()).getMinIndex(), ((TileNode) getNode()).getMaxIndex()), 2);
				for (int component = 0; component < centerPoint.length; component++)
					point[component] = centerPoint[component];
				return;
			}
			current = current.advance(0);
			current = current.getFirstChildInto(new PathNode());
			current = current.childOf(new PathNode());
			break;
		case 4:
			int column;
			// Index 0 means no column, so point is left unchanged; otherwise the index is 1-based,
			// and index 1 reads element 0.
			if ((column = this.getIndex()) == 0)
				return;
			DataBatch batch;
			batch = ((TileNode2) this.getNode()).getFirstData();
			for (short dim = 0; dim < ((TileNode) this.getNode()).getDimension(); dim++)
				point[dim] = ((int[]) batch.arrays[dim + 1])[column - 1];
			return;
		case 5:
			current = this.childOf(new PathNode());
			if (current != null)
				current = current.childOf(new PathNode());
			else {
				// Integer.MIN_VALUE in every component marks that there is no point to report.
				for (int dim = 0; dim < ((TileNode) this.getNode()).getDimension(); dim++)
					point[dim] = Integer.MIN_VALUE;
				return;
			}
			break;
		case 6:
			DataObject segmentRef, firstEdge;
			segmentRef = nodeAt(0);
			PathNode pathAux = new PathNode();
			if (segmentRef.getSize() > 0) {
				firstEdge = segmentRef.advance(0).getFirstChildInto(pathAux);
				firstEdge = firstEdge.nodeAt(0);
				if (firstEdge.getSize() == 0) {
					// Same centre fallback as kind 3 when the first edge has no entries.
					int[] centerPoint = DatasetRegistry.divide(DatasetRegistry.add(((TileNode) getNode()).getMinIndex(), ((TileNode) getNode()).getMaxIndex()), 2);
					for (int component = 0; component < centerPoint.length; component++)
						point[component] = centerPoint[component];
					return;
				}
				current = firstEdge.advance(0).getFirstChildInto(pathAux).childOf(pathAux);
			} else {
				for (int dim = 0; dim < ((TileNode) this.getNode()).getDimension(); dim++)
					point[dim] = Integer.MIN_VALUE;
				return;
			}
			break;
		default:
			throw new BadTileException();
		}
		// Slot 1 of the resolved node holds the coordinates, one int per dimension.
		DataObject row = current.nodeAt(1);
		for (short dim = 0; dim < ((TileNode) this.getNode()).getDimension(); dim++)
			point[dim] = row.readIntAt(dim);
	}
	
	public final void transformBuffer(PointArray out) {
		out.setDimension(((TileNode) this.getNode()).getDimension());
		// With extra set, only the dimension changes; size and points are left as they were.
		if (this.extra != null) {
			return;
		}
		
		switch (this.getRef().kind) {
		case 1:
			// a single point, read directly
			out.setSize(1);
			int[] point = new int[out.getDimension()];
			int stackSlot = 1;
			DataObject current = nodeAt(stackSlot);
			for (short dim = 0; dim < point.length; dim++)
				point[dim] = current.readIntAt(dim);
			out.setPoint(0, point);
			return;
		case 2:
			out.setSize(0);
			writeSegment(out, (TileNode2) this.getNode(), this, false, false);
			return;
		case 3:
			out.setSize(0);
			writeSegments(out, this, (TileNode2) this.getNode());
			return;
		case 4:
			out.setSize(1);
			int[] R = new int[out.getDimension()];
			// Kind 4 has a single point, so the in-place logic is reused.
			this.transformInPlace(R);
			out.setPoint(0, R);
			return;
		case 5:
			out.setSize(0);
			DataObject next = this.childOf(new PathNode());
			if (next != null) {
				boolean reverse = this.readFlag((short) 1);
				writeSegment(out, (TileNode2) this.getNode(), next, reverse, false);
				return;
			}
			// No child was found, so out stays empty.
			break;
		case 6:
			out.setSize(0);
			current = nodeAt(0);
			if (current.getSize() > 0) {
				next = current.advance(0);
				next = next.getFirstChildInto(new PathNode());
				writeSegments(out, next, (TileNode2) this.getNode());
				return;
			}
			break;
		default:
			throw new BadTileException();
		}
	}
	
	// appends one corner of the node's bounds, chosen by edge (0..3)
	private static void writeBoundary(int edge, int[] xs, int[] ys, PointArray out) {
		out.appendSlot();
		if (edge < 2)
			out.setX(out.getSize() - 1, ys[0]);
		else
			out.setX(out.getSize() - 1, xs[0]);
		if (edge > 0 && edge < 3)
			out.setY(out.getSize() - 1, ys[1]);
		else
			out.setY(out.getSize() - 1, xs[1]);
	}

	/**
	 * Appends the grid points that lie between the levels of rows a and b, moving forward round
	 * the grid. Row 0 stands for no row, and nothing is appended.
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
		// startI is the first i >= 1 with aLevel < xis[i]. It stays 0 when no such entry exists.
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
		// Same interval with b behind a: endI + n is never reached, so all n grid points are
		// emitted starting at startI. With n=4 and startI=2 that is 2,3,0,1.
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
		// Emits indices from startI up to, but not including, endI, modulo n. With n=4, startI=3
		// and endI=1 that is 3,0.
		while (i < n) {
			idx = (startI + i) % n;
			if (idx == endI)
				break;
			out.addPoint(grid.getX(idx), grid.getY(idx));
			i++;
		}
	}

	/**
	 * Writes the segments of path as one closed ring. Gaps between segments are filled with grid
	 * points from writeRange.
	 */
	private static void writeSegments(PointArray out, DataObject path, TileNode2 tile) {
		DataObject ref;
		int n;
		if ((n = (ref = path.offsetInto(path)).getSize()) == 0) {
			// in case no segments exist, write all boundaries
			writeBoundary(0, tile.getXs(), tile.getYs(), out);
			writeBoundary(1, tile.getXs(), tile.getYs(), out);
			writeBoundary(2, tile.getXs(), tile.getYs(), out);
			writeBoundary(3, tile.getXs(), tile.getYs(), out);
			return;
		}
		int[] index = (int[]) ref.getObject();
		int offset = ref.getStart();
		boolean[] direction = (boolean[]) ref.getObjectAt((short) 1);
		int lastEnd = 0;
		int firstStart = 0;
		DataObject segRef = new DataObject();
		for (int i = 0; i < n; i++) {
			// Segment indices are 1-based rows of the tile's second data.
			segRef.setup(tile.getSecondData(), tile, index[offset + i] - 1);
			int from = segRef.readIntAt((short) 0);
			int to = segRef.readIntAt((short) 1);
			int start = from;
			int end = to;
			// A set direction flag walks the segment from its to row back to its from row.
			if (direction[offset + i]) {
				start = to;
				end = from;
			}
			boolean connected = true;
			if (start != lastEnd) {
				connected = false;
				// lastEnd 0 means no segment has been written yet, so there is no gap to bridge
				// before the first one.
				if (lastEnd != 0)
					writeRange(out, tile, lastEnd, start);
			}
			writeSegment(out, tile, segRef, direction[offset + i], connected);
			lastEnd = end;
			if (i == 0)
				firstStart = start;
		}
		// Closes the ring from the last segment's end back to the first one's start.
		if (firstStart != lastEnd)
			writeRange(out, tile, lastEnd, firstStart);
	}
	
	/**
	 * When newStart is true, the leading endpoint, which was already written as the previous end,
	 * is skipped. Which column that is depends on westward, because the run is reversed
	 * afterwards.
	 */
	private static void writeSegment(PointArray out, TileNode2 src, DataObject segRef, boolean westward, boolean newStart) {
		int startY = segRef.readIntAt((short) 0);
		int endY = segRef.readIntAt((short) 1);

		int n = segRef.getSizeAt(2);
		int from, to;
		to = from = out.getSize();
		// Room for n interior points plus one or two endpoints; the second argument asks for spare
		// room, e.g. required 10 gives 18.
		int required = out.getSize() + n + (newStart ? 1 : 2);
		out.setSizeAtLeast(required, required * 3 / 2 + 3);
		int[] p = new int[src.getSlotCount()];
		if (!newStart || westward) {
			loadColumn(startY, src, p);
			to++;
			out.setPoint(from, p);
		}
		int dimension = src.getSlotCount();
		int d = src.shift;
		int arrayRowOffset = segRef.getStartAt(2);
		for (short axis = 0; axis < dimension; axis++) {
			int z = src.hasData() [axis];
			int[] a = (int[]) segRef.getObjectAt((short) (axis + 2));
			for (int i = 0; i < n; i++)
				out.setComponent(to + i, axis,
						(a [arrayRowOffset + i] >> d) + z);
		}
		if (!newStart || !westward) {
			loadColumn(endY, src, p);
			out.setPoint(out.getSize() - 1, p);
		}
		if (westward)
			out.reversePoints(from, out.getSize() - from);
	}
	
	/**
	 * endY is a 1-based row; arrays[dim + 1] holds component dim.
	 */
	private static void loadColumn(int endY, TileNode2 src, int[] p) {
		DataBatch firstData = src.getFirstData();
		for (short dim = 0; dim < p.length; dim++)
			p[dim] = ((int[]) firstData.arrays[dim + 1])[endY - 1];
	}
	
	/**
	 * For kind 6, headerMap.data[row] is the running end offset of each ring; rings of 5 and 3
	 * points give 5 and 8. Other kinds give one entry, the total size.
	 */
	public final void transformBufferIn(PointArray target, IntList headerMap) {
		target.setDimension(((TileNode2) this.getNode()).getSlotCount());
		if (this.getRef().kind == 6) {
			if (this.extra != null) {
				boolean usedRefCount = (this.extra.flags & 2) > 0;
				// Bit 2 of extra.flags leaves target unchanged apart from its dimension.
				if (usedRefCount) {
					return;
				}
			}
			target.setSize(0);
			DataObject refs = this.nodeAt(0);
			int n = refs.getSize();
			headerMap.ensureCapacity(n);
			PathNode sub = new PathNode();
			for (int row = 0; row < n; row++) {
				DataObject current = refs.advanceInto(row, sub);
				current = current.getFirstChildInto(sub);
				// One detached reference discards everything: target is emptied and the map is
				// reduced to a single 0.
				if (!current.isAttached()) {
					target.setSize(0);
					headerMap.ensureCapacity(1);
					headerMap.data[0] = 0;
					return;
				}
				writeSegments(target, current, (TileNode2) this.getNode());
				int i = target.getSize();
				headerMap.data[row] = i;
			}
			return;
		} else {
			this.transformBuffer(target);
			headerMap.ensureCapacity(1);
			int i = target.getSize();
			headerMap.data[0] = i;
			return;
		}
	}
    
	/**
	 * o and r get the union of the bounds of all referenced rows, restricted by this row. With no
	 * references they get the tile's xs and ys.
	 */
	private static void readPair(DataObject current, int[] o, int[] r) {
		int[] refs = (int[]) current.getObjectAt((short) 0);
		int start = current.getStartAt(0);
		int size = current.getSizeAt(0);
		TileNode2 tile = (TileNode2) current.getNode();
		
		if (size > 0) {
			tile.fetchBounds(refs[start], o, r);
			for (int i = 1; i < size; i++)
				tile.widenBounds(refs[start + i], o, r);
			tile.restrictBounds(current.index + 1, o, r);
		} else {
			for (int i = 0; i < o.length; i++) {
				o[i] = tile.getXs() [i];
	        	r [i] = tile.getYs() [i];
			}
		}
	}

	/**
	 * Both o and r get the same filled bounds.
	 */
	private static void readPairInto(DataObject current, int[] o, int[] r) {
		TileNode2 tile = (TileNode2) current.getNode();
		tile.fillBounds(current, o);
		for (int i = 0; i < r.length; i++)
			r[i] = o[i];		
	}

	public final void transformPoint(int[] o, int[] r) {
		if (this.extra != null)
			return;
		((TileNode2) this.getNode()).syncFromParent();
		switch (this.getRef().kind) {
		case 1:
			readPairInto(this, o, r);
			return;
		case 2:
			TileNode2 tile = (TileNode2) this.getNode();
			// Rows are 1-based, hence index + 1.
			tile.fetchBounds(this.index + 1, o, r);
			return;
		case 3:
			readPair(this, o, r);
			return;
		case 4:
			readPairInto(this.childOf(new TileDecoder()), o, r);
			return;
		case 5:
			DataObject tileCell = this.childOf(new TileDecoder());
			if (tileCell != null) {
				((TileNode2) this.getNode()).fetchBounds(tileCell.index + 1, o, r);
			} else {
				for (int i = 0; i < ((TileNode) this.getNode()).getDimension(); i++) {
					o[i] = Integer.MIN_VALUE;
					r[i] = Integer.MIN_VALUE;
				}
			}
			return;
		case 6:
			DataObject current = this.offsetInto(new PathNode());
			if (current.getSize() > 0) {
				readPair(current.advanceInto(0, current).getFirstChildInto(current), o, r);
			} else {
				for (int i = 0; i < ((TileNode) this.getNode()).getDimension(); i++) {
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
