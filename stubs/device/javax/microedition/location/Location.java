/*
 * Stand-in for the JSR-179 device API (javax.microedition.location), which no registry serves:
 * only the members that the program calls.
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float course;
    private final float speed;
    private final long timestamp;

    /** A null coordinates makes an invalid location. */
    Location(QualifiedCoordinates coordinates, float course, float speed, long timestamp) {
        this.coordinates = coordinates;
        this.course = course;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getCourse() {
        return course;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
