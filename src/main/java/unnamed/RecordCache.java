/*
 * Size-bounded key/value cache kept in MIDP record stores. Payload records are spread over
 * storeCount data stores named cacheName plus a number, and an in-memory Hashtable from key hash
 * to CacheHeader is saved as 14-byte entries in a single record of the store cacheName+"idx".
 * Opening loads that index and wipes every store if the index is empty or any data store was
 * modified after it. Each record holds a 2-byte key length, the UTF-8 key, a 2-byte payload length
 * and the payload; reads compare the stored key because the index is keyed by hashCode. When the
 * total payload size is over maxSize, a new write overwrites the entry with the earliest expiry,
 * and after stores.length such overwrites the stores can be reopened on a background thread.
 */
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
 * Runnable is used only for the background store refresh that onPacket starts.
 */
public final class RecordCache extends Hook implements Runnable
{
    private static final Logger log = Logger.forName( "RecordCache" );

    private final String cacheName;
    private final RecordStore[] stores;
    /**
     * Set when a write throws RecordStoreFullException and cleared before each write, so "got
     * full" is logged only once per run of failures on a store.
     */
    private final boolean[] storeFull;
    private final boolean asyncCompaction;

    /**
     * Keyed by the key's hashCode, so two keys with equal hashCodes share one slot; readers check
     * the key stored in the record.
     */
    private Hashtable index = new Hashtable();
    private int maxSize;
    /**
     * Sum of entry sizes, each read unsigned (size & 0xFFFF), and compared against maxSize.
     */
    private int totalSize = 0;
    private boolean opened = false;
    /**
     * Counts down replacement writes from stores.length. It is -1 while a refresh thread runs and
     * goes back to stores.length when that thread ends.
     */
    private int pendingWrites = 0;

    public RecordCache( String cache, int size, int storeCount, boolean async )
    {
        cacheName = cache;
        maxSize = size;
        stores = new RecordStore[ storeCount ];
        storeFull = new boolean[ storeCount ];
        asyncCompaction = async;
        pendingWrites = stores.length;
    }

    public final synchronized void open()
    {
        try
        {
            // Unlike ensureOpen, which only logs, a failure here reaches the caller unchecked
            // through sneakyThrow.
            openStores();
        } catch( Exception e )
        {
            throw sneakyThrow( e );
        }
    }

    private synchronized void ensureOpen()
    {
        try
        {
            openStores();
        } catch( Exception e )
        {
            log.log( "RSCache.init", e );
        }
    }

    private void openStores() throws Exception
    {
        if( opened )
            return;
        // The flag is set before anything is opened, so after a failure later calls return at once
        // until onReset clears it.
        opened = true;

        int i;
        try
        {
            for( i = 0; i < stores.length; i++ )
                stores[ i ] = RecordStore.openRecordStore( cacheName + i, true );
        } catch( RecordStoreException e )
        {
            throw new Exception( "Can not open/create record store" );
        }

        try
        {
            // loadIndex adds to totalSize and index, so both must be emptied before it runs.
            totalSize = 0;
            index.clear();
            long lastMod = loadIndex();
            // -1 means the index store had no record; loadIndex has just written an empty one, so
            // the new cache is kept as is.
            if( lastMod == -1 )
                return; //new
            // The cache is kept only when the index has entries and no data store changed after
            // it. An empty index from an existing record, a stale index or a read error all fall
            // through to the reset.
            if( index.size() > 0 && isStoreFresh( lastMod ) )
                return; //up to date
        } catch( RecordStoreException e )
        {
            log.log( "loadIndex", e );
        }
        if( index.size() > 0 )
            log.info( "RecordStore seems corrupt, clearing." );
        onReset();
    }

    /**
     * Reads only the first record of the index store and decodes a header every 14 bytes, adding
     * each header's unsigned size to totalSize. Returns the store's last-modified time, read
     * before decoding, or -1 if the store was empty.
     */
    private long loadIndex() throws RecordStoreException
    {
        //index
        RecordStore rs = RecordStore.openRecordStore( cacheName + "idx", true );
        RecordEnumeration ren = null;
        try
        {
            //get the modified date
            long mod = rs.getLastModified();
            ren = rs.enumerateRecords( null, null, false );
            if( ren.hasNextElement() ) //read the index
            {
                byte[] index = null;
                if( ( index = rs.getRecord( ren.nextRecordId() ) ) != null )
                {
                    int len = index.length;
                    for( int i = 0; i < len; i += 14 ) {
                        CacheHeader sh = new CacheHeader( index, i );
                        totalSize += sh.size & 0xFFFF;
                        this.index.put( sh.hash, sh );
                    }
                }
            } else
            {
                mod = -1;
                saveIndex();
            }
            return mod;
        } finally
        {
            if( ren != null )
                ren.destroy();
            // The index store is closed whether reading succeeds or throws.
            closeStore( rs, false );
        }
    }

    private boolean isStoreFresh( long val ) throws RecordStoreException
    {
        for( int i = 0; i < stores.length; i++ )
            if( stores[ i ] == null || stores[ i ].getLastModified() > val )
                return false;
        return true;
    }

    private static String readKey( byte[] rec )
    {
        try
        {
            // The key length sits in the first two bytes and the key bytes follow from offset 2;
            // if UTF-8 is unsupported, the error is logged and an empty string is returned.
            short keyLen = readShort( rec, 0 );
            return new String( rec, 2, keyLen, "UTF-8" );
        } catch( UnsupportedEncodingException e )
        {
            log.log( "UTF-8", e );
            return "";
        }
    }

    public final synchronized void onReset()
    {
        // Opening first makes sure the store handles exist so they can be closed before deletion.
        // After the deletes, clearing opened lets openStores recreate the stores and find an empty
        // index, which it saves as a new one.
        ensureOpen();
        index.clear();
        totalSize = 0;
        closeAllStores();
        int i;
        try
        {
            for( i = 0; i < stores.length; i++ )
                RecordStore.deleteRecordStore( cacheName + i );
            RecordStore.deleteRecordStore( cacheName + "idx" );
            opened = false; //override - so that open to be called again
            openStores();
        } catch( Exception e )
        {
            log.log( "clearCache", e );
        }
    }

    public final synchronized void onClose()
    {
        if( !opened )
            return;

        try
        {
            closeAllStores();
        } catch( Throwable ignored )
        {
            //ignore - close all regardless
        }
        // The index is written after the data stores are closed, so its modified time is the later
        // one and the next open finds it fresh.
        saveIndex();
    }

    private byte[] serializeIndex()
    {
        // Entries are written in Hashtable enumeration order, 14 bytes each, so 3 entries give a
        // 42-byte record.
        byte[] indexRec = new byte[ index.size() * 14 ];
        Enumeration vals = index.elements();
        int idx = 0;
        while( vals.hasMoreElements() )
        {
            ( ( CacheHeader ) vals.nextElement() ).writeTo( indexRec, idx );
            idx += 14; //14 bytes at a time
        }
        return indexRec;
    }

    private void saveIndex()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore( cacheName + "idx", true );
            byte[] indexRec = serializeIndex();
            RecordEnumeration ren = rs.enumerateRecords( null, null, false );
            // The index store keeps a single record, which is replaced if present and added
            // otherwise; failures are only logged.
            if( ren.hasNextElement() ) //replace the record
                rs.setRecord( ren.nextRecordId(), indexRec, 0, indexRec.length );
            else
                rs.addRecord( indexRec, 0, indexRec.length );
            ren.destroy();
            closeStore( rs, false );
        } catch( Exception e )
        {
            log.log( "saveIndex", e );
        }
    }

    private static boolean closeStore( RecordStore rs, boolean noError )
    {
        // Returns true for a null store or a successful close. noError only controls whether a
        // failure is logged.
        if( rs == null )
            return true;
        try
        {
            rs.closeRecordStore();
            return true;
        } catch( RecordStoreException e )
        {
            if( noError )
                log.log( "closeRecordStore", e );
        }
        return false;
    }

    private void closeAllStores()
    {
        // Each call is passed the previous result, so a failure is not logged when the store
        // before it also failed.
        boolean noError = true;
        for( int i = 0; i < stores.length; i++ )
            noError = closeStore( stores[ i ], noError );
    }

    public final void onError( String uid )
    {
        ensureOpen();
        CacheHeader p1;
        if( ( p1 = findEntry( uid ) ) != null )
            removeEntry( p1 );
    }

    private synchronized void removeEntry( CacheHeader head )
    {
        try
        {
            index.remove( head.hash );
            totalSize -= head.size & 0xFFFF;
            // flags holds the record id in bucket's store, and the size is subtracted unsigned to
            // match how it was added.
            stores[ head.bucket ].deleteRecord( ( int )head.flags );
        } catch( RecordStoreException err )
        {
            log.log( "delete", err );
        }
    }

    private CacheHeader findEntry( String uid )
    {
        // The lookup uses the hash alone; only getPayload compares the key stored in the record.
        Integer hash = new Integer( uid.hashCode() );
        return ( CacheHeader ) index.get( hash );
    }

    public final synchronized void onText( String text )
    {
        ensureOpen();
        // Every entry's record is read to get its full key, since the index holds only hashes.
        // Entries whose key starts with text are deleted from the store, the index and the size
        // total.
        Enumeration vals = index.elements();

        while( vals.hasMoreElements() )
        {
            try
            {
                CacheHeader head = ( CacheHeader ) vals.nextElement();
                RecordStore rs;
                if( ( rs = stores[ head.bucket ] ) == null )
                    continue;
                byte[] indexRec = rs.getRecord( ( int )head.flags );
                String uid = readKey( indexRec );
                if( uid.startsWith( text ) ) {
                    rs.deleteRecord( ( int )head.flags );
                    index.remove( head.hash );
                    totalSize -= head.size & 0xFFFF;
                }
            } catch( RecordStoreException e )
            {
                log.log( "deleteWithPrefix", e );
            }
        }
    }

    public final int getCount()
    {
        // Returns the size limit, not the number of entries.
        return maxSize;
    }

    public final byte[] getPayload( String uid )
    {
        ensureOpen();
        byte[] val = null;
        CacheHeader head = null;
        try
        {
            // Returns null when there is no entry, its store is not open, or the stored key
            // differs from uid because of a hash collision.
            if( ( head = findEntry( uid ) ) == null )
                return null;
            if( stores[ head.bucket ] == null )
                return null;
            synchronized( this )
            {
                byte[] indexRec;
                if( !uid.equals( readKey( indexRec = stores[ head.bucket ].getRecord( ( int )head.flags ) ) ) )
                    return null;
                //update the access timestamp
                head.time = ( int )( System.currentTimeMillis() / 1000 );
                int idx;
                byte[] data = indexRec;
                // p points past the key to the payload length. For key "ab", the key length is 2,
                // so p is 4, the length is read from bytes 4 and 5, and the payload starts at byte
                // 6.
                int p = ( idx = readShort( data, 0 ) ) + 2;
                int len = readShort( data, p ) & 0xFFFF;
                val = new byte[ len ];
                System.arraycopy( data, p + 2, val, 0, len );
            }
        } catch( RecordStoreException e )
        {
            log.log( "retrieve", e );
            try
            {
                // On a read error the entry is dropped from the index and its record deleted.
                // Errors during this cleanup are ignored and null is returned.
                if( index.remove( head.hash ) != null )
                    totalSize -= head.size & 0xFFFF;
                stores[ head.bucket ].deleteRecord( ( int )head.flags );
            } catch( Exception e1 )
            {
            }
            return null;
        }
        return val;
    }

    public final void setMode( int size )
    {
        maxSize = size;
        // The stores are opened first only when eviction is needed and they are not yet open.
        // Entries are then removed by earliest expiry until the total fits the new limit or the
        // index is empty.
        if( totalSize > maxSize && !opened )
            synchronized( this )
            {
                ensureOpen();
            }
        CacheHeader head;
        while( totalSize > maxSize && ( head = findOldestEntry() ) != null )
            removeEntry( head );
    }

    public final void onPacket( String uid, byte type, byte a3[] )
    {
        synchronized( this )
        {
            try
            {
                ensureOpen();
                try
                {
                    byte[] key = uid.getBytes( "UTF-8" );
                    // The payload length is read back unsigned, so it may be up to 65535 bytes.
                    // Key "ab" with a 10-byte payload gives 16 bytes.
                    int recLen = 2 + key.length + 2 + a3.length;
                    byte[] record = new byte[ recLen ];
                    writeShort( ( short )key.length, record, 0 );
                    System.arraycopy( key, 0, record, 2, key.length );
                    writeShort( ( short )a3.length, record, 2 + key.length );
                    System.arraycopy( a3, 0, record, 2 + key.length + 2, a3.length );

                    // Over the limit, the earliest-expiring entry's record slot is reused instead
                    // of a new record being added, so the stores do not grow.
                    boolean replace = totalSize > maxSize;
                    int diff = ( int )( System.currentTimeMillis() / 1000 );
                    CacheHeader entry = replace ? findOldestEntry() : new CacheHeader( uid, diff, type, ( short )a3.length, stores.length );
                    // If the chosen bucket's store is not open, the write is skipped without
                    // error.
                    if( stores[ entry.bucket ] == null )
                        return;

                    //if the current duration does not extend what's already there, terminate
                    if( entry.getExpiry() > ( diff + CacheHeader.getDurations()[ type ] ) )
                        return;

                    // Remembers the earlier state so a store that stays full is not logged again.
                    boolean wasFull = storeFull[ entry.bucket ];
                    storeFull[ entry.bucket ] = false;
                    try
                    {
                        if( replace )
                        {
                            // The old record is overwritten in place and the entry is rehashed to
                            // uid. Any other entry already holding that hash is removed, and the
                            // size is swapped: an entry of 300 bytes replaced by 100 bytes lowers
                            // totalSize by 200.
                            stores[ entry.bucket ].setRecord( ( int )entry.flags, record, 0, record.length );
                            index.remove( entry.hash );
                            entry.setHash( uid );
                            final CacheHeader existing;
                            if( ( existing = ( CacheHeader ) index.get( entry.hash ) ) != null )
                                removeEntry( existing );
                            index.put( entry.hash, entry );
                            entry.unit = type;
                            entry.time = ( int )( System.currentTimeMillis() / 1000 );
                            totalSize -= entry.size & 0xFFFF;
                            entry.size = ( short )a3.length;
                            totalSize += entry.size & 0xFFFF;

                            --pendingWrites;

                            //after enough replacements, reopen the record stores in a background thread
                            if( asyncCompaction && pendingWrites == 0 )
                            {
                                //begin refresh stores
                                pendingWrites = -1; //do only once until the refresh completes
                                // The thread runs run(), which closes and reopens every data
                                // store.
                                Thread t = new Thread( this );
                                t.start();
                                //end refresh stores
                            }
                        } else
                        {
                            //set the new header - replace existing entry
                            final CacheHeader oldEntry;
                            // Any earlier entry for the same hash is removed, deleting its record,
                            // before the new record is added, so a key maps to one record.
                            if( ( oldEntry = ( CacheHeader ) index.get( entry.hash ) ) != null )
                                removeEntry( oldEntry );
                            // The new record id is kept in flags and used later to read, overwrite
                            // or delete the record.
                            entry.flags = ( short )stores[ entry.bucket ].addRecord( record, 0, record.length );
                            index.put( entry.hash, entry );
                            totalSize += entry.size & 0xFFFF;
                        }
                    } catch( RecordStoreFullException e )
                    {
                        // On a full store the new entry is not indexed. In the add path, an
                        // earlier entry for the key has already been removed by then.
                        storeFull[ entry.bucket ] = true;
                        if( !wasFull )
                            log.error( "Record store " + entry.bucket + " got full" );
                    }
                } catch( Exception e )
                {
                    // Any failure is wrapped in an IOException, which the outer catch rethrows
                    // unchecked.
                    throw new IOException( "RSCache.store: " + e );
                }
            } catch( Throwable e )
            {
                throw sneakyThrow( e );
            }
        }
    }

    private CacheHeader findOldestEntry()
    {
        Enumeration vals = index.elements();
        CacheHeader oldest = null;
        while( vals.hasMoreElements() )
        {
            CacheHeader newOne = ( CacheHeader ) vals.nextElement();
            if( oldest == null )
                oldest = newOne;
            // Picks the smallest getExpiry, keeping the first one found on ties. Returns null for
            // an empty index, which ends setMode's eviction loop.
            if( newOne.getExpiry() < oldest.getExpiry() )
                oldest = newOne;
        }
        return oldest;
    }

    public final void onEvent( String uid, int duration )
    {
        CacheHeader head = findEntry( uid );
        // Sets the entry's time to now plus duration, in seconds. An unknown uid is ignored, and
        // the stores are neither opened nor saved.
        final int time = ( int )( System.currentTimeMillis() / 1000 ) + duration;
        if( head != null )
        {
            head.time = time;
        }
    }

    static short readShort( byte[] arr, int pos )
    {
        // Big-endian: bytes 0x01, 0x2C give 300. Callers mask the result with 0xFFFF when they
        // need it unsigned.
        return ( short )( ( arr[ pos ] << 8 ) & 0xFF00 | ( arr[ pos + 1 ] ) & 0xFF );
    }

    static void writeShort( final short val, byte[] arr, int pos )
    {
        // Big-endian, high byte first, the inverse of readShort.
        arr[ pos ] = ( byte ) ( val >> 8 );
        arr[ pos + 1 ] = ( byte ) ( val );
    }

    private boolean refreshStore( int storeId, boolean error )
    {
        RecordStore rs;
        try
        {
            // The 5-second pause comes before each store, so a refresh takes at least 5 seconds
            // times the store count. The lock is held only while closing and reopening.
            Thread.sleep( 5000 );
            synchronized( this )
            {
                error = closeStore( stores[ storeId ], error );
                rs = RecordStore.openRecordStore( cacheName + storeId, true );
                stores[ storeId ] = rs;
            }
        }
        catch( Exception err2 )
        {
            log.log( "refresh " + storeId, err2 );
            return false;
        }
        // Returns false on an exception, otherwise the close result, which run passes to the next
        // store to decide whether to log.
        return error;
    }

    public final void run()
    {
        boolean error = true;
        for( int i = 0; i < stores.length; i++ )
            error = refreshStore( i, error );
        synchronized( this )
        {
            // Resetting the counter under the lock lets onPacket count replacements again and
            // start another refresh later.
            pendingWrites = stores.length;
        }
    }

    static int readInt( byte[] arr, int pos )
    {
        // Big-endian: bytes 0x00, 0x00, 0x01, 0x00 give 256.
        return ( arr[ pos ] << 24 ) | ( arr[ pos + 1 ] << 16 ) & 0xFF0000 | ( arr[ pos + 2 ] << 8 ) & 0xFF00 | arr[ pos + 3 ] & 0xFF;
    }

    static void writeInt( final int val, byte[] arr, int pos )
    {
        arr[ pos ] = ( byte ) ( val >> 24 );
        arr[ pos + 1 ] = ( byte ) ( val >> 16 );
        arr[ pos + 2 ] = ( byte ) ( val >> 8 );
        arr[ pos + 3 ] = ( byte ) ( val );
    }

    //rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast to T is erased at runtime, so the Throwable is thrown unchanged. The
        // RuntimeException return type is never produced; it only lets callers write throw
        // sneakyThrow(e).
        throw ( T ) thrown;
    }

}
