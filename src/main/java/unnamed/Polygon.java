/*
 * Fills a polygon given as interleaved x,y ints, read through an offset and length window over a
 * shared array. fill copies the points and holes into a new Polygon, then triangulate repeatedly
 * picks a corner. If another vertex lies inside that corner's triangle, it splits the polygon
 * along the diagonal to the farthest such vertex. The smaller piece is filled recursively, and the
 * larger one stays in the same object, often rewritten in place. Otherwise it fills the corner
 * triangle with Graphics.fillTriangle and removes the corner vertex. Filling stops once two
 * vertices remain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Polygon {
    private              int[]              points;       // [x1, y1, x2, y2, x3, y3, ...]
    /**
     * Index in points of vertex 0's x; the split step advances it to narrow the window without
     * copying.
     */
    private              int                offset;
    /**
     * Counts ints, two per vertex; vertexCount halves it, so an odd value ignores the last int.
     */
    private              int                length;
    private final        Vector             holes = new Vector();

    static {
        new Vector();
    }

    private Polygon(int[] points) {
        this.points     = points;
        this.offset     = 0;
        this.length     = points.length;
    }

    /**
     * length is in ints, not vertices.
     */
    public Polygon(int[] points, int length) {
        this.points     = points;
        this.offset     = 0;
        this.length     = length;
    }

    /**
     * Null hole arrays are dropped.
     */
    private Polygon(int[] points, int[][] holes) {
        this(points);
        int i;
        for ( i = 0; i < holes.length; i++ )
            if ( holes[i] != null )
                this.holes.addElement(holes[i]);
    }

    /**
     * Shifts every later pair one vertex left. Removing vertex 1 of 4 (length 8) copies ints 4,5
     * to 2,3 and 6,7 to 4,5, giving length 6. Nothing happens when length is 2 or less.
     */
    private void removeVertex(int i) {
        int k;
        if ( this.length > 2 ) {
            for ( k = (i << 1) + 2; k < this.length; k += 2 ) {
                this.points[this.offset + k - 2] = this.points[this.offset + k];
                this.points[this.offset + k - 1] = this.points[this.offset + k + 1];
            }
            this.length -= 2;
        }
    }

    public final void addHole(int[] hole) {
        if ( hole != null ) this.holes.addElement(hole);
    }

    private int getX(int vertex) {
        return this.points[this.offset + (vertex << 1)];
    }

    private int getY(int vertex) {
        return this.points[this.offset + (vertex << 1) + 1];
    }

    private int vertexCount() {
        return this.length / 2;
    }

    /**
     * triangulate overwrites and reslices the arrays it is given, so copying here leaves the
     * caller's points and holes untouched and reusable.
     */
    public final void fill(Graphics g) {
        int[] pts   = new int[ length ];
        System.arraycopy(points, offset, pts, 0, length);
        int[][] clone = new int[holes.size()][];
        for ( int i =0; i < clone.length; i++ ) {
            clone[i] = new int[((int[])holes.elementAt(i)).length];
            System.arraycopy(holes.elementAt(i), 0, clone[i], 0, clone[i].length);
        }
        triangulate(g,new Polygon(pts,clone));
    }

    /**
     * Each continue loop restarts with the remainder left in p after a split; p0 always refers to
     * p.
     */
    private static void triangulate(Graphics g, Polygon p) {
        int                last;
        long               b;
        int                best;
        int                e1,idx,iMax,iMin,t,i0,i1,iA,iB,skip,jMin,jMax,m,dup;
        int                e0_i;
        long               lenSq,len,s0,w0;
        Polygon            p1,p0;
        int[]              ws;

        loop: do {
            t = 0;
            p0 = p;

            dup = 0;
            for( int i = 1; i < p0.vertexCount(); i++)      // check how many duplicates of consequent points exists
                if( p.getX( i -1 ) == p.getX( i ) &&  p.getY( i -1 ) == p.getY( i ) )
                    dup++;
            // Rebuilds the vertex list without consecutive repeats; skip grows as runs of equal
            // points are passed over.
            if( dup != 0 )
            {
                ws = new int[(p.vertexCount()-dup) << 1];
                ws[0] = p.getX( 0 );
                ws[1] = p.getY( 0 );
                skip = 0;

                for( int i = 1; i < ws.length / 2; i++ )
                {
                    while ( ws[ 2* (i-1) ] == p.getX(i+skip) && ws[ 2 * (i-1) + 1 ] == p.getY(i+skip) ) skip++;
                    ws[ i << 1 ] = p.getX(i+skip);
                    ws[ (i << 1) + 1 ] = p.getY(i+skip);
                }
                // Replaces p's own array, since p0 is p.
                p0.points = ws;
                p0.offset = 0;
                p0.length = ws.length;
                while ( ws[0] == ws[p0.length - 2] && ws[1] == ws[p0.length - 1] && p0.length>2 ) p0.length--;
            }

            g.getColor();

            while ( p0.vertexCount() > 2 )		// algorithm will end its operation when only 2 vertices of polygon are left...
            {
                // A removal may have shortened the list below the old search start.
                if ( t >= p0.vertexCount() ) t = 0;

                // look for a corner to cut off, starting where the previous search stopped
                last = t;
                while ( true )
                {
                    // iA and iB are the next two vertices, wrapping: with 5 vertices, last 3 gives
                    // 4 and 0, and last 4 gives 0 and 1.
                    iA           = last + 1;
                    iB           = last + 2;

                    if ( last == p0.vertexCount() - 2 )  iB = 0;

                    if ( last == p0.vertexCount() - 1 )  { iA = 0; iB = 1;}

                    // Each of the four tests accepts the corner at iA when iA is extreme in one
                    // axis against both neighbours and the neighbours are ordered in the other
                    // axis.
                    if ( p0.getY(last) > p0.getY(iB) && p0.getX(last) <= p0.getX(iA) && p0.getX(iB) <= p0.getX(iA) )
                        break;

                    if ( p0.getX(iB) < p0.getX(last) && p0.getY(last) >= p0.getY(iA) && p0.getY(iB) >= p0.getY(iA) )
                        break;

                    if ( p0.getY(iB) > p0.getY(last) && p0.getX(iA) <= p0.getX(last) && p0.getX(iA) <= p0.getX(iB) )
                        break;

                    if ( p0.getX(last) < p0.getX(iB) && p0.getY(iA) >= p0.getY(last) && p0.getY(iA) >= p0.getY(iB) )
                        break;

                    last++;

                    if ( last == p0.vertexCount() ) last = 0;

                    // A full lap with no match gives -1, and the code then falls back to the
                    // corner at vertex 1.
                    if ( last == t ) { last  = -1;  break; }
                }

                t = last;

                if ( last == -1 ) t = 0;

                // e1 is the corner vertex; i0 and i1 are its neighbours, wrapping at both ends.
                e1 = t + 1;

                if ( e1 == p0.vertexCount() ) e1 = 0;

                i0 = e1 - 1;
                i1 = e1 + 1;

                // best stays -1 unless some vertex scores above this floor.
                b = -16777216L;
                best = -1;

                if ( e1 == 0 ) i0 = p0.vertexCount() - 1;

                if ( e1 == p0.vertexCount() - 1 ) i1 = 0;

                // Bounding box of the triangle (i0, e1, i1), used for a cheap rejection before the
                // exact tests.
                iMin = Math.min( Math.min( p0.getX(i0), p0.getX(i1) ), p0.getX(e1) );
                iMax = Math.max( Math.max( p0.getX(i0), p0.getX(i1) ), p0.getX(e1) );
                jMin = Math.min( Math.min( p0.getY(i0), p0.getY(i1) ), p0.getY(e1) );
                jMax = Math.max( Math.max( p0.getY(i0), p0.getY(i1) ), p0.getY(e1) );

                len = FixedMath.quickSqrt( lenSq = ( (long)p0.getX(i1) - p0.getX(i0) ) * ( (long)p0.getX(i1) - p0.getX(i0) ) + ( (long)p0.getY(i1) - p0.getY(i0) ) * ( (long)p0.getY(i1) - p0.getY(i0) ) );
                s0 = FixedMath.fromLong(lenSq);
                // The distance formula below divides by 2*len, so a zero base skips the search and
                // the corner is filled directly.
                if ( len == 0 )
                {
                    idx = -1;
                }
                else
                {
                    // pick the vertex inside the corner triangle best suited as the end of a splitting diagonal
                    for ( m = 0; m < p0.vertexCount(); m++ )
                    {
                        if ( p0.getX(m) < iMin || p0.getX(m) > iMax ||
                                p0.getY(m) < jMin || p0.getY(m) > jMax ) continue;

                        // skip vertices outside the triangle (i0, e1, i1)
                        if ( ( ( (long)p0.getY(e1) - p0.getY(i0) ) * (p0.getX(i1) - p0.getX(i0) ) -
                                ( (long)p0.getY(i1) - p0.getY(i0) ) * (p0.getX(e1) - p0.getX(i0) ) ) *
                                ( ( (long)p0.getY(m) - p0.getY(i0) ) * (p0.getX(i1) - p0.getX(i0) ) -
                                        ( (long)p0.getY(i1) - p0.getY(i0) ) * (p0.getX(m) - p0.getX(i0) ) ) < 0L ) continue;

                        // Same side test against edge e1-i1, then against edge i0-e1; a product of
                        // zero (m on an edge) still passes.
                        if ( ( ( (long)p0.getY(i0) - p0.getY(e1) ) * (p0.getX(i1) - p0.getX(e1) ) -
                                ( (long)p0.getY(i1) - p0.getY(e1) ) * (p0.getX(i0) - p0.getX(e1) ) ) *
                                ( ( (long)p0.getY(m) - p0.getY(e1) ) * (p0.getX(i1) - p0.getX(e1) ) -
                                        ( (long)p0.getY(i1) - p0.getY(e1) ) * (p0.getX(m) - p0.getX(e1) ) ) < 0L ) continue;

                        if ( ( ( (long)p0.getY(i1) - p0.getY(i0) ) * (p0.getX(e1) - p0.getX(i0) ) -
                                ( (long)p0.getY(e1) - p0.getY(i0) ) * (p0.getX(i1) - p0.getX(i0) ) ) *
                                ( ( (long)p0.getY(m) - p0.getY(i0) ) * (p0.getX(e1) - p0.getX(i0) ) -
                                        ( (long)p0.getY(e1) - p0.getY(i0) ) * (p0.getX(m) - p0.getX(i0) ) ) < 0L ) continue;

                        // Law of cosines: the subtracted term is the projection of m-i0 onto the
                        // base, so w0 ends as m's squared distance from line i0-i1. Ignoring
                        // fixed-point scaling, i0 (0,0), i1 (4,0), m (1,3) gives 10 -
                        // ((10+16-18)/8)^2 = 9.
                        w0 = FixedMath.square( FixedMath.fromLong(p0.getX(m)-p0.getX(i0)) ) + FixedMath.square( FixedMath.fromLong(p0.getY(m)-p0.getY(i0)) );
                        w0 = w0 - FixedMath.square( FixedMath.divide( w0 + s0 - (FixedMath.square( FixedMath.fromLong(p0.getX(m)-p0.getX(i1)) ) +
                                FixedMath.square( FixedMath.fromLong(p0.getY(m)-p0.getY(i1)) ) ), 2L * len ) );

                        // The triangle's own vertices cannot be the diagonal's end.
                        if ( b < w0 &&
                                m != i0 && m != i1 && m != e1 )
                        {
                            b = w0;
                            best = m;
                        }
                    }

                    idx = best;
                }

                if ( idx != -1 && p0.vertexCount() > 3 )
                {
                    // split along the diagonal: the smaller piece is triangulated recursively, the larger one stays
                    if ( idx == e1 ) throw new IllegalArgumentException("The supplied vertices is not allowed to be equal!");

                    // After the swap e1 < idx, so vertices e1..idx form the inside piece and 0..e1
                    // plus idx..n-1 form the outside piece.
                    if ( e1 > idx ) { e0_i = e1; e1 = idx; idx  = e0_i; }

                    // Compares the vertices strictly between the ends on each side. With n 10, e1
                    // 1, idx 8, the outside piece (0,1,8,9) is smaller, so it is copied to ws and
                    // p0 becomes the window over vertices 1..8.
                    if ( p0.vertexCount() + e1 - idx - 1 < idx - e1 - 1 )
                    {
                        ws = new int[ (p0.vertexCount() + e1 - idx - 1 + 2) << 1 ];
                        for ( e0_i = 0; e0_i < e1 + 1; e0_i++ )
                        {
                            ws[e0_i << 1 ] = p0.getX(e0_i);
                            ws[1 + ( e0_i << 1 ) ] = p0.getY(e0_i);
                        }
                        for ( e0_i = idx; e0_i < p0.vertexCount(); e0_i++ )
                        {
                            ws[(e0_i - idx + e1 + 1) << 1 ] = p0.getX(e0_i);
                            ws[1 + ((e0_i - idx + e1 + 1) << 1 ) ] = p0.getY(e0_i);
                        }
                        p0.offset += e1 << 1;
                        p0.length = (idx - e1 - 1 + 2) << 1;
                        p1 = new Polygon(ws);
                    }
                    else
                    {
                        // Otherwise the inside piece is copied out. With n 10, e1 2, idx 5, p0
                        // keeps 0,1,2,5..9, or 8 vertices.
                        ws = new int[ (idx - e1 - 1 + 2) << 1 ];
                        for (e0_i = e1; e0_i < idx + 1; e0_i++ )
                        {
                            ws[(e0_i - e1) << 1 ] = p0.getX(e0_i);
                            ws[1 + ((e0_i - e1) << 1 ) ] = p0.getY(e0_i);
                        }
                        // Targets lie left of their sources because idx is never next to e1, so
                        // copying forward does not overwrite unread values.
                        for ( e0_i = idx; e0_i < p0.vertexCount(); e0_i++ )
                            p0.points[ p0.offset + ((e0_i - idx + e1 + 1) << 1 ) ] = p.getX(e0_i);

                        for ( e0_i = idx; e0_i < p0.vertexCount(); e0_i++ )
                            p0.points[1 + p0.offset + ((e0_i - idx + e1 + 1) << 1 ) ] = p.getY(e0_i);

                        p0.length = (p0.vertexCount() + e1 - idx - 1 + 2) << 1;
                        p1 = new Polygon(ws);
                    }

                    // Recursing only on the smaller piece halves the work at each level, bounding
                    // the depth.
                    triangulate(g, p1);

                    continue loop;
                }
                else
                {
                    // The three cases pick the neighbours of e1 with wraparound at either end.
                    if ( e1 == 0 )     g.fillTriangle( p0.getX(0), p0.getY(0), p0.getX(p0.vertexCount()-1), p0.getY(p0.vertexCount()-1), p0.getX(1), p0.getY(1));
                    else if ( e1 == p0.vertexCount() - 1 )
                        g.fillTriangle( p0.getX(e1), p0.getY(e1), p0.getX(e1 - 1), p0.getY(e1 - 1), p0.getX(0), p0.getY(0));
                    else
                        g.fillTriangle( p0.getX(e1), p0.getY(e1), p0.getX(e1 - 1), p0.getY(e1 - 1), p0.getX(e1 + 1), p0.getY(e1 + 1));

                    p0.removeVertex(e1);
                }
            }
            return;
        }
        while ( true );
    }
}
