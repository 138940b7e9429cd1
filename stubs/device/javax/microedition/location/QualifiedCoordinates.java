/*
 * Stand-in for the JSR-179 device API (javax.microedition.location), which no registry serves:
 * only the members that the program calls.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    public QualifiedCoordinates(double latitude, double longitude, float altitude) {
        super(latitude, longitude, altitude);
    }
}
