/*
 * Runs update and paint passes over a GeoMap's overlays, plus static integer geometry helpers.
 * Each pass walks container.overlays and keeps only components whose isTopLevel matches the
 * requested layer. It then gates each one on enabled or visible, depending on the second flag, and
 * calls update or paint. paint runs an update pass and then a paint pass over the non-top-level,
 * visible components. The helpers cover squared point-to-line distance, inclusive rectangle
 * overlap and element-wise arithmetic on int vectors.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Graphics;

public final class ComponentManager
{
    EventSink listener;
    GeoMap container;
    
    ComponentManager(final GeoMap container, final EventSink listener) {
        this.container = container;
        this.listener = listener;
    }
    
    final boolean paint(final Graphics graphics) {
        this.updateComponents(false, false);
        return this.paintComponents(graphics, false, false);
    }
    
    /**
     * b picks the layer, comparing it with isTopLevel. b2 switches the gate from visible to
     * enabled and is also passed on to update.
     */
    final void updateComponents(final boolean b, final boolean b2) {
        final Enumeration elements = this.container.overlays.elements();
        try {
            while (elements.hasMoreElements()) {
                final Component component;
                if ((component = (Component)elements.nextElement()).isTopLevel() != b) {
                    continue;
                }
                if (b2) {
                    if (!component.enabled) {
                        continue;
                    }
                }
                else if (!component.visible) {
                    continue;
                }
                component.update(b2, this.container, this.listener);
            }
        }
        catch (NoSuchElementException ex) {}
    }
    
    /**
     * Components that fail the gate or are not paintable get reset instead of paint. The result
     * starts true and turns false once any painted component has finished set.
     */
    final boolean paintComponents(final Graphics graphics, final boolean b, final boolean b2) {
        final Enumeration elements = this.container.overlays.elements();
        boolean b3 = true;
        try {
            while (elements.hasMoreElements()) {
                final Component component;
                if ((component = (Component)elements.nextElement()).isTopLevel() != b) {
                    continue;
                }
                final boolean b4 = b2 ? component.enabled : component.visible;
                if (!component.paintable || !b4) {
                    component.reset();
                }
                else {
                    component.paint(graphics);
                    if (!component.finished) {
                        continue;
                    }
                    b3 = false;
                }
            }
        }
        catch (NoSuchElementException ex) {}
        return b3;
    }
    
    public ComponentManager() {
    }
    
    /**
     * Projects point (n,n2) onto the infinite line through (n3,n4) and (n5,n6) and returns the
     * squared distance to that foot. The projection is not clamped to the segment. Example: point
     * (0,5) and line (0,0)-(10,0) give dot 0, length² 100, foot (0,0) and a result of 25. Two
     * equal points give a zero length and throw an Error.
     */
    public static int distanceSquaredToLine(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = n5 - n3;
        final int n8 = n6 - n4;
        int n9 = (n - n3) * n7 + (n2 - n4) * n8;
        int n10;
        if ((n10 = n7 * n7 + n8 * n8) == 0) {
            throw new Error("Points does not form a line");
        }
        // scale down to keep the projection products within int range
        while (Math.abs(n9) > 36863 && Math.abs(n10) > 1) {
            n9 /= 2;
            // Both are halved together, and the loop ends once the divisor's magnitude is 1, so
            // it never reaches zero.
            n10 /= 2;
        }
        final int n11 = n3 + n7 * n9 / n10;
        final int n12 = n4 + n8 * n9 / n10;
        final int n13 = n - n11;
        final int n14 = n2 - n12;
        return n13 * n13 + n14 * n14;
    }
    
    /**
     * The first rectangle spans (n,n2)-(n3,n4) and the second spans (n5,n6)-(n7,n8), each given as
     * min then max corner. The comparisons are inclusive, so rectangles that only touch at an edge
     * count as intersecting.
     */
    public static boolean rectsIntersect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return n <= n7 && n3 >= n5 && n2 <= n8 && n4 >= n6;
    }
    
    /**
     * These vector helpers size the result from the first array, so the second array must be at
     * least as long.
     */
    public static int[] subtract(final int[] array, final int[] array2) {
        final int[] array3 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            array3[i] = array[i] - array2[i];
        }
        return array3;
    }
    
    public static int[] add(final int[] array, final int[] array2) {
        final int[] array3 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            array3[i] = array[i] + array2[i];
        }
        return array3;
    }
    
    public static int[] scale(final int[] array, final int n) {
        final int[] array2 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = array[i] * n;
        }
        return array2;
    }
    
    public static int[] divide(final int[] array, final int n) {
        final int[] array2 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            // Integer division truncates toward zero, and n = 0 throws ArithmeticException.
            array2[i] = array[i] / n;
        }
        return array2;
    }
    
    /**
     * The sum of squares is built in int, so large components can overflow.
     */
    public static int squaredLength(final int[] array) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            n += array[i] * array[i];
        }
        return n;
    }
}
