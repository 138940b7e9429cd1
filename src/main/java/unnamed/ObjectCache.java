package unnamed;

// Memory cache of clusters.
//
// Keeps the cached clusters in a doubly linked list, oldest first,
// and trims it according to the free memory.

public final class ObjectCache {

	/**
	 * Free-memory threshold in kB that separates growing the cache from shrinking it.
	 */
	private static int lowMemoryKb = 300;

	private static ObjectCache instance = null;

	private int targetSize;
	private DoublyLinkedList entries;
	private int totalSize;
	private int requests;
	private int lastTotal;

	public static synchronized ObjectCache getInstance() {
		if (instance == null)
			instance = new ObjectCache();
		return instance;
	}


	private ObjectCache() {
		entries = new DoublyLinkedList();
		targetSize = 500;
		lastTotal = 0;
		totalSize = 0;
		requests = 0;
	}

	final void setTargetSize(int targetSizeKB) {
		targetSize = targetSizeKB;
	}

	/**
	 * Adds the cluster's size in kB to the total. With no position, the cluster goes at the end as
	 * the newest entry. Returns an iterator at the cluster.
	 */
	final synchronized NodeIterator acquire(Cluster targetCluster, NodeIterator pos) {
		requests++;

		totalSize += targetCluster.countTotal() / 1024;

		if (pos == null) {
			entries.addLast(targetCluster);
			return entries.listIterator(entries.getSize() - 1);
		}

		pos.add(targetCluster);
		return pos.copy();
	}

	/**
	 * Moves the cluster following pos to the end, marking it as most recently used.
	 */
	final synchronized NodeIterator release(NodeIterator pos) {
		requests++;

		if (pos != null) {
			Object c = pos.next();
			pos.remove();
			entries.addLast(c);
			return entries.listIterator(entries.getSize() - 1);
		}

		return null;
	}


	final synchronized void trim() {

		// if nobody changed
		if (lastTotal == totalSize) {
			return;
		}

		// Nothing is measured or evicted until the total has changed since the last trim.
		lastTotal = totalSize;
		int tmpTargetSize = targetSize;

		// free memory in kB, measured again after a gc if it is low
		int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1000);

		if (freeKb < lowMemoryKb) {
			Runtime.getRuntime().gc();
			freeKb = (int) (Runtime.getRuntime().freeMemory() / 1000);
		}

		int limitKb = 0;

		// if free, make the cache grow if not, make the cache shrink
		if (freeKb > lowMemoryKb) {
			// With a target of 500: 900 kB free gives min(750, 800) = 750, and 100 kB free gives
			// max(250, 400) = 400.
			limitKb = Math.min(tmpTargetSize * 3 / 2, tmpTargetSize + (freeKb - lowMemoryKb) / 2);
		} else {
			limitKb = Math.max(tmpTargetSize / 2, tmpTargetSize - (lowMemoryKb - freeKb) / 2);
		}

		Cluster c;

		// While cache is too large
		while (totalSize > limitKb) {
			// get and remove oldest
			c = (Cluster) entries.getFirst();
			// Subtracts with the same /1024 used in acquire, so the total stays balanced.
			totalSize -= c.countTotal() / 1024;

			// reset cluster
			c.clearContext();

			// add to pool
			c.parent.addLast(c);

			// remove from cache
			entries.removeFirst();
		}
	}

	/// removes every cached cluster belonging to the given dataset
	/// and returns it to its pool.
	public final synchronized void evictFor(GeoDataset db) {
		Cluster c;
		NodeIterator pos;

		pos = entries.listIterator(0);

		while (pos.hasNext()) {
			c = (Cluster) pos.next();

			if (c.schema == db) {
				pos.remove();

				totalSize -= c.countTotal() / 1024;

				// reset cluster
				c.clearContext();

				// add to pool
				c.parent.addLast(c);
			}
		}
	}
}
