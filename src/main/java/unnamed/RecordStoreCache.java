package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Cache that keeps its data in persistent RMS record stores,
 * spread over several stores and indexed by key hash.
 */
public final class RecordStoreCache extends StorageBase implements Runnable {

	/**
	 * {@link Logger}.
	 */
	private static final Logger LOG = Logger.forName("prirotor.cache.RSCache");

	/**
	 * RMS name prefix.
	 */
	private final String storeNamePrefix;

	/**
	 * Record stores.
	 */
	private final RecordStore[] stores;

	/**
	 * Full record stores flags.
	 */
	private final boolean[] storeFull;

	/**
	 * Refresh record stores after a number of replaced records.
	 */
	private final boolean refreshOnEmpty;

	/**
	 * Index.
	 */
	private Hashtable index = new Hashtable();

	/**
	 * Max cache size.
	 */
	private int maxSize;

	/**
	 * Total size.
	 */
	private int totalSize = 0;

	/**
	 * Whether the stores are open.
	 */
	private boolean opened = false;

	/**
	 * Counter used when refreshing record stores.
	 */
	private int refreshCountdown = 0;

	/**
	 * Constructor.
	 *
	 * @param namePrefix      RMS name prefix.
	 * @param storeCount      Number of record stores to share among.
	 * @param refreshOnZeroes Refresh the record stores once as many records as
	 *                        there are stores have been replaced.
	 */
	public RecordStoreCache(final String namePrefix,
							final int storeCount,
							final boolean refreshOnZeroes) {
		/* Prepare. */
		this.storeNamePrefix = namePrefix;
		this.maxSize = 500000;
		this.stores = new RecordStore[storeCount];
		this.storeFull = new boolean[storeCount];
		this.refreshOnEmpty = refreshOnZeroes;
		this.refreshCountdown = this.stores.length;
	}

	/**
	 * Open/create underlying Recordstore if needed.
	 */
	private synchronized void init() {
		try {
			open();
		} catch (final Exception e) {
			LOG.log("RSCache.init", e);
		}
	}

	/**
	 * Open all underlying Recordstores.
	 *
	 * @throws Exception if a record store can not be opened
	 */
	private void open() throws Exception {
		// The flag is set before any store is opened, so the init() reached through clear() below
		// returns at once instead of recursing. clear() clears the flag again before its own
		// reopen.
		if (this.opened) {
			return;
		}

		/* Remember the state. */
		this.opened = true;

		/* Open. */
		try {
			for (int i = 0; i < this.stores.length; i++) {
				this.stores[i] =
						RecordStore.openRecordStore(this.storeNamePrefix + i, true);
			}
		} catch (final RecordStoreException e) {
			throw new Exception("Can not open/create record store");
		}

		/* Now load the index. */
		try {
			this.totalSize = 0;
			this.index.clear();
			final long time = this.loadIndex();
			// -1 means the index store held no record and loadIndex has just written an empty one,
			// so the cache starts empty without a wipe.
			if (time == -1L) {
				return;
			}
			// The index is trusted only if no data store was modified after it was saved. If any
			// was, or if the index holds no entries, every store is wiped.
			if (this.index.size() > 0 && this.isIndexFresh(time)) {
				return;
			}
		} catch (final RecordStoreException e) {
			LOG.log("loadIndex", e);
		}

		/* Some trouble was detected. Reset. */
		if (this.index.size() > 0) {
			LOG.info("RecordStore seems corrupt, clearing.");
		}

		// clear() deletes and recreates all stores and the index. The nested open() then finds no
		// index record and returns through the -1 path.
		this.clear();
	}

	/**
	 * Load index from persistent storage.
	 *
	 * @return Index modification time, -1 if empty.
	 * @throws RecordStoreException
	 */
	private long loadIndex() throws RecordStoreException {
		/* Open index. */
		final RecordStore s = RecordStore.openRecordStore(
				this.storeNamePrefix + "idx", true);

		RecordEnumeration enu = null;
		try {
			/* Get last modification time. */
			long time = s.getLastModified();

			/* Enumerate and parse; each index entry takes 14 bytes. */
			enu = s.enumerateRecords(null, null, false);
			if (enu.hasNextElement()) {
				final byte[] record = s.getRecord(enu.nextRecordId());
				if (record != null) {
					// Each entry takes 14 bytes, so a 42-byte record yields three entries.
					for (int i = 0, l = record.length; i < l; i += 14) {
						final CacheRecord r = new CacheRecord(record, i);
						this.totalSize += r.size & 0xffff;
						this.index.put(r.hash, r);
					}
				}
			} else {
				time = -1L;
				// An empty index record is written so the index store always holds exactly one record.
				this.saveIndex();
			}
			return time;
		} finally {
			/* Close. */
			if (enu != null) {
				enu.destroy();
			}
			this.closeStore(s, false);
		}
	}

	/**
	 * Check whether index if fresh enough.
	 *
	 * @param time possibly old time
	 * @return true if fresh
	 * @throws RecordStoreException
	 */
	private boolean isIndexFresh(final long time) throws RecordStoreException {
		for (int i = 0; i < this.stores.length; ++i) {
			if (this.stores[i] == null) {
				return false;
			} else if (this.stores[i].getLastModified() > time) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads the key from the byte array at the beginning of the byte array.
	 *
	 * @param s byte array
	 * @return key
	 */
	private static String readKey(final byte[] s) {
		try {
			final short keyLength = readShort(s, 0);
			return new String(s, 2, keyLength, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			LOG.log("UTF-8", e);
			return "";
		}
	}

	/**
	 * Clears the cache: deletes all record stores and opens them again.
	 */
	public final synchronized void clear() {
		/* Clear everything. */
		this.init();
		this.index.clear();
		this.totalSize = 0;
		// Stores are closed first because deleteRecordStore fails on a store that is still open.
		this.closeAll();
		try {
			for (int i = 0; i < this.stores.length; i++) {
				RecordStore.deleteRecordStore(this.storeNamePrefix + i);
			}

			RecordStore.deleteRecordStore(this.storeNamePrefix + "idx");
			this.opened = false;
			this.open();
		} catch (final Exception e) {
			LOG.log("clearCache", e);
		}
	}

	/**
	 * Close the stores and write out index.
	 */
	public final synchronized void close() {
		if (!this.opened) {
			return;
		}

		try {
			this.closeAll();
		} catch (final Throwable t) {
			/* Ignore. */
		}

		// The index is written after the data stores are closed, so it is not older than they are
		// and the next open() accepts it.
		this.saveIndex();
		this.opened = false;
	}

	/**
	 * Serialize index.
	 *
	 * @return serialized index
	 */
	private byte[] serializeIndex() {
		final byte[] ser = new byte[this.index.size() * 14];
		final Enumeration enu = this.index.elements();
		int offset = 0;
		while (enu.hasMoreElements()) {
			final CacheRecord r = (CacheRecord) enu.nextElement();
			r.writeTo(ser, offset);
			offset += 14;
		}

		return ser;
	}

	/**
	 * Save index (write single record).
	 */
	private void saveIndex() {
		try {
			final RecordStore s = RecordStore.openRecordStore(
					this.storeNamePrefix + "idx", true);
			final byte[] ser = this.serializeIndex();

			final RecordEnumeration enu = s.enumerateRecords(null, null, false);
			if (enu.hasNextElement()) {
				s.setRecord(enu.nextRecordId(), ser, 0, ser.length);
			} else {
				s.addRecord(ser, 0, ser.length);
			}
			enu.destroy();

			this.closeStore(s, false);
		} catch (final Exception e) {
			LOG.log("saveIndex", e);
		}
	}

	/**
	 * Close record store and log error if needed.
	 *
	 * @param s         record store
	 * @param logErrors if errors has to be logged
	 * @return true if close was successful
	 */
	private static boolean closeStore(final RecordStore s, final boolean logErrors) {
		if (s == null) {
			return true;
		}

		/* Close. */
		try {
			s.closeRecordStore();
			return true;
		} catch (final RecordStoreException e) {
			if (logErrors) {
				LOG.log("closeRecordStore", e);
			}
			return false;
		}
	}

	/**
	 * Close all stores.
	 */
	private void closeAll() {
		boolean logErrors = true;
		for (int i = 0; i < this.stores.length; ++i) {
			// A failed close turns off logging for the next store only, since any successful close
			// returns true again.
			logErrors = closeStore(this.stores[i], logErrors);
		}
	}

	/**
	 * Deletes record from cache.
	 *
	 * @param key key
	 */
	public final void deleteRecord2(final String key) {
		/* Open stores if needed. */
		this.init();
		final CacheRecord r = this.findEntry(key);
		if (r != null) {
			this.deleteEntry(r);
		}
	}

	/**
	 * Delete record.
	 *
	 * @param r entry
	 */
	private synchronized void deleteEntry(final CacheRecord r) {
		/* Delete record. */
		try {
			/* Remove from index. */
			this.index.remove(r.hash);
			this.totalSize -= r.size & 0xffff;
			this.stores[r.slot].deleteRecord(r.tag);
		} catch (final RecordStoreException e) {
			LOG.log("delete", e);
		}
	}

	/**
	 * Find entry by key.
	 *
	 * @param key key
	 * @return CacheRecord
	 */
	private CacheRecord findEntry(final String key) {
		final Integer hash = new Integer(key.hashCode());
		return (CacheRecord) this.index.get(hash);
	}

	/**
	 * Deletes all records whose key begins with <code>keyStart</code>.
	 *
	 * @param keyStart key start
	 */
	public final synchronized void removeKey(final String keyStart) {
		/* Open stores if needed. */
		this.init();
		for (final Enumeration enu = this.index.elements(); enu.hasMoreElements();) {
			try {
				final CacheRecord etry = (CacheRecord) enu.nextElement();
				final RecordStore s = this.stores[etry.slot];
				if (s == null) {
					continue;
				}

				// The index holds only key hashes, so each record is read to compare its stored
				// key with the prefix.
				final String key = readKey(s.getRecord(etry.tag));
				if (key.startsWith(keyStart)) {
					s.deleteRecord(etry.tag);
					this.index.remove(etry.hash);
					this.totalSize -= etry.size & 0xffff;
				}
			} catch (final RecordStoreException e) {
				LOG.log("deleteWithPrefix", e);
			}
		}
	}

	/**
	 * Checks whether a record can be loaded for the key.
	 *
	 * @param key key
	 * @return <code>true</code> if so
	 */
	public final boolean exists(final String key) {
		// This loads the full body and refreshes the entry's time, just like loadRecord.
		if (this.loadRecord(key) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get max size.
	 *
	 * @return size
	 */
	public final int size() {
		// Returns the configured limit, not the bytes currently stored.
		return this.maxSize;
	}

	/**
	 * Load record.
	 *
	 * @param key key
	 * @return content body, or <code>null</code> if missing
	 */
	public final byte[] loadRecord(final String key) {
		CacheRecord e = null;
		try {
			/* Open stores if needed. */
			this.init();

			/* Find entry. */
			e = this.findEntry(key);
			if (e == null) {
				return null;
			}

			/* Check store. */
			if (this.stores[e.slot] == null) {
				return null;
			}

			/* Load. */
			synchronized (this) {
				final byte[] data = this.stores[e.slot].getRecord(e.tag);
				// Different keys can share a hashCode and so an index slot. The stored key must
				// match before the body is returned.
				if (!key.equals(readKey(data))) {
					return null;
				} else {
					/* Touch the record. */
					e.expiry = (int) (System.currentTimeMillis() / 1000);

					/* OK this is a key. Let's get the value. */
					final short keyLength = readShort(data, 0);
					final int valueLength = readShort(data, 2 + keyLength) & 0xffff;
					byte[] body = new byte[valueLength];
					// The record layout is key length (2 bytes), key bytes, body length (2 bytes),
					// body. With a 2-byte key and a 3-byte body, the body starts at offset 6 and
					// the record is 9 bytes.
					System.arraycopy(data, 2 + keyLength + 2, body, 0, valueLength);

					return body;
				}
			}
		} catch (final RecordStoreException e1) {
			LOG.log("retrieve", e1);

			/* Drop the broken entry. */
			try {
				// e is always set here, since only getRecord can throw RecordStoreException and it
				// runs after the lookup.
				this.index.remove(e.hash);
				this.totalSize -= e.size & 0xffff;
				this.stores[e.slot].deleteRecord(e.tag);
			} catch (final Exception e2) {
				/* Ignore. */
			}

			return null;
		}
	}

	/**
	 * Set up maximum size of the cache.
	 *
	 * @param maximumSize maximum size
	 */
	public final void setMode(final int maximumSize) {
		this.maxSize = maximumSize;

		/* If current size is larger than maximum size, evict the oldest entries. */
		if (this.totalSize > this.maxSize) {
			// Stores are opened first so the index is loaded and deletions reach the record
			// stores.
			if (!this.opened) {
				synchronized (this) {
					this.init();
				}
			}

			CacheRecord r;
			// The loop stops when the index is empty, even if totalSize is still above the limit.
			while (this.totalSize > this.maxSize
					&& null != (r = this.findOldest())) {
				this.deleteEntry(r);
			}
		}
	}

	/**
	 * Stores a record.
	 *
	 * @param key      key
	 * @param interval expiration interval index
	 * @param body     content body
	 * @throws IOException if storing fails
	 */
	public final void storeRecord(final String key, final byte interval,
								  final byte[] body) throws IOException {
		synchronized (this) {
			/* Open stores if needed. */
			this.init();

			/* Prepare for storing. */
			try {
				final byte[] k = key.getBytes("UTF-8");
				final byte[] s = new byte[2 + k.length + 2 + body.length];
				writeShort((short) k.length, s, 0);
				System.arraycopy(k, 0, s, 2, k.length);
				writeShort((short) body.length, s, 2 + k.length);
				System.arraycopy(body, 0, s, 2 + k.length + 2, body.length);

				/* If over the limit - reuse the oldest entry. */
				final boolean needReplace = this.totalSize > this.maxSize;

				/* Find (alloc) a record to store. */
				final int time = (int) (System.currentTimeMillis() / 1000);
				final CacheRecord rec =
						needReplace ? this.findOldest() : new CacheRecord(key, time,
								interval, (short) body.length,
								this.stores.length);

				/* If there is no store - be done. */
				if (this.stores[rec.slot] == null) {
					return;
				}

				/* If cached expiration is longer - skip cache access. */
				final int newExpiry = time + CacheRecord.getIntervals()[interval];
				// Nothing is written when the chosen record already lasts past the new expiry.
				if (rec.expiresAt() > newExpiry) {
					return;
				}

				/* Check flags. */
				final boolean wasFull = this.storeFull[rec.slot];
				// The flag is cleared before trying and set again on RecordStoreFullException.
				// wasFull limits the log to the first time a store fills.
				this.storeFull[rec.slot] = false;

				/* Store. */
				try {
					if (needReplace) {
						// setRecord keeps the record id, so only the index key, interval, time and
						// size change. Replacing a 300-byte body with 120 bytes lowers totalSize
						// by 180.
						this.stores[rec.slot].setRecord(rec.tag, s, 0, s.length);
						this.index.remove(rec.hash);
						rec.rehash(key);
						final CacheRecord old = (CacheRecord) this.index.get(rec.hash);
						if (old != null) {
							this.deleteEntry(old);
						}
						this.index.put(rec.hash, rec);
						rec.intervalIndex = interval;
						rec.expiry = (int) (System.currentTimeMillis() / 1000);
						this.totalSize -= rec.size & 0xffff;
						rec.size = (short) body.length;
						this.totalSize += rec.size & 0xffff;

						/* Check whether refresh is required. */
						--this.refreshCountdown;
						// A refresh starts after every stores.length replacements. The -1 keeps
						// the counter from reaching zero again until run() resets it, so only one
						// refresh thread runs at a time.
						if (this.refreshOnEmpty && this.refreshCountdown == 0) {
							this.refreshCountdown = -1;
							new Thread(this).start();
						}
					} else {
						// An earlier entry with the same hash is deleted first, so its record and
						// size do not linger once the index slot is overwritten.
						final CacheRecord r = (CacheRecord) this.index.get(rec.hash);
						if (r != null) {
							this.deleteEntry(r);
						}
						rec.tag = (short) this.stores[rec.slot].addRecord(s, 0,
								s.length);
						this.index.put(rec.hash, rec);
						this.totalSize += rec.size & 0xffff;
					}
				} catch (final RecordStoreFullException e) {
					this.storeFull[rec.slot] = true;
					if (!wasFull) {
						LOG.error("Record store " + rec.slot + " got full");
					}
				}
			} catch (final Exception e) {
				// Every failure except a full store, which is only flagged, reaches the caller as
				// an IOException.
				throw new IOException("RSCache.store: " + e);
			}
		}
	}

	/**
	 * Find the oldest record.
	 *
	 * @return record
	 */
	private CacheRecord findOldest() {
		CacheRecord r = null;
		for (final Enumeration enu = this.index.elements(); enu.hasMoreElements();) {
			final CacheRecord self = (CacheRecord) enu.nextElement();
			// The first entry seeds the search, and on equal expiry the one enumerated first is
			// kept.
			if (r == null) {
				r = self;
			}
			if (self.expiresAt() < r.expiresAt()) {
				r = self;
			}
		}

		return r;
	}

	/**
	 * Sets the entry's time to the given number of seconds from now.
	 *
	 * @param key   key
	 * @param value seconds from now
	 */
	public final void setIntValue(final String key, final int value) {
		final CacheRecord r = this.findEntry(key);
		final int now = (int) (System.currentTimeMillis() / 1000);
		if (r != null) {
			r.expiry = now + value;
		}
	}

	/**
	 * Reads a short from byte array.
	 *
	 * @param b      byte array
	 * @param offset byte offset
	 * @return short
	 */
	private static short readShort(final byte[] b, final int offset) {
		// Big-endian. Masking the low byte stops sign extension, so 0x01 0x2C gives 300 and 0x00
		// 0x80 gives 128, not -128. Values from 0x8000 up come back negative.
		return (short) ((b[offset] << 8 & 0xff00) | (b[offset + 1] & 0xff));
	}

	/**
	 * Encodes a short value to byte array.
	 *
	 * @param s      value
	 * @param b      destination
	 * @param offset offset at which write to
	 */
	private static void writeShort(final short s, final byte[] b, final int offset) {
		// Writes the high byte first, matching readShort.
		b[offset] = (byte) (s >> 8);
		b[offset + 1] = (byte) s;
	}

	/**
	 * Refresh record store specified.
	 *
	 * @param idx       index
	 * @param logErrors errors flag
	 * @return true if the old store closed cleanly
	 */
	private boolean refreshStore(final int idx, final boolean logErrors) {
		/* Refresh. */
		try {
			/* Wait. */
			Thread.sleep(5000);
			// The sleep is outside the lock so other cache calls can run during each 5 second
			// wait. The close and reopen happen under the lock.
			synchronized (this) {
				boolean ok = closeStore(this.stores[idx], logErrors);
				this.stores[idx] =
						RecordStore.openRecordStore(this.storeNamePrefix + idx, true);
				return ok;
			}
		} catch (final Exception e) {
			LOG.log("refresh " + idx, e);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		boolean logErrors = true;
		for (int i = 0; i < this.stores.length; ++i) {
			logErrors = this.refreshStore(i, logErrors);
		}

		synchronized (this) {
			// The counter is reset only after every store has been refreshed.
			this.refreshCountdown = this.stores.length;
		}
	}

	/**
	 * Read <code>int</code> from given offset.
	 *
	 * @param b   bytes
	 * @param off offset
	 * @return int
	 */
	static int readInt(final byte b[], final int off) {
		// The top byte needs no mask because shifting by 24 drops its sign-extension bits. 00 00
		// 01 00 reads as 256.
		return ((b[off] << 24) | ((b[off + 1] << 16) & 0xff0000)
				| ((b[off + 2] << 8) & 0xff00) | (b[off + 3] & 0xff));
	}

	/**
	 * Read <code>short</code> from given offset.
	 *
	 * @param b   bytes
	 * @param off offset
	 * @return short
	 */
	static short readShortAt(final byte[] b, final int off) {
		return readShort(b, off);
	}

	/**
	 * Write given int at given offset.
	 *
	 * @param v   value
	 * @param b   destination bytes
	 * @param off offset
	 */
	static void writeInt(final int v, final byte[] b, final int off) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/**
	 * Write given short at given offset.
	 *
	 * @param v   value
	 * @param b   destination bytes
	 * @param off offset
	 */
	static void writeShortAt(final short v, final byte[] b, final int off) {
		writeShort(v, b, off);
	}
}
