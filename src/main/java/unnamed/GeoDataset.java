/*
 * Holds one map dataset and answers class lookups and region queries on it. load checks a 12-byte
 * header, made of a 32-bit signature, the flags and the major and minor versions. It then builds
 * the root Cluster, a QuadTreeNode when the grid flag is set and a MapLevel otherwise, and lets
 * that Cluster read the rest of the buffer. On success load sets status to 0 and on failure to 2,
 * with errorMessage filled in. Queries go through openIterator, which resolves the class name and
 * searches the root node. getIterator polls openIterator until the cursor reaches the requested
 * layer. The static registry must be set before any instance is built.
 */
package unnamed;

import java.util.Hashtable;

/** Class for representing a map in PriroTor format.
 * Provides access to the class tables and the data itself.
 *
 */

public final class GeoDataset {
	/**
	 * The constructor throws a RuntimeException while this is null.
	 */
	static Hashtable registry;
	/**
	 * Guarded by the instance lock. setLoader stores it, and on compressed datasets openIterator
	 * attaches it to the root node through releaseLoader.
	 */
	private Cluster pendingLoader; // associated pending loader
	private short majorVersion;
	private short minorVersion;
	ObjectList classTable;
	public Cluster reader;
	/**
	 * Bit 0x10000 marks the extended flag, 0x2000000 the grid layout and 0x4000000 compression.
	 */
	private int flags;
	public boolean ready;
	public boolean locked = false;
	/** Name of dataset */
	public String datasetName;
	int levelOffset;
	public int detailBias;
	/** number of levels */
	public int numLevels = 2;
	private int[] numerators;
	private int[] denominators;
	byte precision;
	short pageSize;
	short classIdMask;
	short padding;
	/** Average scale over all levels */
	public long averageSize;
	public GeoDatabase header;
	private int maxIterations;
	boolean interpolate;
	public final ObjectCache cache;
	/**
	 * Holds 1 until load runs, 0 after a successful load and 2 after a failure. It is volatile so
	 * other threads see the latest value.
	 */
	volatile short status;
	String errorMessage;
	final AbstractPainter indexer;


	// Constructor
	protected GeoDataset() {
		this.classTable = new ObjectList();
		this.locked = false;
		this.levelOffset = 0;
		this.numLevels = 2;
		// With these defaults, each layer's getScale is (1<<48)/200000 = 1407374883.
		this.numerators = new int[] {1, 1};
		this.denominators = new int[] {200000, 200000};
		this.precision = 3;
		this.pageSize = 24;
		this.classIdMask = 47;
		this.padding = 0;
		this.header = null;
		this.maxIterations = 20;
		this.interpolate = true;
		this.cache = ObjectCache.getInstance();
		this.status = 1;
		this.errorMessage = "";
		this.indexer = new ArrayExpression();

		if (registry == null) {
			throw new RuntimeException("GeoDataset not initialized - make sure GeoDatabase.init() is called before using GeoDataset.");
		}

		ready = true;
		flags = 0;
	}

	final void load(byte[] header, int errorCode) {

		// A null header gives status 2, and errorCode is reported in the message.
		if (header == null) {
			status = 2;
			errorMessage = "Failed to open dataset, error number " + errorCode;
			return;
		}

		ByteReader buf = new ByteReader();

		buf.setBuffer(header, errorCode);


		try {
			ByteReader in = buf;
			GeoDataset context = this;

			BitReader2 rib = new BitReader2();

			// 12 bytes hold exactly the 32+32+16+16 bits read below.
			in.writeTo(rib, 12);

			// Compares the first 32 bits with the fixed signature value. A mismatch ends the load
			// with status 2.
			if (rib.readBits(32) != 1702257010) {
				throw new ServiceException("Not a valid RAVE file!");
			}
			context.flags = rib.readBits(32);
			context.majorVersion = (short) rib.readBits(16);
			context.minorVersion = (short) rib.readBits(16);

			// Only major versions 1 to 4 with a non-negative minor version are accepted.
			if ((context.majorVersion < 1) || (context.majorVersion > 4) || (context.minorVersion < 0)) {
				throw new ServiceException("Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
			}

		} catch (ServiceException _ex) {
			status = 2;
			errorMessage = _ex.getMessage();
			return;
		}

		// An existing reader is reused, so the flags only choose the type when none is set.
		if (reader == null) {
			reader = hasGrid() ? (Cluster) new QuadTreeNode(this) : (Cluster) new MapLevel(this);
		}


		try {
			Cluster n = reader; // node
			ByteReader in = buf; // header as an inbuf
			// Continues from the same buffer, past the 12 bytes already consumed.
			n.readFrom(this, in);
		} catch (ServiceException ex) {
			status = 2;
			errorMessage = ex.getMessage();
			return;
		}

		// averageSize is the mean of getScale over all levels. With the two default levels, both
		// scales are 1407374883, so the mean is also 1407374883.
		averageSize = 0;
		for (int layer = 0; layer < numLevels; layer++) {
			averageSize = averageSize + getScale(layer);
		}
		averageSize = averageSize / (long) numLevels;
		status = 0;
	}

	/**
	 * A negative id resolves through TypeDescriptor.typeByCode and throws
	 * IndexOutOfBoundsException when it is unknown. A non-negative id indexes classTable directly.
	 */
	public final TypeDescriptor getClassById(short classId) {
		if (classId < 0) {
			TypeDescriptor var;
			if ((var = (TypeDescriptor.typeByCode(classId))) == null) {
				throw new IndexOutOfBoundsException();
			}
			return var;
		}
		return (TypeDescriptor) classTable.items[classId];
	}

	/**
	 * Dataset classes win over base types of the same name, and null slots are skipped. An unknown
	 * name throws IllegalArgumentException.
	 */
	public final TypeDescriptor getClassByName(String className) {
		int i = 0;
		while (i < classTable.size) {
			if (classTable.items[i] == null) {
				i++;
				continue;
			}
			final TypeDescriptor customClass = (TypeDescriptor) classTable.items[i];
			if (customClass.getName().equals(className)) {
				return customClass;
			}
			i++;
		}
		final TypeDescriptor baseClass;
		if ((baseClass = TypeDescriptor.findType(className)) == null) {
			throw new IllegalArgumentException(className);
		}
		return baseClass;
	}

	final short getClassId(String str) throws ServiceException {
		final TypeDescriptor classTyp;
		if ((classTyp = getClassByName(str)) == null) {
			throw new ServiceException(new StringBuffer().append("Unknown class name ").append(str).toString());
		}
		return classTyp.getTypeId();
	}

	final boolean hasExtendedFlag() {
		if ((flags & 0x10000) == 0) {
			return false;
		}
		return true;
	}

	public final boolean hasGrid() {
		if ((flags & 0x2000000) == 0) {
			return false;
		}
		return true;
	}

	public final boolean isCompressed() {
		if ((flags & 0x4000000) == 0) {
			return false;
		}
		return true;
	}

	final synchronized void setLoader(Cluster loader) {
		pendingLoader = loader;
	}

	private synchronized void releaseLoader() {
		if (pendingLoader != null) {
			((QuadTreeNode) reader).attachChild(pendingLoader, 0, null);
			pendingLoader = null;
		}
	}

	/**
	 * getScale indexes numerators and denominators by layer, so both arrays need at least
	 * numberLevels entries.
	 */
	final void setLevels(int numberLevels, int detailBias, int[] numerators, int[] denominators, int levelOffset) {
		this.numLevels = numberLevels;
		this.detailBias = detailBias;
		this.numerators = numerators;
		this.denominators = denominators;
		this.levelOffset = levelOffset;
	}

	/**
	 * Grid datasets always query layer 0. The sleep starts at 5 ms and grows to 50 ms once elapsed
	 * exceeds 50, which happens after 11 sleeps, at 55 ms. elapsed resets whenever the cursor's
	 * table size changes, so the 20000 ms timeout counts only time without progress. An interrupt
	 * restores the thread's flag and throws.
	 */
	public final AbstractCursor getIterator(String name, int[] bounds, int[] levels, int layer) throws ServiceException {

		if (hasGrid()) {
			layer = 0;
		}

		AbstractCursor current;
		int elapsed = 0;
		int sleep = 5;
		int size = 0;
		Extent subSurface = new Extent();

		// poll until the iterator has reached the requested layer
		while (!(current = openIterator(name, bounds, levels, layer, subSurface)).isAt(layer)) {
			int sizeNow = ((RangeCursor) current).table.size;

			if (sizeNow != size) {
				elapsed = 0;
			}
			size = sizeNow;

			String message = null;
			if (elapsed > 20000) {
				message = ("Timeout in getIterator (level=" + current.getIndex() + ")");
				throw new ServiceException(message);
			}

			try {
				Thread.sleep(sleep);
				if ((elapsed += sleep) > 50) {
					sleep = 50;
				}
			} catch (InterruptedException _ex)
			{
				Thread.currentThread().interrupt();
				throw new ServiceException("Interrupted in getIterator");
			}
		}
		return current;
	}

	public final AbstractCursor openIterator(String className, int[] bounds, int[] levels, int layer, Extent resultExtent) throws ServiceException {

		int theLayer = layer;

		if (hasGrid()) {
			theLayer = 0;
		}

		short classId = getClassId(className);

		if (resultExtent == null) {
			resultExtent = new Extent();
		}

		// The region query runs only when the dataset is neither locked nor compressed.
		if (!locked && !isCompressed()) {
			((QuadTreeNode) reader).queryRegion(theLayer, bounds, levels, resultExtent);
		}

		if (isCompressed()) {
			releaseLoader();
		}

		short extra = getClassById(classId).getExtra();

		ObjectList clusters = new ObjectList();
		int newLayer = theLayer;
		int rc[] = new int[1];
		boolean comlete = true;
		boolean empty = !(MapLevel.overlaps(bounds, levels, ((QuadTreeNode) reader).getXRange(), ((QuadTreeNode) reader).getYRange()));

		// The search runs only when the layer does not exceed the class's extra value and the
		// bounds overlap the root node's ranges. Otherwise the cursor gets an empty cluster list.
		if ((theLayer <= extra) && !(empty)) {
			empty = !(((QuadTreeNode) reader).search(clusters, theLayer, bounds, levels, maxIterations, cache, rc));
			newLayer = ((QuadTreeNode) clusters.items[0]).getMaxDepth();
			if (!isCompressed()) {
				// For uncompressed datasets, the result counts as complete only when the search
				// reports 100, and the cache is trimmed afterwards.
				comlete = (rc[0] == 100);
				cache.trim();
			}
		}

		// The returned layer is never below the requested one. For example, a grid dataset asked
		// for layer 3 whose search reaches depth 1 still yields 3.
		if (newLayer < layer) {
			newLayer = layer;
		}

		return new RangeCursor(clusters, classId, newLayer, this, bounds, levels, comlete, interpolate, empty);
	}

	public final long getScale(int layer) {
		// Gives the layer's ratio as a 48-bit fixed-point value: numerators[layer] * 2^48 /
		// denominators[layer].
		return ((long) numerators[layer] << 48) / (long) denominators[layer];
	}

	public final int getClassCode(String classNmae) {
		return getClassByName(classNmae).getExtra();
	}

	public final int[] getDenominators() {
		// Returns the root node's X range, not the denominators array.
		return ((QuadTreeNode) reader).getXRange();
	}

	public final int[] getLevelBases() {
		// Returns the root node's Y range.
		return ((QuadTreeNode) reader).getYRange();
	}

	/**
	 * n is the smallest count, at most 64, for which numberValue >> n is no longer above 1, and
	 * the result subtracts decimals from it. For example, 8 stops at n=3 because 8>>3 = 1, so with
	 * decimals 1 the result is 2. Values of 1 or less give -decimals.
	 */
	public static final int bitLength(long numberValue, int decimals) {
		int n = 0;
		while ((n < 64) && (numberValue >> n > 1L)) {
			n++;
		}
		return n - decimals;
	}

	public final void setPrecision(byte precision) {
		this.precision = precision;
	}

}
