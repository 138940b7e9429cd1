/*
 * Builds fixed visiting orders over pairs of indices into two coordinate lists, each pair having a
 * weight equal to the sum of its two offsets. The constructor stores the four arrays and
 * immediately fills the parallel byte arrays indX and indY, so every instance is complete once
 * built. TABLE_B and TABLE_C are separate instances built from the same arrays.
 */
package unnamed;

public final class IndexTable {
    final int[]     xs, ys;
    private int[]   offX, offY;
    byte[]  indX,indY;

    private static final int[]      A_XS  = { -4, -2, 0 };
    private static final int[]      A_OFFX  = { -1, -2, 0 };
    private static final int[]      A_YS = {  5,  3, 0 };
    private static final int[]      A_OFFY  = { -3, -1, 0 };

    private static final int[]      B_XS  = { -3, -2, -1 };
    private static final int[]      B_OFFX  = { -2,  0, -2 };
    private static final int[]      B_YS= {  4,  2,  0 };
    private static final int[]      B_OFFY = { -2,  0, -1 };

    public static IndexTable  TABLE_A = new IndexTable(A_XS,A_YS,A_OFFX,A_OFFY);
    public static IndexTable  TABLE_B = new IndexTable(B_XS,B_YS,B_OFFX,B_OFFY);
    public static IndexTable  TABLE_C = new IndexTable(B_XS,B_YS,B_OFFX,B_OFFY);

    private IndexTable(int[] xs,int[] ys,int[] offX,int[] offY) {
        this.xs = xs; this.offX = offX; this.ys = ys; this.offY = offY;

        buildTables();
    }

    // orders all (x, y) index pairs by descending offX + offY
    private void buildTables() {
        // One slot per (x, y) pair; indices are stored as bytes, so each list must stay within
        // byte range.
        int sz = xs.length * ys.length;
        indX = new byte[sz];
        indY = new byte[sz];
        int id = 0;
        int min;
        // Starting at Integer.MAX_VALUE makes the first min call return the overall largest sum.
        int min_last = Integer.MAX_VALUE;

        while ( id < sz ) {
            // Each pass takes the next lower distinct sum and appends every pair with that sum in
            // j-then-i order. With the A arrays the first sum is 0 (pair 2,2), then -1 (pairs 0,2
            // and 2,1).
            min = IndexTable.min(this,min_last);
            min_last = min;

            for ( int j = 0; j < xs.length; j++ )
                for( int i = 0;i < ys.length; i++ )
                    if ( offX[j] + offY[i] == min ) {
                        this.indX[id]  = (byte) j;
                        this.indY[id++]  = (byte) i;
                    }
        }
    }

    // largest offset sum below the limit
    private static int min(IndexTable table,int limit) {
        // Returned unchanged when no sum lies below the limit; buildTables stops before that
        // happens because all sz slots are filled by then.
        int b = Integer.MIN_VALUE;
        int v;
        for ( int j = 0; j < table.xs.length; j++ )
            for( int i = 0;i < table.ys.length; i++ )
                if ( (v=(table.offX[j] + table.offY[i])) < limit && v > b )
                    b = v;
        return b;
    }
}
