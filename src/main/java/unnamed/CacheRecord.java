/*
 * Holds one 14-byte cache index entry: a 4-byte key hash, a 4-byte base time, an interval index, a
 * slot byte, a 2-byte tag and a 2-byte size. The entry is read from and written to a byte array at
 * a given offset through the RecordStoreCache helpers.
 */
package unnamed;

final class CacheRecord {
	/**
	 * Seconds that expiresAt adds to expiry, chosen by intervalIndex: 30 days (2,592,000) and 5
	 * days (432,000); the last two entries add nothing.
	 */
	private static final int[] INTERVALS = {
		30 * 24 * 60 * 60,
		 5 * 24 * 60 * 60,
		0,
		0
	};

	Integer hash;
	int expiry;
	byte intervalIndex;
	byte slot;
	short tag;
	short size;

	CacheRecord(byte[] data, int offset) {
		hash = new Integer(RecordStoreCache.readInt(data, offset));
		expiry = RecordStoreCache.readInt(data, offset + 4);
		intervalIndex = data[offset + 8];
		slot = data[offset + 9];
		tag = RecordStoreCache.readShortAt(data, offset + 10);
		size = RecordStoreCache.readShortAt(data, offset + 12);
	}

	final void rehash(String key) {
		this.hash = new Integer(key.hashCode());
	}

	CacheRecord(String key, int expiry, byte intervalIndex,
			int size, int slotCount) {
		this.hash = new Integer(key.hashCode());
		this.expiry = expiry;
		this.intervalIndex = intervalIndex;

		// A negative hash gives a negative remainder, so the sign is flipped; for example, hash -7
		// with 4 slots gives -3, which is stored as 3.
		slot = (byte)(hash.intValue() % slotCount);
		if (slot < 0) {
			slot = (byte)-slot;
		}

		this.size = (short)size;
	}

	final void writeTo(byte[] data, int offset) {
		RecordStoreCache.writeInt(hash.intValue(), data, offset);
		RecordStoreCache.writeInt(expiry, data, offset + 4);
		data[offset + 8] = intervalIndex;
		data[offset + 9] = slot;
		RecordStoreCache.writeShortAt(tag, data, offset + 10);
		RecordStoreCache.writeShortAt(size, data, offset + 12);
	}

	final int expiresAt() {
		return expiry + INTERVALS[intervalIndex];
	}
	
	static int[] getIntervals() {
	    return INTERVALS;
	}
}
