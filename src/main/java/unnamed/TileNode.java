/*
 * Tile-tree node over a Dataset2. Each node keeps a block of child rows, read by column for child
 * row, start index, x, y and a per-row level byte, plus min/max index bounds. afterSlot reads a
 * dataset header slot, either a compact int list or a typed record, into the root's bounds and the
 * store configuration. collectTiles, countTiles and computeProgress walk overlapping children to
 * list tiles still to be loaded, and queryTiles hands them to the store's tile loader under the
 * store lock. createChild builds children whose bounds and depth come from this node's block.
 */
package unnamed;

public class TileNode extends Cluster {

	protected int[] minIndex;
	protected int[] maxIndex;
	DataBlock block;
	int depth;

	/**
	 * Bounds start sized by the store's tile depth and depth starts at its depth limit; afterSlot
	 * and createChild may replace them.
	 */
	TileNode(Dataset2 store, TileNode parent, short slot) {
		super(store, parent, slot);
		this.depth = store.getDepthLimit();
		this.minIndex = new int[store.getTileDepth()];
		this.maxIndex = new int[store.getTileDepth()];
	}

	void afterSlot(int slot) throws DataFormatException {
		short	index	=	0;
		index =	slots[ slot].layout.typeCode;
		short	Coord2PathIndex	=	getStore().coord2PathIndex;
		// Compact header: items 0-3 are min and max of dimension 0, then min and max of dimension
		// 1. These are written into the root node, not this one.
		if (index == Coord2PathIndex && getStore().isSparse()) {
			DataBlock	dataBlock	=	slots[ slot];
			int[]	values	=	(int[]) dataBlock.arrays[ 0];
			if (dataBlock.counts[ 0] < 5) {
				throw new DataFormatException("Data format error, missing dataset info items.");
			}
	
			TileNode target = (TileNode) getStore().getRoot();
			target.minIndex[0] = values[0];
			target.minIndex[1] = values[2];
			target.maxIndex[0] = values[1];
			target.maxIndex[1] = values[3];
			Integer.toString(values[4]);
			// With at least 9 items, items 5-8 become the two reference pairs, and a tenth item,
			// if present, is the dataset version. With 5 to 8 items configure is not called.
			if (dataBlock.counts[0] >= 9) {
	
				int[] reflats = new int[2];
				int[] reflons = new int[2];
				reflats[0] = values[5];
				reflats[1] = values[6];
				reflons[0] = values[7];
				reflons[1] = values[8];
				int dsver = 0;
				if (dataBlock.counts[0] > 9) {
					dsver = values[9];
				}
	
				getStore().configure(2, 0, reflats, reflons, dsver);
			}
	
			// Drops the header arrays once they have been read.
			dataBlock.arrays = null;
		} else if (index == getStore().coord2Index) {
			DataBlock	data	=	slots[ slot];
			TypeDescriptor	type	=	getStore().getClassByIndex(getStore().coord2Index);
			short	dimension	=	0;
	
			// depth comes from rootLevel, and the bounds arrays are resized to the header's
			// dimension.
			depth = readProperty(data, type, "rootLevel").getShort();
			dimension = readProperty(data, type, "dimension").getShort();
			minIndex = new int[dimension];
			maxIndex = new int[dimension];
	
			DataObject	numerators	=	readProperty(data, type, "resolutionNumerator");
			DataObject	denominators	=	readProperty(data, type, "resolutionDenominator");
			int[]	reflats	=	new int[dimension];
			int[]	reflons	=	new int[dimension];
	
			// Numerators and denominators are passed to configure in the reflats and reflons
			// positions.
			for (short k = 0; k < dimension; k++) {
				reflats[k] = numerators.getInt(k);
				reflons[k] = denominators.getInt(k);
			}
	
			readProperty(data, type, "longName").getString();
			int	dsver	=	0;
			short	maxLevels	=	0;
			short	level	=	0;
	
			maxLevels =	type.indexOfField("classMaxLevels");
			level =	type.indexOfField("properties");
			// Optional parts depend on field count: properties are read when there are more than
			// maxLevels + 3 fields, bounds when there are more than the properties index + 5.
			if (type.fieldCount() > maxLevels + 3) {
				String	name;
				DataObject	properties	=	DataObject.create(data, level, this, 1);
				if (properties.isAttached()) {
					int	npropst	=	properties.getSize();
					for	(int i = 0; i < npropst; i++) {
						DataObject	property	=	properties.get(i);
						name = property.getString(property.getType().indexOfField("name"));
						if (name.equals("date")) {
							property.getString(property.getType().indexOfField("value"));
						} else
							if (name.equals("_dsver_")) {
								String	version	=	property.getString(property.getType().indexOfField("value"));
								dsver = Integer.parseInt(version);
							}
					}
				}
	
				if (type.fieldCount() > level + 5) {
					DataObject	boundsProperty	=	readProperty(data, type, "bounds");
					int[]	boundsInts	=	(int[]) boundsProperty.getObject();
					int	start	=	boundsProperty.getStart();
					int	size	=	boundsProperty.getSize();
					TileNode target = (TileNode) getStore().getRoot();
	
					// The bounds array holds all minima then all maxima. With start s and size 4,
					// the minimum is [s],[s+1] and the maximum is [s+2],[s+3].
					target.minIndex[0] = boundsInts[start];
					target.minIndex[1] = boundsInts[start + 1];
					target.maxIndex[0] = boundsInts[start + size / 2];
					target.maxIndex[1] = boundsInts[start + size / 2 + 1];
				}
			}
	
			getStore().configure(dimension, depth, reflats, reflons, dsver);
	
			// Every class first gets the store's range limit; per-class maxLevel records below
			// then override it.
			for (int i = 0; i < getStore().classes.size; i++) {
				((TypeDescriptor) getStore().classes.elements[i]).dimension = (short) getStore().getRangeLimit();
			}
	
			DataObject	records	=	DataObject.create(data, maxLevels, this, 1);
	
			for (int   i = 0; i < records.getSize(); i++) {
				DataObject	record	=	records.get(i);
				getStore().getClassByIndex(record.offset("classId").getShort()).dimension = (short) record.offset("maxLevel").getByte();
			}
	
			data.arrays = null;
		}
	}

	/**
	 * Looks up the field index by name and wraps that field of data as a DataObject owned by this
	 * node.
	 */
	private DataObject readProperty(DataBlock data, TypeDescriptor type, String propname) {
		short propertyIndex = 0;
		propertyIndex =	type.indexOfField(propname);
	
		return	DataObject.create(data,	propertyIndex,	this, 1);
	}

	/**
	 * Caches the coord2Offset block. In a sparse store, a node still at depth 0 gets 99 when it
	 * has children, so depth checks keep descending, and stays at 0 otherwise.
	 */
	void onLoaded() {
		block = findSlot(getStore().coord2Offset);
		if (getStore().isSparse() && depth == 0) {
			if (childCount() > 0) {
				depth = 99;
			} else {
				depth = 0;
			}
		}
	}

	/**
	 * Row r's start index s is column 1 of row r+1; this reads x,y at row s, the box's upper
	 * corner.
	 */
	protected final void computeChildBounds(int row, int[] bounds) {
		int	startIndex	=	block.getInt(row	+	1,	(short)	1);
	 int	x	=	block.getInt(startIndex,	(short)	2);
	 int	y	=	block.getInt(startIndex,	(short)	3);
		
		bounds[ 0]	=	x;
		bounds[ 1]	=	y;
	}

	/**
	 * Same start index as computeChildBounds, but reads x,y at row s-1, the box's lower corner.
	 */
	protected final void computeParentBounds(int row, int[] bounds) {
		int	startIndex	=	block.getInt(row	+	1,	(short)	1);
	 int	x	=	block.getInt(startIndex	-	1,	(short)	2);
	 int	y	=	block.getInt(startIndex	-	1,	(short)	3);
		bounds[ 0]	=	x;
		bounds[ 1]	=	y;
	}

	/**
	 * The +1 and -1 cancel, so the level byte is read at the row itself.
	 */
	private int getLevel(int row) {
		int	datum	=	row	+	1;
	
		return	((byte[])	block.arrays[ 4])[datum	-	1];
	}

	/**
	 * A block longer than 4 counts as having row data; nodes without it are treated as leaves, and
	 * level checks are skipped.
	 */
	private boolean hasData() {
	 DataBlock blk = block;
	
		return	blk	!=	null	&&	blk.getLength() > 4;
	}

	protected final int getDimension() {
		return minIndex.length;
	}

	/**
	 * Adds a CacheKey for each unloaded child row that overlaps the bounds and, for non-leaves,
	 * has a level of at least lower. It then recurses into loaded overlapping children. It returns
	 * true only if nothing was added at any depth, and nodes at or below lower return true at
	 * once.
	 */
	private boolean collectTiles(int lower, int[] minBounds, int[] maxBounds, ObjectList targets) {
		boolean ready = true;
		if (depth <= lower) {
			return true;
		}
		final boolean	leaf	=	!hasData();
		for (  short  i =	(short)	0; i < childCount(); i++) {
			if (childAt(i) == null) {
				if ((leaf || getLevel(i) >=	lower)	&& overlaps(minBounds, maxBounds, i)) {
					int	type	=	slotType(i);
		 int	size	=	slotSize(i);
		 CacheKey	key	=	new CacheKey(this, type, size, i);
		
					targets.add(key);
					ready = false;
				}
			}
		}
	
		// Leaves recurse only while lower is below depth - 1: a leaf of depth 3 recurses for lower
		// 0 and 1, but not 2.
		if (lower < (leaf ? (depth - 1) : depth)) {
			for (int i = 0; i < childCount(); i++) {
				// The child for row i is found through column 0 minus 1, not through i itself.
				final short cutoff = (short) (block.getInt(i + 1, (short) 0) - 1);
				if ((leaf || getLevel(i) >= lower) && childAt(cutoff) != null && overlaps(minBounds, maxBounds, i)) {
				  TileNode child	=	(TileNode) childAt(cutoff);
					boolean	cached	=	child.collectTiles(lower, minBounds, maxBounds, targets);
					ready = ready && cached;
				}
			}
		}
		return ready;
	}

	public final int[] getMaxIndex() {
		return maxIndex;
	}

	public final int[] getMinIndex() {
		return minIndex;
	}

	/**
	 * Does nothing unless tileLevel <= depth. progress[0] is remaining as a percent of total +
	 * remaining, or 100 when total is 0: an estimate of 30 with 10 targets gives 100*10/40 = 25.
	 */
	protected void computeProgress(ObjectList targets, int tileLevel, int[] minBounds, int[] maxBounds, int layer, NodeCache cache, int[] progress) {
		if (tileLevel <= depth) {
		 int	total	=	0;
			int	remaining	=	0;
	
			synchronized (getStore()) {
				getStore().getTileLoader().cancelLayerJobs(getStore());
				progress[ 0] = 100;
				total = countTiles(targets, tileLevel, minBounds, maxBounds, cache);
				remaining = targets.size;
				progress[ 0] = total == 0 ? 100 : (100 * remaining) / (total + remaining);
			}
	
			if (targets.size > 1) {
				int	maxdepth	=	0;
				int	mindepth	=	31;
	
				for	( int  i = 0, n = targets.size; i < n; i++) {
		 TileNode	tn	=	(TileNode) targets.elements[i];
	
					// maxdepth ignores depths of 31 or more, such as the 99 set in onLoaded, while
					// mindepth counts every target.
					if (tn.depth < 31 && tn.depth > maxdepth) {
						maxdepth = tn.depth;
					}
	
					if (tn.depth < mindepth) {
						mindepth = tn.depth;
					}
				}
	
				// group the targets by depth, lowest depth first
				if (maxdepth > mindepth) {
				 int	offset	=	0;
	
					// Each pass swaps targets of depth i to just after those already placed. Nodes
					// deeper than maxdepth end up last, and order within one depth may change.
					for	( int  i = mindepth; i <= maxdepth; i++) {
						for	( int  j = offset, n = targets.size; j < n; j++) {
							int	condition	=	((TileNode) targets.elements[j]).depth;
	
							if (condition	==	i) {
								Object	temp	=	targets.elements[offset];
	
								targets.elements[offset] = targets.elements[j];
								targets.elements[j] = temp;
								offset++;
	
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds this node to targets when any slot's type code is at or above the store's level count.
	 * Each overlapping unloaded child adds 1 << ((depth - 1) - tileLevel), and loaded ones are
	 * counted recursively. At depth 4 and tileLevel 1, each missing child adds 4.
	 */
	private int countTiles(ObjectList targets, int tileLevel, int[] minBounds, int[] maxBounds, NodeCache cache) {
		int	fetched	=	0;
	
		int	depth	=	this.depth;
								boolean	leaf	=	false;
	
								for	(int   j = 0; j < slots.length; j++) {
		 int	typeCode	=	slots[ j].layout.typeCode;
		 int	maxTypeCode	=	getStore().getLevelCount();
	
									  if (typeCode >= maxTypeCode) {
										leaf = true;
										break;
									}
								}
					
		if (leaf)
			targets.add(this);
	
		if (depth > tileLevel) {
			for (short i = 0, ncost = childCount(); i < ncost; i++) {
		 int	childRow	=	block.getInt(i	+	1,	(short)	0)	-	1;
		 TileNode	child	=	(TileNode) childAt((short)	childRow);
		 boolean	hit	=	overlaps(minBounds, maxBounds, i);
	
				if (hit) {
					if (child == null)
						fetched += 1 << (depth - 1) - tileLevel;
					else
						fetched += child.countTiles(targets, tileLevel, minBounds, maxBounds, cache);
				}
			}
		}
	
		// Each visited node's cache field is replaced by what the NodeCache's removeNode returns
		// for it.
		this.cache = cache.removeNode(this.cache);
		return fetched;
	}

	/**
	 * Cancels the layer's pending jobs, collects missing tiles and requests them in one call, even
	 * an empty list; returns true when nothing was missing.
	 */
	protected final boolean queryTiles(int level, int[] minBounds, int[] maxBounds, Shape listener) {
		boolean finished = false;
		ObjectList targets = new ObjectList();
		synchronized (getStore()) {
			getStore().getTileLoader().cancelLayerJobs(getStore());
			finished = collectTiles(level, minBounds, maxBounds, targets);
			getStore().getTileLoader().requestTiles(targets, level, minBounds, maxBounds, listener);
		}
	
		return finished;
	}

	/**
	 * Half-open test on the row's box from the point at s-1 to the point at s, per axis x1 <= max
	 * and x2 > min. A box spanning x 10..20 overlaps a query with min 15 and max 30, but not one
	 * with min 20.
	 */
	protected final boolean overlaps(int[] minBounds, int[] maxBounds, int row) {
		int	nextStartIndex	=	block.getInt(row	+	1,	(short)	1);
		int	x1	=	block.getInt(nextStartIndex	-	1,	(short)	2);
		int	y1	=	block.getInt(nextStartIndex	-	1,	(short)	3);
		int	x2	=	block.getInt(nextStartIndex,	(short)	2);
		int	y2	=	block.getInt(nextStartIndex,	(short)	3);
	
		if (x1 <= maxBounds[ 0] && x2 > minBounds[ 0]) {
			if (y1 <= maxBounds[ 1] && y2 > minBounds[ 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The child inherits this node's offset range only when its slot type matches this node's
	 * kind.
	 */
	Cluster createChild(final short row) {
		final TileNode child = new TileNode(getStore(), this, row);
		child.kind = slotType(row);
		if (child.kind == kind) {
			final int[] offset = computeRange(row);
			child.startOffset = offset[0];
			child.stride = offset[1];
		}
		// Depth comes from the row's level when there is row data, otherwise from this node's
		// depth. Bounds come from the same s-1 and s points that overlaps uses.
		if (hasData())
			child.depth = getLevel(row);
		else
			child.depth = depth;
		computeParentBounds(row, child.minIndex);
		computeChildBounds(row, child.maxIndex);
		return child;
	}

}
