/*
 * Keeps one tile of a tree-shaped tiled dataset and builds its records from those of the parent
 * tile. Per-slot span lists name the parent records that belong to the tile, as 1-based positions.
 * Translation tables in tables turn parent positions into positions in this tile, and copyField
 * copies runs of records while rewriting their references through those tables. propagateRange
 * refines parent point offsets into this tile's own offsets. On load, beforeSlot creates the
 * tables before slots are handled, afterSlot derives slot 3 from slot 14, and onLoaded takes over
 * the remaining parent attributes and caches blocks 1, 3 and 6. buildBounds, the bound queries,
 * computeBounds and computeProgress then work on the cached blocks.
 */
package unnamed;

public final
class TileNode2
    extends TileNode
{
    /**
     * Only newRoot and createChild call this private constructor. center gets one entry per tile
     * depth of the dataset and is filled later by createChild or afterSlot.
     */
    private
    TileNode2(Dataset2 dataset,TileNode2 parent,short typeCode)
    {
        super(dataset,parent,typeCode);

        new IntList();
        center = new int[dataset.getTileDepth()];
    }

    /**
     * Returns a new TileNode2 instance, which is the root of a new dataset tree.
     */
    static
    TileNode2 newRoot(Dataset2 dataset)
    {
        // A root has no parent and type code 0, so the parent-based steps (findSpan, interpolate,
        // syncFromParent, processIslands) return early for it.
        return new TileNode2(dataset,null,(short)0);
    }

    /**
     * tables is built in step with the parent's slots array, so index i here matches parent slot
     * i. Returns the table of the first parent slot whose layout has the given type code, or null
     * when none does.
     */
    private final
    IntList findTable(short typeCode)
    {
        IntList table = null;
        for ( int i = 0; i < tables.length; i++ )
        {
            if ( getParent().slots[i].layout.typeCode == typeCode )
            {
                table = tables[i];
                break;
            }
        }
        return table;
    }

    /**
     * Finds the span for a type code in the entries of slot 26. Each entry carries the type code
     * in field 0, an offset in field 1 and an int segment in field 2. The first entry that matches
     * both values wins, and the result is a view onto that segment.
     */
    private final
    IntArrayView findSpan(short typeCode)
    {
        // A root, or a tile without a matching entry, gets an empty view of length 0, so callers'
        // loops over the span simply do nothing.
        if ( getParent() == null )
        {
            return new IntArrayView((int[])null,0,0);
        }

        short offset = 0;
        DataBlock ulIndex = null;
        // A layered store keeps the spans of all children in the parent's slot 26, told apart by
        // the child's index. A shared store keeps them in the tile's own slot 26 with offset 0.
        if ( getStore().isLayered() )
        {
            ulIndex = getParent().findSlot((short)26);
            offset = getIndex();
        }
        else
        {
            ulIndex = findSlot((short)26);
        }

        if ( ulIndex != null )
        {
            // Entries are addressed 1-based, so entry i is read at position i+1.
            for (short i = 0; i < ulIndex.counts[0]; i++)
            {
                DataObject obj = DataObject.createRoot(ulIndex,this,i+1);
                if ( obj.getShort((short)0) == typeCode )
                {
                    if ( obj.getShort((short)1) == offset )
                    {
                        int length = obj.getSizeAt(2);
                        int start = obj.getStartAt(2);
                        int[] span = (int[])obj.getObject((short)2);
                        return new IntArrayView(span,start,length);
                    }
                }
            }
        }

        return new IntArrayView((int[])null,0,0);
    }

    /**
     * Copies a parent attribute into this tile for the parent records listed in the span. Runs of
     * consecutive parent positions are handed to copyField in a single call per field group.
     * Records that have an entry (slot 20 or 23) also get that entry's extra data appended.
     */
    private
    void interpolate(short fieldCode)
    {
        // Nothing to take over in a top level tile
        if ( getParent() == null )
        {
            return;
        }

        DataBlock sourceBlock = getParent().findSlot(fieldCode);

        // Skip attributes for which there is no value on parent level
        if ( (sourceBlock == null) || (sourceBlock.counts[0] == 0) )
        {
            return;
        }

        // The target slot is created with the parent's layout, so both blocks share their field
        // order and copyField can use one field index for both.
        DataBlock attr = findSlot(fieldCode);
        if  ( attr == null )
        {
            attr = addSlot(sourceBlock.layout);
        }

        TypeDescriptor type = getStore().getClassByIndex(fieldCode);

        IntArrayView span = findSpan(fieldCode);
        int         count = 0;

        int         index = 0;

        int[]    words = new int[1];
        DataObject sec = null;
        int      deleteFlag = 0;
        int      deleteInt  = 32767;

        // The entry kind depends on the layout: layouts assignable to 10 use slot 20 and copy a
        // whole int body, and those assignable to 8 use slot 23 and copy one int and one boolean.
        // In both cases field 0 of an entry holds the span position it belongs to.
        if ( attr.layout.isAssignableTo((short)10) )
        {
            sec = findEntry((short)20,fieldCode,words);
            count = words[0];
            deleteFlag = words[0];
            deleteInt = 0;
        }
        else if ( attr.layout.isAssignableTo((short)8) )
        {
            sec = findEntry((short)23,fieldCode,words);
            count = words[0];
            deleteInt = 0;
        }

        // Entries are compared only with the next unused one (index), so they must appear in the
        // same order as their positions in the span. An entry whose position is not in the span is
        // never reached.
        if ( count != 0 )
        {
            int i = 0;

            while ( i < span.length )
            {
                int j = span.get(i)-1;
                int deleteCheck = 0;
                int n = 1;
                // After the last entry, check becomes Integer.MAX_VALUE, which no span value
                // equals.
                int check = (index<count) ? sec.get(index).getInt((short)deleteInt) : Integer.MAX_VALUE;

                // A run stops after the record that has the entry, and that record stays inside
                // the run. Example: span 4,5,6 with an entry at 6 gives j=3, n=3 and
                // deleteCheck=1.
                if ( span.get(i) == check )
                {
                    deleteCheck = 1;
                }
                else
                {
                    while ( (i+n < span.length) && (span.get(i+n)-1 == j+n) && (span.get(i+n) != check) )
                    {
                        n++;
                    }
                    if ( (i+n < span.length) && (span.get(i+n)-1 == j+n) && (span.get(i+n) == check ))
                    {
                        deleteCheck = 1;
                        n++;
                    }
                }

                int l = 0;
                // copyField returns the last field index it handled, so adding 1 moves on to the
                // next field group until all fields of the block are done.
                while ( l < sourceBlock.getLength() )
                {
                    l = copyField(sourceBlock,l,j,n,type,attr) + 1;
                }

                i += n;

                if ( deleteCheck != 0 )
                {
                    // The entry's data becomes one new element at the end of field 0 of the
                    // target. The int body is copied word by word into space that insertSpace
                    // opened for it.
                    if ( deleteFlag != 0 )
                    {
                        DataObject secFill = sec.get(index).offsetBy(1);
                        int[]  secWords = new int[1];
                        int[]  secBody  = secFill.fillStart(secWords);
                        int    secStart = secWords[0];
                        int    secCount = secFill.getSize();
                        DataObject attrFill = DataObject.create(attr,(short)0,this,attr.counts[0]);
                        attrFill.insertSpace(secCount);
                        int[]  attrWords = new int[1];
                        int[]  attrBody  = attrFill.fillStart(attrWords);
                        int    attrStart = attrWords[0];
                        for (int k = 0; k < secCount; k++)
                        {
                            attrBody[attrStart+k] = secBody[secStart+k];
                        }
                    }
                    else
                    {
                        DataObject secFill = sec.get(index).offsetBy(1);
                        DataObject attrFill = DataObject.create(attr,(short)0,this,attr.counts[0]);
                        attrFill.offsetBy(0).setInt(secFill.getInt((short)0));
                        attrFill.offsetBy(1).setBoolean(secFill.getBoolean((short)1));
                    }
                    // Moving to the next entry only after a match keeps the entries in step with
                    // the span.
                    index++;
                }
            }
        }
        else // for all the other fields, without entries
        {
            // Without entries only consecutive runs matter. Example: span 4,5,6,9 gives copyField
            // calls for (j=3,n=3) and (j=8,n=1).
            for( int i = 0; i < span.length; )
            {
                int j  = span.get(i)-1;
                int k = 1;

                while ( (i+k < span.length) && (span.get(i+k)-1 == j+k) )
                {
                    k++;
                }

                int l = 0;
                while ( l < sourceBlock.getLength() )
                {
                    l = copyField(sourceBlock,l,j,k,type,attr) + 1;
                }

                i += k;
            }
        }
    }

    /**
     * Takes over the position records of the parent node that are listed
     * in the span of this tile and fills the position translation table.
     */
    final
    void syncFromParent()
    {
        TileNode2 parent = (TileNode2)getParent();
        if ( parent == null )
        {
            return;
        }

        // The slot 1 table is where later copies look up point references, so nothing is done
        // until beforeSlot or onLoaded has created it.
        IntList table = findTable((short)1);
        if ( table == null )
        {
            return;
        }

        DataBlock sourceBlock = parent.getFirstData();
        if ( sourceBlock == null )
        {
            return;
        }

        DataBlock attr = findSlot((short)1);
        if ( attr == null )
        {
            attr = addSlot(getStore().getClassByIndex((short)1));
        }
        // Room for every parent record is needed because the table is indexed by parent position
        // minus one.
        table.ensureCapacity(sourceBlock.counts[0]);
        // count starts at the existing record count, so count - attr.counts[0] + 1 numbers the new
        // records 1, 2, 3 in span order.
        int count = attr.counts[0];
        IntArrayView span = findSpan((short)1);
        for ( int j = 0; j < span.length; j++ )
        {
            if ( span.get(j) == 0 )
            {
                continue;
            }
            int sp = span.get(j)-1;
            // Span 0, 7, 3 sets data[6] to 1 and data[2] to 2; the 0 is skipped.
            table.data[sp] = count - attr.counts[0] + 1;
            count++;
        }
        int newCount = count;
        DataBlock aBlock = attr;

        // Every field count becomes newCount. Offset fields (type 13) get their new entries filled
        // with the last offset so the added records start empty, and the loop then skips the
        // fields that offset field owns.
        if ( (newCount != 0) || (aBlock.arrays[0] != null) )
        {
            for( short k = 0; k < aBlock.getLength(); k++ )
            {
                int tmp = aBlock.counts[k];
                aBlock.setCount(k,newCount);
                if ( aBlock.layout.fields[k].type == 13 )
                {
                    int base = ((tmp == 0) ? 0 : ((int[])aBlock.arrays[k])[tmp-1]);
                    int[] a = (int[])aBlock.arrays[k];
                    while( tmp < newCount )
                    {
                        a[tmp++] = base;
                    }
                    k += aBlock.layout.fields[(short)(k+1)].defaultValue.fieldCount();
                }
            }
        }
        // Arrays 1..dimension hold one coordinate each. Parent values are copied in span order
        // from index 0, and zero span entries are skipped, as in the table loop.
        for( int k = 0; k < getDimension(); k++ )
        {
            int[] a = (int[])sourceBlock.arrays[k+1];
            int[] b = (int[])attr.arrays[k+1];
            int d = 0;
            for ( int j = 0; j < span.length; j++ )
            {
                if ( span.get(j) != 0 )
                {
                    b[d++] = a[span.get(j)-1];
                }
            }
        }

        // Array 0 is a boolean per record and is copied the same way.
        boolean[] a = (boolean[])sourceBlock.arrays[0];
        boolean[] b = (boolean[])attr.arrays[0];
        int d = 0;
        for ( int k = 0; k < span.length; k++ )
        {
            if ( span.get(k) != 0 )
            {
                b[d++] = a[span.get(k)-1];
            }
        }
    }

    /**
     * Appends one record to sindex. sp1 and sp2 are its two end point references, and len point
     * offsets per dimension are built from the parent points msip[msoc..msoc+mox) and the tile's
     * own offsets ssip[ssoc..ssoc+slen). dim[d] is added to every parent value of dimension d
     * before it is halved.
     */
    private
    void propagateRange(int msoc,int mox,DataBlock mslookup,int sp1,int sp2,int ssoc,int slen,DataBlock sslookup,DataBlock sindex,int[] dim)
    {
        // mox is signed, and a negative value walks the parent points backwards. Example: slen 3
        // and mox -2 reserve 5 values.
        int len = slen+Math.abs(mox);
        sindex.rebuild();
        // counts[3] is read before insertSpace grows it, so soc is where the new record's offsets
        // begin in every dimension array.
        int soc = sindex.counts[3];
        DataObject a = DataObject.create(sindex,(short)2,this,sindex.counts[0]);
        a.insertSpace(len);
        ((int[])sindex.arrays[0])[sindex.counts[0]-1] = sp1;
        ((int[])sindex.arrays[1])[sindex.counts[1]-1] = sp2;

        // dimension spaces
        for( int dimcount = 0; dimcount < getDimension(); dimcount++ )
        {
            int[] msip = (int[])mslookup.arrays[dimcount+3];
            int msep = msoc+mox;
            int[] ssip = (int[])sslookup.arrays[dimcount+1];
            int ssep = ssoc+slen;
            int[] sip = (int[])sindex.arrays[dimcount+3];
            int e = dim[dimcount];
            int pos = soc;

            if ( ssep-ssoc == 0 ) // no own offsets: average the parent points
            {
                if ( msep < msoc )
                {
                    for( int k = msoc; k > msep; k-- )
                    {
                        // Each value is the halved parent point plus offset. Example: msip[k]=10
                        // and e=4 give 7. The end position msep itself is not included.
                        sip[pos++] = (msip[k]+e) / 2;
                    }
                }
                else
                {
                    for( int k = msoc; k < msep; k++ )
                    {
                        sip[pos++] = (msip[k]+e) / 2;
                    }
                }
            }
            else
            if ( msep-msoc == 0 ) // no parent points: copy the own offsets
            {
                System.arraycopy(ssip,ssoc,sip,pos,ssep-ssoc);
            }
            else // refine the parent points with the own offsets level by level
            {
                // hlen is the number of values to write: parent points plus own offsets.
                int mlen = Math.abs(msep-msoc);
                int hlen = mlen+ssep-ssoc;

                int level;
                long bpos = mlen;
                long apos = ssep-ssoc;
                if ( bpos == 0L )
                {
                    level = 0;
                }
                else
                {
                    // level is the smallest shift of at least 1 with mlen<<shift >= mlen+own.
                    // Example: 3 parent points and 5 own offsets give a total of 8; 3<<1=6 is too
                    // small and 3<<2=12 is enough, so there are 2 passes.
                    int shift = 1;
                    long total = apos+bpos;
                    while ( (bpos<<shift) < total )
                    {
                        shift++;
                    }
                    level = shift;
                }

                int loop = level;
                int ss = msoc;
                int sl = ssoc;
                while ( loop > 0 )
                {
                    // lo is hlen halved, rounding up, once for each remaining pass after this one.
                    // mlo own offsets are used in this pass, and ssy puts its output near the end
                    // of the reserved area. Example: hlen 8, mlen 3 and loop 2 give lo 4, mlo 1
                    // and ssy soc+4.
                    int lo = hlen;
                    for ( int i = 0; i < loop-1; i++ )
                    {
                        lo = (lo+1)/2;
                    }
                    int mlo = lo-mlen; // segment length
                    int xx = sl+mlo; // end point in the own offsets
                    int ssy = soc+hlen-mlen-mlo; // write start point

                    if ( msep < ss ) // walk the parent points backwards
                    {
                        int c = ssy;
                        int b = ss;
                        for ( int w = sl; w != xx; w++ )
                        {
                            int d = msip[b]+e;
                            // k has the parity of d, so (d-k) and (d+k) are both even, and the
                            // pair sums to d with difference k. Example: d=11 and own offset 2
                            // give k=5 and the values 3 and 8.
                            int k = (ssip[w]<<1)+Math.abs(d%2);
                            sip[c++] = (d-k)/2;
                            sip[c++] = (d+k)/2;
                            b--;
                        }

                        // If parent points remain after the own offsets are used up, the next one
                        // is only halved and written after the pairs.
                        if ( b != msep )
                        {
                            sip[c] = (msip[b]+e)/2;
                        }
                    }
                    else // walk the parent points forwards
                    {
                        int c = ssy;
                        int b = ss;
                        for ( int w = sl; w != xx; w++ )
                        {
                            int d = msip[b]+e;
                            int k = (ssip[w]<<1)+Math.abs(d%2);
                            sip[c++] = (d-k)/2;
                            sip[c++] = (d+k)/2;
                            b++;
                        }
                        if ( b != msep )
                        {
                            sip[c] = (msip[b]+e)/2;
                        }
                    }
                    // Values from every pass after the first are doubled.
                    if ( loop != level )
                    {
                        for ( int i = ssy; i < soc+hlen; i++ )
                        {
                            sip[i] = sip[i]<<1;
                        }
                    }
                    // The values just written become the parent points of the next pass. e is
                    // reset to 0 because the offset was already added in the first pass.
                    if ( --loop > 0 )
                    {
                        ss = ssy;
                        msep = ssy+mlen+mlo;
                        msip = sip;
                        sl += mlo;
                        mlen += mlo;
                        e = 0;
                    }
                }
            }
        }
    }

    /**
     * Appends n consecutive source records, starting at 0-based record j, for the field group that
     * begins at field k. It returns the index of the last field it handled so callers can continue
     * one past it. References into other slots are translated through findTable, and a reference
     * of 0 means none.
     */
    private
    int copyField(DataBlock source,int k,int j,int n,TypeDescriptor type,DataBlock target)
    {
        // This group has three fields: k holds cumulative end offsets, k+1 holds point references
        // and k+2 holds one orientation flag per reference. References with no translation (0 in
        // the table) are dropped, so each new end offset counts only the references written.
        if ( type.fields[(short)k].defaultValue.typeCode == 5 )
        {
            IntList table = findTable(type.fields[(short)(k+1)].value.typeCode);
            int count = target.counts[k];
            target.setCount(k,count+n);
            int x1 = k+1;
            int x2 = k+2;
            int[]    rord = (int[])source.arrays[k];
            int[]    mstp = (int[])source.arrays[x1];
            boolean[]    siori = (boolean[])source.arrays[x2];

            for(int i = 0; i < n; i++ )
            {
                // A record's references run from the previous record's end offset up to its own;
                // the first record starts at 0.
                int l2 = j+i == 0 ? 0 : rord[j+i-1];
                int l3 = rord[j+i];
                int l = 0;
                if ( (table != null) && (table.size != 0) )
                {
                    while( l2 < l3 )
                    {
                        if ( mstp[l2] != 0 )
                        {
                            int mStreetPointNo = mstp[l2]-1;
                            if ( table.data[mStreetPointNo] != 0 )
                            {
                                int newPoint = table.data[mstp[l2]-1];
                                // mirror, filled by afterSlot, can replace a tile position by the
                                // start of its chain. A negative result means reversed
                                // orientation, so the copied flag is inverted.
                                if ( mirror != null && mirror.length != 0 && mirror[newPoint-1] != 0 )
                                {
                                    newPoint = mirror[newPoint-1];
                                }
                                boolean neg = (newPoint < 0);
                                int abss = Math.abs(newPoint);
                                int count1 = target.counts[x1];
                                target.incrementCount(x1);
                                target.setInt(x1,abss);
                                target.incrementCount(x2);
                                if ( neg )
                                {
                                    target.setBoolean(x2,!siori[l2]);
                                }
                                else
                                {
                                    target.setBoolean(x2,siori[l2]);
                                }
                                l++;

                                // A position that belongs to a mirror chain adds every member of
                                // the chain, inverting the flag for negative members, and l counts
                                // all of them.
                                if ( (mirror != null) && (mirror.length != 0) && (mirror[abss-1] != 0) )
                                {
                                    // Follow the chain of mirrored points until it
                                    // returns to the first one and add each of them
                                    int nextPoint = mirror[abss-1];
                                    while ( Math.abs(nextPoint) != abss )
                                    {
                                        boolean onext = (nextPoint < 0);
                                        int abs = Math.abs(nextPoint);
                                        target.incrementCount(x1);
                                        target.setInt(x1,abs);
                                        target.incrementCount(x2);
                                        if ( onext )
                                        {
                                            target.setBoolean(x2,!siori[l2]);
                                        }
                                        else
                                        {
                                            target.setBoolean(x2,siori[l2]);
                                        }
                                        nextPoint = mirror[abs-1];
                                        l++;
                                    }

                                    // reverse the order of all added points
                                    if ( siori[l2] == true )
                                    {
                                        // The points added for this reference, from count1 to the
                                        // new end, are swapped end to end in both the reference
                                        // array and the flag array.
                                        int high = target.counts[x1];
                                        int[] hop = (int[])target.arrays[x1];
                                        int lower = count1;
                                        for ( int min = lower, max = high-1; min < max; min++, max-- )
                                        {
                                            int tmp = hop[min];
                                            hop[min] = hop[max];
                                            hop[max] = tmp;
                                        }

                                        boolean[] ho = (boolean[])target.arrays[x2];
                                        lower = count1;
                                        for ( int min = lower, max = high-1; min < max; min++, max-- )
                                        {
                                            boolean tmp = ho[min];
                                            ho[min] = ho[max];
                                            ho[max] = tmp;
                                        }
                                    }
                                }

                            }
                        }
                        l2++;
                    }
                }
                ((int[])target.arrays[k])[count+i] = (count+i == 0) ? l : (((int[])target.arrays[k])[count+i-1]+l);
            }
            return x2;
        }

        // Paired int reference (k) and boolean (k+1). The reference is translated unless 0, and
        // the flag is copied unchanged. Both fields get count+n entries.
        if ( type.fields[(short)k].defaultValue.typeCode == 4 )
        {
            IntList table = findTable(type.fields[(short)(k)].value.typeCode);
            int count = target.counts[k];
            target.setCount(k,count+n);
            int x1 = k+1;
            boolean[]    a = (boolean[])source.arrays[x1];
            int x2 = x1;
            target.setCount(x2,count+n);
            boolean[] b = (boolean[])target.arrays[x2];

            int[] c = (int[])target.arrays[k];
            for( int l = 0; l < n; l++ )
            {
                int tmp = ((int[])source.arrays[k])[l+j];
                if ( tmp != 0 )
                {
                    tmp = table.data[tmp-1];
                }
                c[count+l] = tmp;
                b[count+l] = a[l+j];
            }
            return x2;
        }

        // An offset field whose single owned field holds references: each record's references are
        // translated, and those with no translation are dropped. The record's new end offset is
        // then the target's running count of references.
        if ( (type.fields[(short)k].type == 13)
               && (type.getSlotIndex((short)k) == 1)
               && type.fields[(short)(k+1)].hasValue() )
        {
            short x1 = (short)(k+1);
            IntList table = findTable(type.fields[x1].value.typeCode);

            int x2 = k+1;
            int[] p = (int[])source.arrays[x2];
            int ptr = j == 0 ? 0 : ((int[])source.arrays[k])[j-1];
            for( int jj = j; jj < j+n; jj++ )
            {
                int tmp = ((int[])source.arrays[k])[jj];
                for( int l = ptr; l < tmp; l++ )
                {
                    if ( (p[l] != 0)
                           && (table != null) && (table.size != 0)
                           && (table.data[p[l]-1] != 0) )
                    {
                        target.incrementCount(x2);
                        target.setInt(x2,table.data[p[l]-1]);
                    }
                }
                target.incrementCount(k);
                target.setInt(k,target.counts[x2]);
                ptr = tmp;
            }
            return x2;
        }

        // An offset field that owns ulNoOfEntries following fields: the nested elements of the
        // run, from start to last, are copied recursively. The offsets are then rebased onto the
        // target's last offset.
        if ( type.fields[(short)k].type == 13 )
        {
            int ulNoOfEntries = type.getSlotIndex((short)k);
            int start = j == 0 ? 0 : ((int[])source.arrays[k])[j-1];
            int last  = ((int[])source.arrays[k])[j+n-1];
            int s = k;
            while ( (s+1 <= k+ulNoOfEntries) && (last-start >= 0) )
            {
                s = copyField(source,s+1,start,last-start,type,target);
            }
            // Example: source offsets 2,5,9 with j=1, n=2 and a target last offset of 4 give the
            // new offsets 7 and 11.
            int prev = j == 0 ? 0 : ((int[])source.arrays[k])[j-1];
            int ft = target.counts[k] == 0 ? 0 : ((int[])target.arrays[k])[target.counts[k]-1];
            for( int l = j; l < j+n; l++ )
            {
                target.incrementCount(k);
                int tmp = ((int[])source.arrays[k])[l];
                ft = ft+(tmp-prev);
                target.setInt(k,ft);
                prev = tmp;
            }

            return s;
        }

        // A plain reference field: each value is translated through the table except 0, which
        // stays 0.
        if ( type.fields[(short)k].hasValue() )
        {
            IntList table = findTable(type.fields[(short)k].value.typeCode);
            int count = target.counts[k];
            target.setCount(k,count+n);
            for( int l = 0; l < n; l++ )
            {
                int tmp = ((int[])source.arrays[k])[l+j];
                if ( tmp != 0 )
                {
                    tmp = table.data[tmp-1];
                }
                ((int[])target.arrays[k])[count+l] = tmp;
            }
        }
        else
        {
            // Any other field is copied unchanged. The count is raised before the copy, and a
            // failed copy is only logged, so the count stays raised.
            int count = target.counts[k];
            target.setCount(k,count+n);

            try
            {
                if ( n > 0 )
                {
                    System.arraycopy(source.arrays[k],j,target.arrays[k],count,n);
                }
            }
            catch ( Exception ex )
            {
                log.error(ex.toString());
            }
        }

        return k;
    }

    /**
     * Builds slot 6 from the parent's island block for the islands in the tile's span. Islands
     * with an entry in slot 17 get their data from the entry, and islands without one are copied
     * in runs through copyField.
     */
    private
    void processIslands()
    {
        if ( getParent() == null )
        {
            return;
        }

        DataBlock sbIslands = ((TileNode2)getParent()).islandData;

        if ( (sbIslands == null) || (sbIslands.counts[0] == 0) )
        {
            return;
        }

        DataBlock attr = findSlot((short)6);
        if ( attr == null )
        {
            attr = addSlot(sbIslands.layout);
        }

        TypeDescriptor type = getStore().getClassByIndex((short)6);

        int[]   words = new int[1];
        DataObject fsip = findEntry((short)17,(short)0,words);
        int count = words[0];
        IntArrayView span = findSpan((short)6);
        int   index = 0;


        // The table is indexed by parent position minus one and gets room for every parent island.
        IntList slp = findTable((short)6);
        if ( slp == null )
        {
            // Fallback when no translation table is present
            System.out.println("That strange favourite island bug again..");
            slp = new IntList();
        }
        slp.ensureCapacity(sbIslands.counts[0]);

        // Fill the position translation table and link duplicate entries

        for( int k = 0; k < span.length; )
        {
            if ( count != 0 )
            {
                int sp   = span.get(k)-1;
                int done = slp.data[sp];
                int end  = k+1;

                // Create duplicate information
                if ( (links == null) || (links.length == 0) )
                {
                    links = new int[findSpan((short)6).length];
                }

                if ( (done != 0) && (links[done-1] != 0) )
                {
                    int rem = links[done-1];
                    links[done-1] = end;
                    links[end-1]  = rem;
                }
                else
                {
                    links[end-1]  = end;
                }
            }

            int sp = span.get(k)-1;
            slp.data[sp] = k+1;
            k++;
        }

        // The run grouping matches interpolate, but here the island with the entry is taken out of
        // the run (ptr--). It is then handled on its own with i++, so an entry at the start of a
        // run leaves ptr at 0 and nothing is copied.
        for(int i = 0; i < span.length; )
        {
            int j = span.get(i)-1;
            int ptr   = 1;
            boolean stubby  = false;
            int check = (index<count) ? fsip.get(index).getInt((short)0) : Integer.MAX_VALUE;

            if ( span.get(i) == check )
            {
                // Mark as specific one
                stubby = true;
            }
            else
            {
                while ( (i+ptr < span.length) && (span.get(i+ptr)-1 == j+ptr) && (span.get(i+ptr) != check) )
                {
                    ptr++;
                }
                if ( (i+ptr < span.length) && (span.get(i+ptr)-1 == j+ptr) && (span.get(i+ptr) == check ))
                {
                    stubby = true;
                    ptr++;
                }
            }

            if ( stubby )
            {
                ptr--;
            }

            if ( ptr > 0 )
            {
                for( int k = 0; k < sbIslands.getLength(); )
                {
                    k = copyField(sbIslands,k,j,ptr,type,attr) + 1;
                }
                i += ptr;
            }
            if ( stubby )
            {
                // Field 1 of the entry holds an int part and a boolean part. Both are copied into
                // one new element appended to field 0 of slot 6.
                DataObject fsFill = fsip.get(index).offsetBy(1);
                int[]  words2 = new int[1];
                int[]  beha   = fsFill.fillStart(words2);
                int    holli   = words2[0];
                int[]  siori2 = new int[1];
                boolean[]  branch = fsFill.getBooleanArray(siori2);
                int    siori = siori2[0];
                int             sl    = fsFill.getSize();
                // attr is rebuilt before the new element is created at its current count.
                attr.rebuild();
                DataObject mynWriter = DataObject.create(attr,(short)0,this,attr.counts[0]);

                // create missing spaces
                mynWriter.insertSpace(sl);

                int[]  words3  = new int[1];
                int[]  ptrData = mynWriter.fillStart(words3);
                int    ptrStart  = words3[0];
                int[]  words4  = new int[1];
                boolean[]  cBlock   = mynWriter.getBooleanArray(words4);
                int    cStart    = words4[0];
                for (int k = 0; k < sl; ++k)
                {
                    ptrData[ptrStart+k] = beha[holli+k];
                    cBlock[cStart+k]   = branch[siori+k];
                }
                // Moving to the next entry only after a match keeps the entries in step with the
                // span.
                index++;
                i++;
            }
        }
    }

    /**
     * Makes sure that every slot referenced by a field of type exists in this tile before the
     * referencing slot is copied. This matters because copyField translates references through the
     * referenced slot's table. Slot 6 goes through processIslands, and other slots go through
     * interpolate. Slots already present are left alone.
     */
    private
    void computeFields(TypeDescriptor type)
    {
        for ( int i = 0; i < type.slotCount(); i++ )
        {
            AttributeEntry field = type.fields[(short)i];
            if ( !field.hasValue() )
            {
                continue;
            }

            short fieldCode = field.value.typeCode;

            if ( findSlot(fieldCode) != null )
            {
                continue;
            }

            switch (fieldCode)
            {
            case 6: // process islands
                processIslands();
                continue;
            }

            interpolate(fieldCode);
        }
    }

    /**
     * Finds the first element of slot attr whose field 0 equals the layer offset and, when bloop
     * is non-zero, whose field 5 equals bloop. A bloop of 0 matches any element. It returns the
     * list in field 1 of that element and puts its size in words[0]. With no match, or for a root,
     * words[0] is 0 and the result is null.
     */
    private
    DataObject findEntry(short attr,short bloop,int[] words)
    {
        if ( getParent() == null )
        {
            return null;
        }

        short offset = 0;
        DataBlock sourceBlock = null;
        if ( getStore().isLayered() )
        {   // On layered datasets access parent
            sourceBlock = getParent().findSlot(attr);
            offset = getIndex();
        }
        else
        {   // On shared data set, access own data
            sourceBlock = findSlot(attr);
        }

        // Search for given layer and attribute index

        if ( sourceBlock != null )
        {
            for( int j = 0; j < sourceBlock.counts[0]; j++ )
            {
                if ( (sourceBlock.getShort(j+1,(short)0) == offset)
                        && ((bloop == 0)
                            || (bloop != 0) && (bloop == sourceBlock.getShort(j+1,(short)5))) )
                {
                    DataObject entry = DataObject.create(sourceBlock,(short)1,this,j+1);
                    words[0] = (entry!=null) ? entry.getSize(): 0;
                    return entry;
                }
            }
        }

        words[0] = 0;
        return null;
    }

    /**
     * Copies fields 1..dimension of index into buf, which needs at least getDimension() entries.
     */
    final
    void readBounds(DataObject index,int[] buf)
    {
        for (short i = 0; i < getDimension(); i++)
        {
            buf[i] = index.getInt((short)(i+1));
        }
    }

    /**
     * Builds boundsCache once per tile from secondData, firstData and center, and on the first
     * call also the island flags. It needs onLoaded to have set secondData and firstData.
     */
    final
    void buildBounds()
    {
        // Bounding boxes of all records in this tile. For each record the
        // minima of all dimensions are followed by the maxima.

        if ( secondData == null )
        {
            return;
        }

        if ( boundsCache != null )
        {
            return;
        }

        // The second check inside the lock makes only one caller compute the boxes. boundsCache is
        // assigned only at the end, so it is non-null only when complete.
        synchronized ( this )
        {
            if ( boundsCache != null )
            {
                return;
            }
            int mdim = getDimension();
            int mcount = 2*mdim;
            int[] mbounds = new int[secondData.counts[0]*mcount];

            // First point reference of each record
            int[] auigs = (int[])secondData.arrays[0];

            // Second point reference of each record
            int[] guigs = (int[])secondData.arrays[1];

            // End offsets of the points of each record
            int[] fic   = (int[])secondData.arrays[2];

            // Relative point offsets per dimension
            int[][] siip = new int[getDimension()][];

            // Position values per dimension
            int[][] anfang   = new int[getDimension()][];
            int FirstIndex = 0;

            for ( int j = 0; j < mdim; j++ )
            {
                siip[j]  = (int[])secondData.arrays[j+3];
                anfang[j] = (int[])firstData.arrays[j+1];
            }

            // Stored point offsets are shifted right by depth before center is added.
            int dim = depth;


            for ( int i = 0; i < secondData.counts[0]; i++ )
            {
                int i1 = i+1;
                int SecIndex = mcount*(i1-1);
                int thi = SecIndex+mdim;
                FirstIndex  = auigs[i];
                int SecondIndex = guigs[i];

                for ( int j = 0; j < mdim; j++ )
                {
                    // The box starts from the two end points, which are 1-based references into
                    // the coordinate arrays of firstData.
                    mbounds[SecIndex+j] = Math.min(anfang[j][FirstIndex-1],anfang[j][SecondIndex-1]);
                    mbounds[thi+j]   = Math.max(anfang[j][FirstIndex-1],anfang[j][SecondIndex-1]);
                }

                if ( i == 0 )
                {
                    FirstIndex = 0;
                }
                else
                {
                    FirstIndex = fic[i-1];
                }

                SecondIndex   = fic[i];
                // The intermediate points of record i are fic[i-1]..fic[i]. Each widens the box.
                // Example: offset 40, depth 2 and center 100 give 110.
                for ( int el = FirstIndex; el < SecondIndex; el++ )
                {
                    for ( int dims = 0; dims < mdim; dims++ )
                    {
                        int offsdet = center[dims];
                        int offs   =  (siip[dims][el] >>dim)+offsdet;
                        if ( offs < mbounds[SecIndex+dims] )
                        {
                            mbounds[SecIndex+dims] = offs;
                        }
                        if ( offs > mbounds[thi+dims] )
                        {
                            mbounds[thi+dims] = offs;
                        }
                    }
                }
            }

            // if islands, then prepare the island flag table
            if ( islandData != null && flags == null)
            {
                // Each island gets a byte of edge bits. An island with no records gets 0x0F, all
                // four bits.
                flags = new byte[islandData.counts[0]];
                int[] ia0 = (int[])islandData.arrays[0];
                int[] ia1 = (int[])islandData.arrays[1];
                boolean[] ba2 = (boolean[])islandData.arrays[2];

                for ( int i = 0; i < islandData.counts[0]; i++ )
                {
                    int i1 = (i==0) ? 0 : ia0[i-1];
                    int i2 = ia0[i];
                    if ( i2-i1 == 0 )
                    {
                        flags[i] = 0x0F;
                    }
                    else
                    {
                        flags[i] = 0;
                        int last = 0;
                        int first = 0;
                        for ( int k = i1; k < i2; k++ )
                        {
                            int y = ia1[k];
                            int p1 = auigs[y-1];
                            int p2 = guigs[y-1];
                            // A set flag means the record is walked in reverse, so its end points
                            // swap.
                            if ( ba2[k] == true )
                            {
                                int SwapAid = p1;
                                p1 = p2;
                                p2 = SwapAid;
                            }
                            // Each jump between the end of one record and the start of the next
                            // adds the bits from overlapMask. So does the closing jump from the
                            // last end back to the first start.
                            if ( (p1 != last) && (last != 0) )
                            {
                                flags[i] |= MultiLanguage.overlapMask(this,last,p1);
                            }
                            last = p2;
                            if ( k == i1 )
                            {
                                first = p1;
                            }
                        }
                        if ( first != last )
                        {
                            flags[i] |= MultiLanguage.overlapMask(this,last,first);
                        }
                    }
                }
            }

            boundsCache = mbounds;
        }
    }

    /**
     * ix is 1-based; the record's minima go to min and its maxima to max. buildBounds
     * must have run.
     */
    final
    void fetchBounds(int ix,int[] min,int[] max)
    {
        int mdim = getDimension();
        // Entries are laid out as dimension minima, then dimension maxima. Example: in 2
        // dimensions, ix 4 starts at (4-1)*4=12 and its maxima at 14.
        ix = (ix-1)*(2*mdim);
        int mxy = ix+mdim;
        for ( int i = 0; i < getDimension(); i++ )
        {
            min[i] = boundsCache[ix+i];
            max[i] = boundsCache[mxy+i];
        }
    }

    /**
     * Widens astart and aend so they also contain the box of 1-based record ix. buildBounds must
     * have run.
     */
    final
    void widenBounds(int ix,int[] astart,int[] aend)
    {
        int mdim = getDimension();
        ix = (ix-1)*(2*mdim);
        int mxy = ix+mdim;
        for ( int i = 0; i < getDimension(); i++ )
        {
            if ( boundsCache[ix+i] < astart[i] )
            {
                astart[i] = boundsCache[ix+i];
            }
            if ( boundsCache[mxy+i] > aend[i] )
            {
                aend[i] = boundsCache[mxy+i];
            }
        }
    }

    /**
     * Each set bit of island ix (1-based) pushes two of the four values out to the tile's own min
     * or max in dimensions 0 and 1. With all four bits (0x0F), astart becomes the tile minimum and
     * aend the tile maximum.
     */
    final
    void restrictBounds(int ix,int[] astart,int[] aend)
    {
        byte sorbis = flags[ix-1];
        if ( (sorbis & 1) != 0 )
        {
            aend[0] = getMaxIndex()[0];
            astart[1] = getMinIndex()[1];
        }
        if ( (sorbis & 2) != 0 )
        {
            aend[0] = getMaxIndex()[0];
            aend[1] = getMaxIndex()[1];
        }
        if ( (sorbis & 4) != 0 )
        {
            astart[0] = getMinIndex()[0];
            aend[1] = getMaxIndex()[1];
        }
        if ( (sorbis & 8) != 0 )
        {
            astart[0] = getMinIndex()[0];
            astart[1] = getMinIndex()[1];
        }
    }

    // Inserts a point into the outline, sorted by its position along the edge
    private
    void addIndex(int mxx,int myy)
    {
        // indexList stays sorted by edge position and lookup keeps the matching points at the same
        // indices. A point whose position is already listed is ignored.
        int l = MultiLanguage.distanceToEdge(mxx,myy,minIndex,maxIndex);

        int count = indexList.length;
        int dst = count;
        for ( int i = 0; i < count; i++ )
        {
            if ( l == indexList[i] )
            {
                return;
            }
            if ( l < indexList[i] )
            {
                dst = i;
                break;
            }
        }
        // lookup grows by one, and the points from dst on move up one slot before the new point is
        // written at dst.
        lookup.appendPoint();
        int[] fi = new int[count+1];

        if ( dst != 0 )
        {
            System.arraycopy(indexList,0,fi,0,dst);
        }

        if ( dst != count )
        {
            lookup.copyPointsFrom(lookup,dst,count-dst,dst+1);
            System.arraycopy(indexList,dst,fi,dst+1,count-dst);
        }

        lookup.setX(dst,mxx);
        lookup.setY(dst,myy);

        indexList = fi;

        fi[dst] = l;
    }

    // Adds the edge points of neighbouring tiles on the given level to both outlines
    private
    void propagateEdge(int level,int start,int end,int value,boolean horizontal,boolean gego,TileNode2 source)
    {
        // At the target level, the neighbour's segment ends that lie strictly inside this tile's
        // side are added to this tile. This tile's side ends are added to source the same way.
        // Corners, which lie on the bounds, are never added again.
        if ( depth == level )
        {
            if ( horizontal )
            {
                if ( (minIndex[0] < start) && (maxIndex[0] > start) )
                {
                    addIndex(start,value);
                }
                if ( (minIndex[0] < end) && (maxIndex[0] > end) )
                {
                    addIndex(end,value);
                }
            }
            else
            {
                if ( (minIndex[1] < start) && (maxIndex[1] > start) )
                {
                    addIndex(value,start);
                }
                if ( (minIndex[1] < end) && (maxIndex[1] > end) )
                {
                    addIndex(value,end);
                }
            }

            if ( horizontal )
            {
                int x = minIndex[0];
                int y = maxIndex[0];
                if ( (source.minIndex[0] < x) && (source.maxIndex[0] > x) )
                {
                    source.addIndex(x,value);
                }
                if ( (source.minIndex[0] < y) && (source.maxIndex[0] > y) )
                {
                    source.addIndex(y,value);
                }
            }
            else
            {
                int x = minIndex[1];
                int y = maxIndex[1];
                if ( (source.minIndex[1] < x) && (source.maxIndex[1] > x) )
                {
                    source.addIndex(value,x);
                }
                if ( (source.minIndex[1] < y) && (source.maxIndex[1] > y) )
                {
                    source.addIndex(value,y);
                }
            }

            return;
        }

        // Only children that overlap [start,end] along the edge and lie on the edge line are
        // visited. gego selects whether their min side or their max side must equal value.
        for ( short i = 0; i < childCount(); i++ )
        {
            if ( childAt(i) == null )
            {
                continue;
            }

            TileNode2 node = (TileNode2)childAt(i);

            if ( horizontal )
            {
                if ( (node.minIndex[0] < end) && (node.maxIndex[0] > start) )
                {
                    if ( ((gego) && (node.minIndex[1] == value)) || ((!gego) && (node.maxIndex[1] == value)) )
                    {
                        node.propagateEdge(level,start,end,value,horizontal,gego,source);
                    }
                }
            }
            else
            {
                if ( (node.minIndex[1] < end) && (node.maxIndex[1] > start) )
                {
                    if ( ((gego) && (node.minIndex[0] == value)) || ((!gego) && (node.maxIndex[0] == value)) )
                    {
                        node.propagateEdge(level,start,end,value,horizontal,gego,source);
                    }
                }
            }
        }
    }

    final
    void computeBounds()
    {
        // The outline starts with the four corners. Their edge positions are ascending, so
        // indexList starts sorted as addIndex needs.
        lookup = new PointArray(4);
        indexList = new int[4];

        lookup.setX(0,minIndex[0]);
        lookup.setY(0,minIndex[1]);
        indexList[0] = 0;

        lookup.setX(1,maxIndex[0]);
        lookup.setY(1,minIndex[1]);
        indexList[1] = 0x20000000;

        lookup.setX(2,maxIndex[0]);
        lookup.setY(2,maxIndex[1]);
        indexList[2] = 0x40000000;

        lookup.setX(3,minIndex[0]);
        lookup.setY(3,maxIndex[1]);
        indexList[3] = 0x60000000;

        // For each side, the search climbs past ancestors that share that side. Neighbours across
        // the side can only be found from the first ancestor that does not, and propagateEdge
        // starts from there.
        TileNode2 parent = (TileNode2)getParent();
        while ( (parent != null) && (parent.minIndex[0] == minIndex[0]) )
        {
            parent = (TileNode2)parent.getParent();
        }
        if ( parent != null )
        {
            parent.propagateEdge(depth,minIndex[1],maxIndex[1],minIndex[0],false,false,this);
        }

        parent = (TileNode2)getParent();
        while ( (parent != null) && (parent.maxIndex[0] == maxIndex[0]) )
        {
            parent = (TileNode2)parent.getParent();
        }
        if ( parent != null )
        {
            parent.propagateEdge(depth,minIndex[1],maxIndex[1],maxIndex[0],false,true,this);
        }

        parent = (TileNode2)getParent();
        while ( (parent != null) && (parent.minIndex[1] == minIndex[1]) )
        {
            parent = (TileNode2)parent.getParent();
        }
        if ( parent != null )
        {
            parent.propagateEdge(depth,minIndex[0],maxIndex[0],minIndex[1],true,false,this);
        }

        parent = (TileNode2)getParent();
        while ( (parent != null) && (parent.maxIndex[1] == maxIndex[1]) )
        {
            parent = (TileNode2)parent.getParent();
        }
        if ( parent != null )
        {
            parent.propagateEdge(depth,minIndex[0],maxIndex[0],maxIndex[1],true,true,this);
        }
    }

    final
    PointArray getGrid()
    {
        return lookup;
    }

    final int[] getIndexList()
    {
        return indexList;
    }

    final
    int getLevel(int ix)
    {
        // Edge position of record ix of firstData, using fields 1 and 2 as its coordinates.
        return MultiLanguage.distanceToEdge(firstData.getInt(ix,(short)1),firstData.getInt(ix,(short)2),minIndex,maxIndex);
    }

    /**
     * Creates a child one level shallower. A child of the same kind takes its start offset and
     * stride from computeRange. Its center is the midpoint, per dimension, of the arrays filled by
     * computeParentBounds and computeChildBounds, e.g. 0 and 100 give 50.
     */
    final
    Cluster createChild(short typeCode)
    {
        TileNode2 n = new TileNode2(getStore(),this,typeCode);
        n.kind  = slotType(typeCode);

        if ( n.kind == kind )
        {
            int[] withTile = computeRange(typeCode);
            n.startOffset = withTile[0];
            n.stride = withTile[1];
        }

        n.depth = depth-1;
        int[] alisup = n.getMinIndex();
        int[] alisdown = n.getMaxIndex();
        int[] alc = n.center;

        computeParentBounds(typeCode,alisup);
        computeChildBounds(typeCode,alisdown);

        for ( int i = 0; i < alisup.length; i++ )
        {
            alc[i] = (alisdown[i]+alisup[i]) / 2;
        }
        return n;
    }

    final int[] getCenter()
    {
        return center;
    }

    private
    boolean isOutOfRange(short typeCode)
    {
        // Type codes at or above the store's level count are not loaded for each tile; they are
        // derived from the parent by beforeSlot and onLoaded.
        if ( typeCode >= getStore().getLevelCount() )
        {
            return true;
        }
        return false;
    }

    final
    void beforeSlot(int ix)
    {
        // The tables are created on first use, one per parent slot. On a layered store,
        // syncFromParent fills the slot 1 table right away, so any later slot can translate point
        // references.
        if ( (tables == null) && (getParent() != null) )
        {
            tables = new IntList[getParent().slots.length];
            for ( int i = 0; i < getParent().slots.length; i++ )
            {
                tables[i] = new IntList();
            }

            if ( getStore().isLayered() )
            {
                // Fill the position translation table from the parent node
                syncFromParent();
            }
        }

        DataBlock block = slots[ix];
        TypeDescriptor type = block.layout;

        // Slots 1 and 3 need nothing here; afterSlot handles them.
        switch (type.typeCode)
        {
        case 1:
            break;
        case 3:
            break;
        case 6: // process islands
            processIslands();
            break;
        default:
            if ( isOutOfRange(type.typeCode) )
            {
                computeFields(type);
                interpolate(type.typeCode);
            }
            break;
        }
    }

    final
    void afterSlot(int ix)
        throws DataFormatException
    {
        super.afterSlot(ix);
        DataBlock block = slots[ix];
        TypeDescriptor type = block.layout;

        // Slot 1 gives a root its bounds and center, and child tiles get theirs from createChild.
        if ( type.typeCode == 1 )
        {
            if ( getParent() == null )
            {
                // Take the bounds of the root node from its last two positions

                int[] ain = getMinIndex();
                int[] aout = getMaxIndex();

                DataBlock sourceBlock = findSlot((short)1);
                int count = sourceBlock.counts[0];
                for ( int i = 0; i < ain.length; i++ )
                {
                    ain[i] = sourceBlock.getInt(count-1,(short)(i+1));
                    aout[i] = sourceBlock.getInt(count,(short)(i+1));
                    center[i] = (aout[i]+ain[i]) / 2;
                }
            }
        }
        else
        {
            // Slot 14 describes the records of slot 3 as refinements of the parent's slot 3
            // records in parent.secondData. Slot 3 is created if needed and grown by the number of
            // slot 14 records.
            if ( type.typeCode == 14 )
            {
                if ( findSlot((short)14) != null )
                {
                    if ( findSlot((short)3) == null )
                    {
                        addSlot(getStore().getClassByIndex((short)3));
                    }
                    DataBlock sl = findSlot((short)14);
                    DataBlock aip = findSlot((short)3);
                    DataBlock ainp = ((TileNode2)getParent()).secondData;

                    int ufo = aip.counts[0]+sl.counts[0];
                    DataBlock colli = aip;

                    if ( aip.counts[0] < ufo )
                    {
                        for( short k = 0; k < colli.getLength(); k++ )
                        {
                            colli.grow(k,ufo);
                            if ( colli.layout.fields[k].type == 13 )
                            {
                                k += colli.layout.fields[(short)(k+1)].defaultValue.fieldCount();
                            }
                        }
                    }

                    // Reserve space for the point offsets of the new records

                    int shift = aip.counts[3];
                    int rip;
                    // Space for point offsets: an only child reserves the parent's offset count
                    // plus counts[1], and otherwise three per element of field 1 of slot 14.
                    if ( getParent().childCount() == 1 )
                    {
                        rip = shift+(ainp.counts[3]+ainp.counts[1]);
                    }
                    else
                    {
                        rip = shift+3*sl.counts[1];
                    }
                    for( int k = 0; k < getDimension(); k++ )
                    {
                        colli.grow(k+3,rip);
                    }

                    int[] words = new int[1];
                    DataObject ainpe = findEntry((short)13,(short)0,words);
                    int aipe = words[0];
                    IntList sp = findTable((short)1);
                    IntArrayView span = findSpan((short)3);
                    IntList mslp = findTable((short)3);
                    mslp.ensureCapacity(ainp.counts[0]);
                    int index = 0;
                    int shift2 = 1;
                    int mslen = sl.counts[0];
                    int[] mut = (int[])ainp.arrays[2];
                    int[] see = (int[])ainp.arrays[0];
                    int[] sew = (int[])ainp.arrays[1];
                    int[] mrangesoc  = (int[])sl.arrays[0];
                    int[] mirbi = DatasetRegistry.subtract(((TileNode2)getParent()).center,center);
                    // The value passed to propagateRange as e is scaled by 1<<(depth+1), which is
                    // 4 at depth 1.
                    int[] schert = DatasetRegistry.scale(mirbi,1<<(depth+1));

                    // Refine the parent records; records with an entry are
                    // handled individually and recorded in the mirror table

                    while ( shift2 <= mslen )
                    {
                        int mslsp = span.get(shift2-1);
                        int aipsp = (index<aipe) ? ainpe.get(index).getInt((short)0) : Integer.MAX_VALUE;

                        // A record whose span position has an entry in slot 13 takes its parent
                        // start, its signed parent length and its end points from the entry. On
                        // layered stores the end points are translated through the slot 1 table.
                        if ( mslsp == aipsp )
                        {
                            DataObject achtet = ainpe.get(index);
                            int tz = achtet.getInt((short)1);

                            int uk2 = (mslsp == 1) ?  0: mut[mslsp-2];
                            int index2 = tz+uk2;

                            int siog = achtet.getInt((short)2);
                            int bluefish = achtet.getInt((short)3);
                            int pneb = achtet.getInt((short)4);

                            if ( getStore().isLayered() )
                            {
                                bluefish = sp.data[bluefish-1];
                                pneb = sp.data[pneb-1];
                            }
                            int soc = (shift2 == 1) ? 0 : mrangesoc[shift2-2];
                            int offset = mrangesoc[shift2-1]-soc;
                            propagateRange(index2,siog,ainp,bluefish,pneb,soc,offset,
                                                         sl,aip,schert);

                            int bisp = mslp.data[mslsp-1];
                            // A record whose parent points are walked backwards (siog < 0), or
                            // that has length 0 with tz 1, is stored negated in mirror. copyField
                            // reads that as reversed orientation.
                            boolean dublet = ((siog < 0) || ((siog == 0)
                                                                 && tz == 1)) ? true: false;
                            int ihrneps = shift2;
                            if ( ((mirror == null) || (mirror.length == 0)) ) mirror = new int[findSpan((short)3).length];

                            // mslp remembers the last tile position derived from each parent
                            // record, and a new record is spliced into that position's cycle.
                            // Example: positions 2 and then 5 from the same parent give
                            // mirror[1]=5 and mirror[4]=2.
                            if ( bisp != 0 )
                            {
                                // Link the new record into the chain of
                                // records derived from the same parent record
                                int shellsp = mirror[bisp-1];
                                mirror[bisp-1] = dublet ? -ihrneps: ihrneps;
                                mirror[ihrneps-1] = shellsp;
                            }
                            else
                            {
                                mirror[ihrneps-1] = dublet ? -ihrneps: ihrneps;
                            }
                            mslp.data[mslsp-1] = shift2;
                            index++;
                            shift2++;

                            continue;
                        }

                        // Records without an entry are handled until the span reaches the next
                        // entry's position. Their end points are the parent record's end points
                        // translated through sp, and their parent points run forwards.
                        while ( shift2 <= mslen )
                        {
                            mslsp = span.get(shift2-1);
                            if ( mslsp == aipsp )
                            {
                                break;
                            }

                            // Refine from the parent record and its end points

                            int soc0 = (mslsp == 1) ? 0 : mut[mslsp-2];
                            int soc = mut[mslsp-1]-soc0;

                            int chsoc = (shift2 == 1) ? 0 : mrangesoc[shift2-2];
                            int trange = mrangesoc[shift2-1]-chsoc;
                            int bsk = see[mslsp-1]-1;
                            int summi = sp.data[bsk];
                            int bse = sew[mslsp-1]-1;
                            propagateRange(soc0,soc,
                                                         ainp,summi,
                                                         sp.data[bse],
                                                         chsoc,trange,sl,aip,schert);
                            mslp.data[mslsp-1] = shift2;
                            shift2++;
                        }
                    }
                    // Free table for further usage
                    sl.arrays = null;
                }
            }
            else
            {
                // Loading the coord2Index slot resets center to zeros sized by the tile depth.
                if ( type.typeCode == getStore().coord2Index )
                {
                    center = new int[getStore().getTileDepth()];
                }
                else
                {
                    // A shared store loads the spans as the tile's own slot 26, so the slot 1
                    // table can only be filled once that slot has arrived.
                    if ( (type.typeCode == 26) && (!getStore().isLayered()) )
                    {
                        syncFromParent();
                    }
                }
            }
        }
    }

    final
    void onLoaded()
    {
        super.onLoaded();

        // Take over the attributes of the parent node that were not loaded

        if ( getParent() != null )
        {
            // Parent slots with codes beyond the level count that were not loaded are derived now,
            // after computeFields has created the slots they reference.
            if ( (tables == null) || (tables.length == 0) )
            {
                tables = new IntList[getParent().slots.length];
            }
            for ( int i = 0; i < getParent().slots.length; i++ )
            {
                DataBlock block = getParent().slots[i];
                short typeCode = block.layout.typeCode;
                if ( isOutOfRange(typeCode) && findSlot(typeCode) == null )
                {
                    computeFields(block.layout);
                    interpolate(typeCode);
                }
            }
        }

        // The cached blocks are what buildBounds, getLevel and the bound queries read.
        firstData = findSlot((short)1);

        secondData = findSlot((short)3);

        islandData = findSlot((short)6);

        // mirror and links are only needed while the slots are being derived, so they are cleared.
        mirror = null;
        links = null;

        if ( !getStore().isLayered() )
        {   // Save memory on shared data sets
            for ( int i = 0; i < slots.length; i++ )
            {
                if ( slots[i] == null )
                {
                    continue;
                }

                switch(slots[i].layout.typeCode)
                {
                case 15:
                case 21:
                case 18:
                    slots[i].arrays = null;
                    break;
                }
            }
        }
    }

    public final
    DataBlock getFirstData()
    {
        return firstData;
    }

    final DataBlock getSecondData()
    {
        return secondData;
    }

    /**
     * Searches levels from ix down to the leaf depth for one where the tiles found make up at
     * least tween percent. It returns at the first such level and leaves its tiles in tiles.
     * Otherwise it repeats the count for the best level seen. Example: 6 tiles found and 2 missing
     * give 100*6/8=75.
     */
    protected final void computeProgress(ObjectList tiles,int ix,
                               int[] minima,int[] maxima,int tween,NodeCache cache,int[] proba)
    {
        if ( ix > depth )
        {
            return;
        }

        synchronized ( getStore() )
        {
            // The lock is held on the store while pending layer jobs are cancelled and the counts
            // run.
            getStore().getTileLoader().cancelLayerJobs(getStore());

            int start = ix;
            int best = 0;
            while ( ix <= depth )
            {
                int uux = countTiles(tiles,ix,minima,maxima,cache);

                proba[0] = (uux == 0) ? 100: ((100*tiles.size)/(uux+tiles.size));
                if ( proba[0] >= tween )
                {
                    return;
                }
                tiles.clear();
                if ( proba[0] > best )
                {
                    best = proba[0];
                    start = ix;
                }
                // The cache is passed only on the first count, so only that pass removes nodes
                // from it.
                cache = null;
                ix++;
            }

            log.debug(new StringBuffer().append("Returning best level ").append(start).toString());

            int uux = countTiles(tiles,start,minima,maxima,cache);

            proba[0] = (uux == 0) ? 100: ((100*tiles.size)/(uux+tiles.size));
        }
    }

    /**
     * Adds to tiles the nodes at level ix under this node that overlap the query, and returns how
     * many tiles there are missing. Each child entry's field 0 in block is its 1-based child
     * index.
     */
    private
    int countTiles(ObjectList tiles,int ix,int[] minima,int[] maxima,NodeCache cache)
    {
        int uux = 0;
        if ( depth == ix )
        {
            tiles.add(this);
        }

        if ( depth > ix )
        {
            short count = childCount();
            for ( int j = 0; j < count; j++ )
            {
                int k = block.getInt(j + 1,(short)0)-1;
                TileNode2 node = (TileNode2)childAt((short)k);

                boolean didDisplay = overlaps(minima,maxima,j);

                if ( didDisplay )
                {
                    if ( node != null )
                    {
                        uux += node.countTiles(tiles,ix,minima,maxima,cache);
                    }
                    else
                    {
                        // Missing child: count all its tiles on the requested level
                        uux += 1 << ((depth-1)-ix);
                    }
                }
            }
        }

        // Each node reached is taken out of the cache, and the result of removeNode becomes this
        // node's cache.
        if ( cache != null )
        {
            this.cache = cache.removeNode(this.cache);
        }

        return uux;
    }

    private static final Logger log = Logger.forName("prirotor.Tile");

    /** Bounding boxes of the records of the second data block. */
    private int[] boundsCache;

    /** Tile's center point */
    private int[] center;

    /** Edge flags of the islands */
    private
    byte[] flags;

    /** Points of the tile outline, sorted by their position along the edge. */
    private
    PointArray lookup;

    /** Positions along the edge of the outline points. */
    private
    int[] indexList;

    /** Chains of records derived from the same parent record; negative entries are reversed. */
    private
    int[] mirror;

    /** Chains of islands derived from the same parent island. */
    private
    int[] links;

    /** Translation tables from parent positions to positions in this tile. */
    private
    IntList tables[];

    /**
     * Slot 1, cached by onLoaded: array 0 holds a boolean per position and arrays 1..dimension
     * hold the coordinates that buildBounds reads.
     */
    private
    DataBlock firstData;

    /**
     * Slot 3, cached by onLoaded: arrays 0 and 1 hold the 1-based end point references, array 2
     * the cumulative end offsets and arrays 3 on the point offsets per dimension.
     */
    private
    DataBlock secondData;

    /**
     * Slot 6, cached by onLoaded: array 0 holds end offsets, array 1 record references into
     * secondData and array 2 orientation flags.
     */
    private
    DataBlock islandData;
}
