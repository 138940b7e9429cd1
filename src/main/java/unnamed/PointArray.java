/*
 * Stores count points of dimension ints each, packed in one flat array, with point i at
 * data[i*dimension] onward. The no-argument constructor starts empty with dimension 1; the int
 * constructor uses dimension 2 and allocates that many points. setCount and appendPoint grow the
 * buffer and keep existing points, but never shrink it. Built on this are point and coordinate
 * access, range copies, in-place reversal, an even-odd point-in-polygon test and a per-axis
 * bounding box.
 */
package unnamed;

public final class PointArray
{
    private int[] data;
    private int count;
    private int dimension;
    /**
     * A shared zero-length array lets new instances allocate nothing until they are first sized.
     */
    private static int[] EMPTY_DATA;
    
    public PointArray() {
        this.data = PointArray.EMPTY_DATA;
        this.dimension = 1;
        this.count = 0;
    }
    
    public PointArray(final int count) {
        this.data = PointArray.EMPTY_DATA;
        this.dimension = 2;
        this.setCount(count);
    }
    
    public final int getCount() {
        return this.count;
    }
    
    /**
     * Grows to exactly count*dimension ints and copies over the current points. A smaller count
     * keeps the buffer and only lowers count.
     */
    public final void setCount(final int count) {
        if (count * this.dimension > this.data.length) {
            final int[] data = new int[count * this.dimension];
            System.arraycopy(this.data, 0, data, 0, this.count * this.dimension);
            this.data = data;
        }
        this.count = count;
    }
    
    /**
     * n2 is a capacity hint, raised to at least n, and is used only when growth is needed. With
     * dimension 2, n=5, n2=20 and a 4-int buffer, 40 ints are allocated and then count is set to
     * 5.
     */
    final void setCountWithCapacity(final int n, int n2) {
        if (n2 < n) {
            n2 = n;
        }
        if (n * this.dimension > this.data.length) {
            this.setCount(n2);
        }
        this.count = n;
    }
    
    public final int getDimension() {
        return this.dimension;
    }
    
    public final void setDimension(final int dimension) {
        if (this.dimension <= 0) {
            throw new IllegalArgumentException("Invalid dimension in PointArray. Must be >0.");
        }
        // count drops to 0, so old data is never read under the new stride, but the buffer itself
        // is kept.
        this.count = 0;
        this.dimension = dimension;
    }
    
    /**
     * The caller's array must hold at least dimension ints; it is filled and returned.
     */
    public final int[] getPoint(final int n, final int[] array) {
        for (int i = 0; i < this.dimension; ++i) {
            array[i] = this.data[n * this.dimension + i];
        }
        return array;
    }
    
    public final void setPoint(final int n, final int[] array) {
        for (int i = 0; i < this.dimension; ++i) {
            this.data[n * this.dimension + i] = array[i];
        }
    }
    
    /**
     * Note the argument order here, (component, point), which is the reverse of setComponent's
     * (point, component).
     */
    private int getComponent(final int n, final int n2) {
        return this.data[n2 * this.dimension + n];
    }
    
    /**
     * Copies n2 points starting at point n into the target's start. The target takes this array's
     * dimension and count n2, since setDimension clears its count before setCount grows it.
     */
    final void copyPointsTo(final int n, final int n2, final PointArray pointArray) {
        pointArray.setDimension(this.dimension);
        pointArray.setCount(n2);
        System.arraycopy(this.data, this.dimension * n, pointArray.data, 0 * this.dimension, this.dimension * n2);
    }
    
    /**
     * No resizing happens here: n2 points from source point n land at this array's point n3, with
     * this array's dimension used for both sides.
     */
    final void copyPointsFrom(final PointArray pointArray, int n, final int n2, int n3) {
        System.arraycopy(pointArray.data, this.dimension * n, this.data, this.dimension * n3, n2 * this.dimension);
    }
    
    final void appendPoint() {
        final int count = this.count;
        if (this.data.length < this.count * this.dimension + this.dimension) {
            // Grows the capacity to count*4/3 + 3 points, for example 6 → 11 and 0 → 3. setCount
            // briefly sets count to that capacity, which the next line replaces with old count +
            // 1.
            this.setCount((this.count << 2) / 3 + 3);
        }
        this.count = count + 1;
    }
    
    /**
     * Writes only the first two components, so it assumes dimension is at least 2.
     */
    final void addPoint(final int n, final int n2) {
        this.appendPoint();
        this.setX(this.count - 1, n);
        this.setY(this.count - 1, n2);
    }
    
    /**
     * Reverses the order of the n2 points starting at point n by swapping whole points, outermost
     * pair first. With an odd n2 the middle point stays put.
     */
    final void reversePoints(final int n, final int n2) {
        for (int i = 0; i < n2 / 2; ++i) {
            int n3 = (n + i) * this.dimension;
            int n4 = (n + n2 - 1 - i) * this.dimension;
            for (int j = 0; j < this.dimension; ++j) {
                final int n5 = this.data[n3];
                this.data[n3] = this.data[n4];
                this.data[n4] = n5;
                ++n3;
                ++n4;
            }
        }
    }
    
    public final void setComponent(final int n, final int n2, final int n3) {
        this.data[this.dimension * n + n2] = n3;
    }
    
    public final int getX(final int n) {
        return this.data[this.dimension * n];
    }
    
    public final void setX(final int n, final int n2) {
        this.data[this.dimension * n] = n2;
    }
    
    public final int getY(final int n) {
        return this.data[this.dimension * n + 1];
    }
    
    public final void setY(final int n, final int n2) {
        this.data[this.dimension * n + 1] = n2;
    }
    
    public final int[] getData() {
        return this.data;
    }
    
    /**
     * Even-odd ray casting: it toggles for each edge that crosses the horizontal line through the
     * point to the right of it, starting with the edge from the last point to the first. It needs
     * at least one point. In the square (0,0),(10,0),(10,10),(0,10), point (5,5) crosses only the
     * right edge at x=10, so the result is true.
     */
    final boolean containsPoint(final int[] array) {
        final int n = array[0];
        final int n2 = array[1];
        boolean b = false;
        int x = this.getX(this.count - 1);
        int y = this.getY(this.count - 1);
        for (int i = this.count, j = 0; j < i; ++j) {
            final int x2 = this.getX(j);
            int y2;
            // The half-open y test keeps a vertex from counting twice and guarantees y != y2
            // before the division. The crossing x is truncated by integer division.
            if (((y2 = this.getY(j)) <= n2 && n2 < y || y <= n2 && n2 < y2) && n < (x - x2) * (n2 - y2) / (y - y2) + x2) {
                b = !b;
            }
            x = x2;
            y = y2;
        }
        return b;
    }
    
    /**
     * Writes the per-axis minimum into array and the maximum into array2, each at least dimension
     * long. With no points both arrays are left untouched.
     */
    final void computeBounds(final int[] array, final int[] array2) {
        final int count;
        if ((count = this.count) == 0) {
            return;
        }
        for (int i = 0; i < this.dimension; ++i) {
            array[i] = this.getComponent(i, 0);
            array2[i] = this.getComponent(i, 0);
        }
        for (int j = 1; j < count; ++j) {
            for (int k = 0; k < this.dimension; ++k) {
                int component;
                if ((component = this.getComponent(k, j)) < array[k]) {
                    array[k] = component;
                }
                if (component > array2[k]) {
                    array2[k] = component;
                }
            }
        }
    }
    
    static {
        PointArray.EMPTY_DATA = new int[0];
    }
}
