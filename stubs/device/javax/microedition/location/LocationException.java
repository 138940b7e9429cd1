/*
 * Stand-in for the JSR-179 device API (javax.microedition.location), which no registry serves.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
