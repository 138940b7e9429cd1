/*
 * Stand-in for the JSR-179 device API (javax.microedition.location), which no registry serves:
 * only the members that the program calls. The stand-in's one provider meets every criteria.
 */
package javax.microedition.location;

public class Criteria {
    private boolean speedAndCourseRequired;
    private boolean altitudeRequired;

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }

    public void setAltitudeRequired(boolean required) {
        altitudeRequired = required;
    }
}
