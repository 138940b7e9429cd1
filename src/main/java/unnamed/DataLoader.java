/*
 * Keeps loaded ImageBuffer entries in a table keyed by object and hands load requests to a
 * ThreadPool. post wraps its arguments in a ResourceLoader and submits it. The loader then works
 * on this object through the static accessors for the entry table, the pending list and the
 * storage sink. Eviction holds a lock on the entry table and releases each buffer it removes.
 * flushAll evicts every entry, while clearUnused evicts only entries whose reference count is
 * exactly one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queues ResourceLoader tasks on a worker and keeps loaded ImageBuffer entries
 * in a cache that can be cleared fully or of entries with a reference count of one.
 */
public final class DataLoader {

	public static final Object IMAGE_EVENT = "DataLoader.IMAGE_EVENT";

	private final Hashtable entries = new Hashtable<Object, ImageBuffer>();
	private final Vector pending = new Vector<Object>();
	private final ThreadPool eventQueue;
	private final StorageBase sink;

	private DataLoader(ThreadPool handler, StorageBase existing) {
		// A null storage argument is replaced by a new StorageBase, so sinkOf never returns null.
		this.sink = existing != null ? existing : new StorageBase();
		this.eventQueue = handler;
	}

	public DataLoader(ServiceHandle handleSession, StorageBase existing) {
		this(handleSession.service, existing);
	}

	public final void post(String key, String fileName, byte mode,
			ResultListener listener, Object context) {
		ResourceLoader item = new ResourceLoader(this, context, fileName, mode, listener, key);
		eventQueue.submit(item);
	}

	private void clearCompleted(boolean includePinned) {
		synchronized (entries) {
			// Keys are gathered first and removed after the loop, so the Hashtable is not changed
			// while its key enumeration is in use.
			Vector toRemove = new Vector<Object>();
			Enumeration keys = entries.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				ImageBuffer entry = (ImageBuffer) entries.get(key);
				// When includePinned is false, an entry with any count other than one stays cached
				// and keeps its buffer.
				if (includePinned || (entry.getRefCount() == 1)) {
					entry.release();
					toRemove.addElement(key);
				}
			}
			for (int i = 0; i < toRemove.size(); i++) {
				entries.remove(toRemove.elementAt(i));
			}
			// A garbage collection is requested after eviction, while the table lock is still
			// held.
			System.gc();
		}
	}

	public final void flushAll() {
		clearCompleted(true);
	}

	static Hashtable entriesOf(DataLoader dataLoader) {
		return dataLoader.entries;
	}

	static Vector pendingOf(DataLoader dataLoader) {
		return dataLoader.pending;
	}

	static void clearUnused(DataLoader dataLoader) {
		dataLoader.clearCompleted(false);
	}

	static StorageBase sinkOf(DataLoader dataLoader) {
		return dataLoader.sink;
	}
}
