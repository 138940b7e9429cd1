/*
 * Runs a queue of tile-load jobs on one background thread that starts lazily. requestTiles queues
 * CacheKey jobs for a Shape in state 0 and wakes the thread. takeNextJob marks a job as state 2
 * and hands it to the subclass's processJob, which calls loadTile. loadTile marks the job as
 * loaded (state 4), queues the missing children that fall inside the shape, and dispatches the
 * shape when its priority drops. cancelLayerJobs attaches the loaded tiles of a store to the tree
 * and drops failed jobs. All access to jobs and running happens under lock.
 */
package unnamed;

import java.io.IOException;

public abstract class TileLoader2 implements Runnable
{
	private static final Logger log = Logger.forName("prirotor.TileLoader");

	public static final Object BUSY_EVENT = new String("TileLoader.BUSY_EVENT");

	private final Thread thread;
	// job states: 0 = queued, 2 = loading, 4 = loaded, 5 = failed
	protected final ObjectList jobs = new ObjectList();
	/**
	 * Guards jobs and running, and is the monitor the worker waits on for new work.
	 */
	protected final Object lock = new Object();

	private boolean running = false;

	TileLoader2() throws DataFormatException
	{
		try {
			thread = new Thread(this, "TileLoader");
		} catch (IllegalArgumentException e) {
			throw new DataFormatException(e.getMessage());
		}
	}

	protected abstract void onStop();

	public final void stop()
	{
		// onStop runs even if the thread was never started; in that case the method returns
		// without joining.
		onStop();
		synchronized (lock) {
			if (running) {
				running = false;

				lock.notifyAll();
			} else {
				return;
			}
		}

		try {
			// Waits for run to end; notifyAll makes takeNextJob return null, so the loop sees
			// running as false.
			thread.join();
		} catch (InterruptedException e) {
			// ignore
		}
	}

	public abstract void setStatus(String msg);

	protected void onTileReady(TileNode tile)
	{
	}

	public final void cancelLayerJobs(Dataset2 store)
	{
		synchronized (lock) {
			for (int i = 0; i < jobs.size; i++) {
				final CacheKey job = (CacheKey) jobs.elements[i];
				// Loaded jobs are attached only for the given store, but failed jobs (state 5) are
				// removed whatever their store.
				if (job.position == 4
						&& job.owner.getStore() == store) {

					job.owner.attachChild(job.target, job.kind, job.owner.getStore().getNodeCache());

					if (job.target instanceof TileNode2) {
						((TileNode2)job.target).computeBounds();
					}
					onTileReady(job.target);
					jobs.removeAt(i);
					// The index steps back after a removal, so the element that moved into slot i
					// is not skipped.
					i--;
				} else if (job.position == 5) {
					jobs.removeAt(i);
					i--;
				}
			}
		}
	}

	protected final int computePriority(Shape shape)
	{
		// Starts from shape.originX and rises to the highest owner depth of any unfinished job on
		// this shape, or on one passing allInside against it.
		int priority = shape.originX;

		for (int i = 0; i < jobs.size; i++) {
			final CacheKey job = (CacheKey) jobs.elements[i];
			if (job.position != 4 &&
					(job.first == shape
							|| MultiLanguage.allInside(shape.xs, shape.ys, job.first.xs, job.first.ys))) {
				// Example: a shape with originX 3 and one unfinished job whose owner has depth 7
				// gets priority 7.
				priority = Math.max(priority, job.owner.depth);
			}
		}

		return priority;
	}

	public final Shape requestTiles(ObjectList requested, int i, int[] xs, int[] ys, Shape reuse)
	{
		boolean jobsUpdated = false;
		final Shape shape;

		synchronized (lock) {
			// An empty request queues nothing; a reuse shape, if given, just gets both origins set
			// to i and may be returned as null.
			if (requested.size == 0) {
				if (reuse != null) reuse.originY = reuse.originX = (short) i;
				return reuse;
			}

			shape = (reuse == null ? new Shape() : reuse);
			shape.originX = (short) i;
			// The value 20 is provisional and is replaced by computePriority before the lock is
			// released.
			shape.originY = 20;
			shape.xs = xs;
			shape.ys = ys;

			// Jobs still queued for this shape are dropped, so only the new request remains queued
			// for it.
			for (int j = 0; j < jobs.size; j++) {
				final CacheKey job = (CacheKey) jobs.elements[j];
				if (job.position == 0) {
					if (job.first == shape) {
						jobs.removeAt(j);
						j--;
					}
				}
			}

			for (int j = 0; j < requested.size; j++) {
				int k = 0;
				for (; k < jobs.size; k++) {
					// A requested job equal to one already in the list is skipped, so duplicates
					// are never queued.
					if (jobs.elements[k].equals(requested.elements[j])) {
						break;
					}
				}

				if (k == jobs.size) {
					CacheKey job = (CacheKey) requested.elements[j];
					final Cluster tiles = job.owner;

					// A tile that its owner already holds as a child is not loaded again.
					boolean found = tiles.childAt(tiles.findChild(job.startX, job.endX)) != null;
					if (found) continue;

					job.first = shape;
					job.position = 0;
					jobs.add(job);
					jobsUpdated = true;
				}
			}

			shape.originY = (short) computePriority(shape);
		}

		// With no new job, the thread is neither started nor woken.
		if (!jobsUpdated) return shape;

		// Started under lock, once, and only when a job was actually added.
		synchronized (lock) {
			if (!running) {
				running = true;
				// The loader runs at minimum priority, so it does not compete with drawing.
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}

			lock.notifyAll();
		}

		return shape;
	}

	protected CacheKey findJobByStatus(int status)
	{
		for (int i = 0, size = jobs.size; i < size; i++) {
			final CacheKey job = (CacheKey) jobs.elements[i];
			if (job.position == status) {
				return job;
			}
		}

		return null;
	}

	private final CacheKey takeNextJob()
	{
		synchronized (lock) {
			try {
				for (; ; ) {
					if (!running) break;

					CacheKey job;

					// Queued jobs come first; a job in state 3 is returned as it is, and
					// processJob fails it.
					if ((job = findJobByStatus(0)) != null) {
						job.position = 2;
						return job;
					}

					if ((job = findJobByStatus(3)) != null) {
						return job;
					}

					lock.wait();
				}
			} catch (InterruptedException e) {
				if (running) {
					log.log("TileLoader intterrupted while waiting for jobs", e);
				}
			}
		}

		return null;
	}

	protected abstract void processJob(CacheKey job) throws IOException;

	// when memory is low and many loaded jobs wait, dispatch them and drop one
	protected final void releaseMemory()
	{
		// Nothing is done while more than 350000 bytes of heap are free.
		if (Runtime.getRuntime().freeMemory() > 350000L) {
			return;
		}

		CacheKey first;
		CacheKey last;
		int index = 0;
		int num = 0;
		int totalJobs;

		synchronized (lock) {
			totalJobs = jobs.size;
			first = null;
			last = null;
			for (int j = 0; j < totalJobs; j++) {
				CacheKey job = (CacheKey) jobs.elements[j];
				if (job.position == 4) {
					num++;
					if (first == null) {
						first = job;
					}
					// last ends as the last loaded job that shares the first loaded job's shape,
					// and index is its slot.
					if (job.first == first.first) {
						last = job;
						index = j;
					}
				}
			}
		}

		// At least 8 loaded jobs are needed before the shape is dispatched and a job is dropped.
		if (num < 8) return;
		synchronized (lock) {
			final int priority = computePriority(first.first);
			first.first.originY = (short) priority;
		}
		first.first.dispatch();

		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			// ignore
		}

		synchronized (lock) {
			// If the list shrank and the slot no longer holds last, the loaded jobs were consumed
			// meanwhile and nothing is removed.
			if (jobs.size > index &&
					jobs.elements[index] != last &&
					jobs.size < totalJobs) {
				return;
			}

			final int pos = jobs.indexOf(last);
			if (pos >= 0) {
				jobs.removeAt(pos);
			}
		}
	}

	protected final void loadTile(CacheKey job, InputProvider e) throws DataFormatException
	{
		// The InputProvider may be null when the file was missing; the job is still marked loaded
		// with whatever getChild returns.
		final Cluster loaded = job.owner.getChild(job.kind, e);

		job.target = (TileNode) loaded;
		job.position = 4;

		synchronized (lock) {
			final TileNode node = (TileNode) loaded;
			final Shape shape = job.first;

			// Children are queued only while the shape's originX is below the loaded node's depth.
			if (loaded != null && shape.originX < node.depth) {
				final int dim = node.getDimension();

				// queue the missing children that intersect the requested shape
				for (short s = 0; s < node.childCount(); s++) {
					if (node.childAt(s) != null) {
						continue;
					}

					final int[] parentBounds = new int[dim];
					final int[] childBounds = new int[dim];
					node.computeParentBounds(s, parentBounds);
					node.computeChildBounds(s, childBounds);

					if (MultiLanguage.allInside(shape.xs, shape.ys, parentBounds, childBounds)) {
						final int min = node.slotType(s);
						final int max = node.slotSize(s);
						final short key = node.findChild(min, max);
						final CacheKey child = new CacheKey(node, min, max, key);
						child.first = shape;
						child.position = 0;
						jobs.add(child);
					}
				}
			}

			final int priority = computePriority(shape);
			// The shape is dispatched only when its priority drops.
			if (priority < shape.originY) {
				shape.originY = (short) priority;
				shape.dispatch();
			}
		}

		releaseMemory();
	}

	public final void run()
	{
		while (running) {
			try {
				CacheKey job = takeNextJob();
				// A null job means the loader is stopping, or the wait was interrupted; the loop
				// condition then checks running again.
				if (job == null) continue;
				processJob(job);
			} catch (Throwable e) {
				log.log("TileLoader", e);
			}
		}
	}

	public abstract void requestRoot(String mapName, EventBridge listener);

	public abstract boolean supportsDynamicData();

	public abstract void loadDynamicData(String className, FontRef classpath, String[] resolvedName, String[] action, Object content, ResultListener listener) throws DataFormatException;

	public abstract ResourceBase getSource();
}
