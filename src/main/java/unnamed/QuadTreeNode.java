/*
 * Spatial index node that is loaded from a dataset schema and answers region queries. When a child
 * record starts at schema.padding on a grid schema, onChildRead copies its bounds into the schema
 * reader's ranges and may set the schema's levels. onLoaded then takes the coordinate table from
 * the field at schema.pageSize and picks the depth limit. The tree table's row j+1 holds a child
 * slot plus one in column 0 and a pointer to a coordinate row in column 1; columns 2 and 3 of rows
 * pointer-1 and pointer hold a child's lower and upper x and y. Both query paths hold the schema
 * monitor and the header lock: search gathers loaded nodes that cover enough of the query, and
 * queryRegion gathers keys for children that are not yet loaded.
 */
package unnamed;

public class QuadTreeNode extends Cluster
{
    /**
     * Sized by dataset.numLevels, but onChildRead writes indices 0 and 1, so that path needs
     * numLevels of at least 2.
     */
    protected int xRange[];
    protected int yRange[];
    private ClassTable tree;

    /**
     * Starts at dataset.detailBias; onLoaded overrides it on grid schemas, and searchNodes, search
     * and collectMatches all stop when the requested depth reaches it.
     */
    protected int maxDepth;

    public QuadTreeNode( GeoDataset dataset )
    {
        super( dataset );
        maxDepth = dataset.detailBias;
        xRange = new int[dataset.numLevels];
        yRange = new int[dataset.numLevels];
    }

    void onChildRead( int index ) throws ServiceException
    {
        // Only a record whose class starts at schema.padding, on a grid schema, carries dataset
        // info; all other child records are left alone.
        if( (properties[index]).classInfo.getStart() == schema.padding && schema.hasGrid() )
        {
            ClassTable info;
            int tx[] = ( int[] ) ( info = properties[index]).data[0];
            // Needs at least five ints (x min, y min, x max, y max, label); fewer ints throw
            // ServiceException.
            if( info.lengths[ 0 ] < 5 )
                throw new ServiceException( "Data format error, missing dataset info items." );
            
            // The ranges are written into schema.reader, which need not be this node.
            QuadTreeNode me = ( QuadTreeNode ) schema.reader;

            me.xRange[ 0 ] = tx[ 0 ];
            me.xRange[ 1 ] = tx[ 2 ];
            me.yRange[ 0 ] = tx[ 1 ];
            me.yRange[ 1 ] = tx[ 3 ];
            String label = Integer.toString( tx[ 4 ] );

            // With nine or more values, tx[5..6] become offsets and tx[7..8] steps. A tenth value,
            // if present, is the depth, so exactly nine values give depth 0.
            if( info.lengths[ 0 ] >= 9 )
            {
                int offsets[] = new int[ 2 ];
                int steps[] = new int[ 2 ];
                offsets[0] = tx[5];
                offsets[1] = tx[6];
                steps[0] = tx[7];
                steps[1] = tx[8];
                int depth = 0;
                if (info.lengths[0] > 9)
                    depth = tx[9];
                
                schema.setLevels(2, 0, offsets, steps, depth);
            }
            // Dropping the data array once it has been copied means the record's ints are not held
            // twice.
            info.data = null;
        }
    }

    void onLoaded()
    {
        // The table must be set here before any query, since every corner and overlap lookup reads
        // it.
        tree = getFieldValue( schema.pageSize );
        if( schema.hasGrid() )
        {
            // On a grid schema, a node with no children gets maxDepth 0, so search at depth 0
            // returns it at once without walking the table.
            if( children.length > 0 )
                maxDepth = 99;
            else maxDepth = 0;
        }
    }

    /**
     * Follows row index+1's pointer to a coordinate row and returns its x and y. getPrevCorners
     * reads the row before it, and the two rows together are the lower and upper corners that
     * overlaps and collectMatches use.
     */
    protected final void getNodeCorners( int index, int x[] )
    {
        int id = tree.getInt( index + 1, (short) 1 );
        int x0 =  tree.getInt( id, (short) 2 );
        int y0 =  tree.getInt( id, (short) 3 ) ;
        x[ 0 ] = x0;
        x[ 1 ] = y0;
    }

    protected final void getPrevCorners( int index, int x[] )
    {
        int id = tree.getInt( index + 1, (short) 1 );
        int x0 =  tree.getInt( id - 1, (short) 2 );
        int y0 =  tree.getInt( id - 1, (short) 3 ) ;
        x[ 0 ] = x0;
        x[ 1 ] = y0;
    }
    
    protected final int getDataLength()
    {
        // Returns the number of levels the range arrays were sized for, not how many values were
        // filled in.
        return xRange.length;
    }

    protected final int getMaxDepth()
    {
        return maxDepth;
    }

    protected final void setMaxDepth( int depth )
    {
        maxDepth = depth;
    }

    private boolean searchNodes( int tag, int[] min, int[] max, ObjectList v4 )
    {
        // Becomes false once this node has an overlapping slot with no loaded child. The results
        // of the recursive calls are not used, so the return value covers only this node's own
        // slots.
        boolean found = true;
        if( maxDepth <= tag )
            return true;
        for( int i = 0; i < children.length; i++ )
        {
            if( children[i] == null && overlaps( min, max, i ) )
            {
                // tileX and tileY come from getFieldValue and getFieldType for slot i, and extentX
                // keeps the slot index so the key can be matched back to this layer.
                TileKey key = new TileKey();
                key.tileX = getFieldValue( i );
                key.tileY = getFieldType( i );
                key.layer = this;
                key.extentX = i;
                v4.add( key );
                found = false;
            }
        }
        if( tag < maxDepth - 1 )
        {
            for( int i = 0; i < children.length; i++ )
            {
                // Column 0 holds the child slot plus one, so subtracting 1 gives the index into
                // children.
                int k = tree.getInt( i + 1, (short)0 ) - 1;
                if( children[ (short) k ] != null && overlaps( min, max, i ) )
                    ((QuadTreeNode) children[k]).searchNodes( tag, min, max, v4 );
            }
        }
        return found;
    }

    protected final int[] getYRange()
    {
        return yRange;
    }

    protected final int[] getXRange()
    {
        return xRange;
    }

    final boolean search( ObjectList v1, int depth, int minXY[], int maxXY[], int threshold, ObjectCache cache, int coverage[] )
    {
        // A depth deeper than this node allows returns false without taking any lock.
        if( depth > maxDepth )
            return false;
    
        boolean result = false;
        synchronized( schema )
        {//need to obtain the appropriate lock
            // The header lock is taken for the schema while the schema monitor is held, the same
            // order queryRegion uses.
            schema.header.getLock().lock( schema );
            ObjectList pending = new ObjectList();
            pending.add( this );
            coverage[ 0 ] = 100;
            // The width times height is done in long, so a 100000 by 100000 query (10^10) does not
            // overflow int.
            long queryArea = (long) (maxXY[ 0 ] - minXY[ 0 ]) * (maxXY[ 1 ] - minXY[ 1 ]);
            long leafCoverage = 0;
    
            result = collectMatches( v1, pending, depth, minXY, maxXY, queryArea, leafCoverage, threshold, cache, coverage );
        }
        return result;
    }

    //*NOT* declared as synchronized
    private boolean collectMatches( ObjectList v6, ObjectList v7, int tag, int[] v3, int[] v4, long sa, long leaf,
            int threshold, ObjectCache rs, int minCoverage[] )
    {
        // Works one level of nodes (v7) at a time. Once the first node's maxDepth equals the tag,
        // the whole level is taken as the result: each node's context is released through the
        // cache and the node is added to v6.
        if( ((QuadTreeNode) v7.items[0]).maxDepth == tag )
        {
            for( int i = 0; i < v7.size; i++ )
            {
                QuadTreeNode cl = (QuadTreeNode)v7.items[ i ];
                cl.context = rs.release( cl.context );
                v6.add( cl );
            }
            return true;
        }
        long overlap = 0;
        int noOverlap = 0;
        ObjectList next = new ObjectList();
        for( int i = 0; i < v7.size; i++ )
        {
            long ldelta = 0;
            QuadTreeNode node = (QuadTreeNode) v7.items[ i ];
            // Each row clips a child rectangle against the query v3..v4. For example, query
            // (0,0)-(10,10) and child (5,5)-(20,20) clip to 5..10 in both axes, giving an overlap
            // of 25.
            for( int j = 0; j < node.tree.lengths[0]; j++ )
            {
                //0 is the child slot plus one
                //1 is the pointer to the coordinate range
                //2 is the x min
                //3 is the y min
                short slot = (short) (node.tree.getInt( j+1, (short)0 ) - 1);
                QuadTreeNode cl = (QuadTreeNode) node.children[slot];
                
                long obounds = 0;
                int x, y, x1, y1;
                int pstart = node.tree.getInt( j+1, (short)1);
                
                x = node.tree.getInt( pstart  - 1, (short)2);
                y = node.tree.getInt( pstart - 1, (short)3);
                x1 = node.tree.getInt( pstart, (short)2);
                y1 = node.tree.getInt( pstart , (short)3);
                
                int nminx, nminy, nmaxx, nmaxy;
                nminx = Math.max(v3[0],x);
                nminy = Math.max(v3[1],y);
                nmaxx = Math.min(v4[0],x1);
                nmaxy = Math.min(v4[1],y1);
                if (nmaxx > nminx && nmaxy > nminy)
                {
                    obounds = (long) (nmaxx - nminx) * (nmaxy - nminy);
                } else if (v3[0] >= x && v3[0] < x1 && v3[1] >= y && v3[1] < y1)
                {
                    obounds = 1;
                }
                
                overlap += obounds;
                // Loaded children that overlap go on to the next level. The overlap of unloaded
                // children adds to leaf, the part of the query that no loaded data covers.
                if( cl != null )
                {
                    if (obounds > 0)
                        next.add( cl );
                } else
                {
                    ldelta += obounds;
                }
            }
            leaf += ldelta;
        }
        if (overlap == 0) noOverlap = 1;

        int progress;
        // Progress is the percentage of the query area not covered by unloaded children: sa 100
        // and leaf 25 give 75. A zero-area query counts as 100 so there is no division by zero.
        if (sa == 0)
            progress = 100;
        else
            progress = (int)(100 * (sa - leaf) / sa);
        // The search stops at this level when coverage is below the threshold or no loaded child
        // overlaps. The current level is then returned, and true only if something in it
        // overlapped.
        if( progress < threshold || next.size == 0 )
        {
            for( int i = 0; i < v7.size; i++ )
            {
                QuadTreeNode cl = (QuadTreeNode) v7.items[i];
                cl.context = rs.release( cl.context );
                v6.add( cl );
            }
            if (noOverlap == 0)
                return true;
            else
                return false;
        }
        // Before going deeper, progress+1 is stored, capped at 100, so progress 100 stores 100
        // rather than 101.
        minCoverage[0] = progress + 1;
        if (minCoverage[0] > 100) minCoverage[0] = 100;
        // The deeper level inherits the tag and the leaf total built so far. This level's contexts
        // are released but its nodes are not added, and the result is true only if the deeper call
        // succeeded and this level overlapped.
        boolean deeper = collectMatches( v6, next, tag, v3, v4, sa, leaf, threshold, rs, minCoverage );
        for( int i = 0; i < v7.size; i++ )
        {
            QuadTreeNode cl = (QuadTreeNode) v7.items[i];
            cl.context = rs.release( cl.context );
        }
        if (deeper && noOverlap == 0)
            return true;
        else
            return false;
    }

    private boolean overlaps( int min[], int max[], int i )
    {
        int id = tree.getInt( i + 1, (short) 1  );
        int x0 =  tree.getInt( id - 1, (short) 2 );
        int y0 =  tree.getInt( id - 1, (short) 3 ) ;
        int x1 =  tree.getInt( id, (short) 2 );
        int y1 =  tree.getInt( id, (short) 3 ) ;
        // The comparisons are strict, so touching edges do not count: a child spanning x 0..10
        // does not overlap a query whose min x is 10.
        if( x0 < max[ 0 ] && x1 > min[ 0 ] && y0 < max[ 1 ] && y1 > min[ 1 ] )
            return true;
        
        return false;
    }

    protected final boolean queryRegion( int depth, int min[], int max[], Extent extent )
    {
        ObjectList v4 = new ObjectList();
        synchronized( schema )
        {
            schema.header.getLock().lock( schema );
            // The keys for unloaded overlapping children are handed to the header lock's search
            // along with the extent. The returned flag comes from searchNodes alone.
            boolean result = searchNodes( depth, min, max, v4 );
            schema.header.getLock().search( v4, depth, min, max, extent );
            return result;
        }
    }

    Cluster createChild( int index, GeoDataset schema )
    {
        // The child shares this node's dataset. Offset and stride are set from computeRange only
        // when the child's type read from the field equals this node's type.
        Cluster cl = new QuadTreeNode( schema );
        cl.type = getFieldValue( index );
        if( cl.type == type )
        {
            int tx[] = computeRange( index );
            cl.offset = tx[ 0 ];
            cl.stride = tx[ 1 ];
        }
        return cl;
    }
}
