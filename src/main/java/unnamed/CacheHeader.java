package unnamed;

/**
 * CacheRecord header contains meta information for the record
 * storage. The central property is the lifetime of cached data.
 * The header also contains the hash (identifier) of the cached data
 *
 */
final class CacheHeader {

    /** the expiration durations in seconds */
    private static final int[] DURATIONS = {2592000,
                                            432000,
                                            0,
                                            0};

    /** a hash value, which identifies data contained in this record */
    Integer hash;

    /**
     * the current time in seconds, when the record was inserted. This property
     * is an expiration criteria.
     */
    int time;

    /**
     * index into DURATIONS giving the lifetime of the record
     */
    byte unit;

    /** file bucket index for the record */
    byte bucket;

    /** flags */
    short flags;

    /** contained record size */
    short size;

    /**
     * Extracts CacheRecord header info from the given binary data
     * and sets its values.
     *
     * @param data     the binary header data
     * @param offset   the data offset to read from
     */
    CacheHeader(final byte[] data,
                final int offset) {
        super();

        // Header layout is 14 bytes: hash 0-3, time 4-7, unit 8, bucket 9, flags 10-11, size
        // 12-13. writeTo uses the same offsets.
        hash = new Integer(RecordCache.readInt(data, offset));
        time = RecordCache.readInt(data, offset + 4);
        unit = data[offset + 8];
        bucket = data[offset + 9];
        flags = RecordCache.readShort(
                                      data,
                                  offset + 10);
        size =
             RecordCache.readShort(data,
                                   offset + 12);

    }

    /**
     * Sets a hash value by computing it with the passed data.
     *
     * @param data   the data to compute the hash from
     */
    final void setHash(final String data) {
        // Uses String.hashCode like the constructor, so the same string always gives the same
        // hash.
        this.hash = new Integer(data.hashCode());
    }

    /**
     * Creates a new Cache header from the given arguments.
     *
     * @param group       the string whose hash identifies the data
     * @param seconds     the data insertion time
     * @param lifetime    the index into the lifetime quotas
     * @param capacity    the data size
     * @param blocks      the amount of file blocks used by the cache
     */
    CacheHeader(final String group,
                final int seconds,
                final byte lifetime,
                final int capacity,
                final int blocks) {
        // flags is left 0 by this constructor.
        this.hash = new Integer(group.hashCode());
        this.time = seconds;
        this.unit = lifetime;
        // Java's % keeps the sign of the hash, so negative buckets are flipped. Example: hash -7
        // with 4 blocks gives -3, stored as 3.
        this.bucket = (byte) (this.hash.intValue() % blocks);
        if (this.bucket < 0) {
            this.bucket = (byte) -this.bucket;   // make positive
        }
        // The capacity is stored as a short, matching the 2-byte size field.
        this.size = (short) capacity;
    }

    /**
     * Saves the cache header into the given byte array.
     *
     * @param data      the data array
     * @param offset    the write offset
     */
    final void writeTo(final byte[] data,
                       final int offset) {
        RecordCache.writeInt(this.hash.intValue(), data, offset);
        RecordCache.writeInt(this.time, data, offset + 4);
        data[offset + 8] = this.unit;
        data[offset + 9] = this.bucket;
        RecordCache.writeShort(
                               this.flags,
                               data,
                           offset + 10);
        RecordCache.writeShort(
                               this.size,
                               data,
                           offset + 12);
    }

    /**
     * Returns the expiration time of the cached data in seconds. After
     * that time has been reached, the cache can delete its data.
     *
     * @return   the data expiration time
     */
    final int getExpiry() {
        // Units 0 and 1 add 2592000 s (30 days) and 432000 s (5 days). Units 2 and 3 add nothing,
        // so they expire at insertion. Example: time 1000, unit 1 gives 433000. A unit outside 0-3
        // throws ArrayIndexOutOfBoundsException.
        return this.time + CacheHeader.DURATIONS[(int) this.unit];
    }

    /**
     * Returns the currently valid lifetime quotas.
     *
     * @return  the lifetime quotas
     */
    static int[] getDurations() {
        // Returns the array itself, so writes by a caller change the expiry of every header.
        return CacheHeader.DURATIONS;
    }

}
