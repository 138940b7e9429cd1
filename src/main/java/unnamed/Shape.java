/*
 * Coordinate arrays plus an origin; dispatch does nothing unless overridden.
 */
package unnamed;

public class Shape {
    int[] xs;
    int[] ys;
    short originX;
    short originY;

    public void dispatch() {
    }
}
