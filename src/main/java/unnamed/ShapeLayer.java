/*
 * Draws a cursor's items as filled polygons in screen coordinates. For each accepted item, the
 * item writes its points into a PointArray and its ring end indices into an IntList. The outer
 * ring and each later ring are projected through project and handed to Polygon.fill. The fill
 * colour is the layer colour unless setColorFor has created a per-item SlotTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShapeLayer extends MapLayer {
    public int    color;
    /**
     * Stays null until setColorFor creates it with the layer colour as its default.
     */
    private SlotTable colors          = null;

    public ShapeLayer(GeoDatabase data, String name, String name2, LookupTable filter, int color) {
        super(data, name, name2, filter);
        this.color  = color;
    }

    public ShapeLayer(String name, LookupTable filter) {
        super(name, filter);
    }

    public final void setColorFor(String value) {
        if (this.colors == null )
            this.colors = new SlotTable(new Integer(this.color));

        this.colors.bindSlot(this.data.resolve(this.name2), value);
    }

    /**
     * Dereferences colors, so calling it before setColorFor throws NullPointerException.
     */
    public final void pickOne(int key, int value) {
        this.colors.setSlot(key, new Integer(value));
    }

    public final void         render(Graphics g,AbstractCursor cur) {
        // A null cursor draws nothing.
        if ( cur == null )   return;

        synchronized (LOCK) {
            int[]  out1;
            int[]  wsL1;
            int[]  wsL2;
            int[]  dist;
            int[]  prev;

            // Room for 10 points; grown when an item needs more, and reused across items.
            out1   = new int[20];

            AbstractPainter item = cur.getCurrent();
            PointArray   stor;
            IntList      sp;
            Polygon      p;
            int          hole_no,hole_e;

            stor = new PointArray();
            sp   = new IntList();

            try {
                // The try wraps the whole loop, so any caught exception also stops drawing the
                // remaining items.
                while (cur.accepts(item)) {
                    item.setStyleFor(stor,sp);

                    if ( out1.length < stor.getCount() << 1 )
                        out1 = new int[ stor.getCount() << 1 ];

                    wsL1   = out1;
                    // Two-int scratch that project fills with one point's screen x,y.
                    wsL2   = new int[2];

                    // outer ring
                    for ( int j = 0; j < sp.data[0]; j++) {
                        project(stor.getX(j),stor.getY(j),wsL2);
                        wsL1[j<<1]      = wsL2[0];
                        wsL1[1+(j<<1)]  = wsL2[1];
                    }

                    // sp.data[0] is the outer ring's point count. Polygon length counts ints, so
                    // it is doubled. fill copies the array before changing it, so out1 can be
                    // reused for the next item.
                    p = new Polygon(wsL1,sp.data[0] << 1 );
                    // holes, each taken in reverse order
                    for ( int i = 1; i < sp.size; i++ ) {
                        // sp holds cumulative end indices: hole i covers points data[i-1] through
                        // data[i]-1.
                        hole_no  = sp.data[i-1]; hole_e  = sp.data[i]-1;
                        dist     = new int[2];
                        prev     = new int[(hole_e - hole_no + 1) << 1];

                        // Each point lands at j - hole_no, so prev keeps the stored point order
                        // whichever way the loop runs.
                        for ( int j = hole_e; j >= hole_no; j--) {
                            project(stor.getX(j),stor.getY(j),dist);
                            prev[2*(j-hole_no)]    = dist[0];
                            prev[2*(j-hole_no)+1]  = dist[1];
                        }
                        p.addHole(prev);
                    }

                    // With a colour table, the item's slot value must be an Integer.
                    g.setColor(this.colors != null ? ((Integer)colors.getSlot(item)).intValue() : this.color);
                    p.fill(g);
                }
            } catch (RuntimeFailure e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
    }
}
