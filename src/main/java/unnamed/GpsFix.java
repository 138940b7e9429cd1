package unnamed;

/**
 * A GPS fix: longitude and latitude in degrees, course, speed and a time stamp, with the filtered
 * coordinates that GpsProvider smooths from one fix to the next.
 * 
 */
public final class GpsFix {
	/** Longitude */
	public final double longitude;

	/** Latitude */
	public final double latitude;

	/** Course in degrees */
	public final int course;

	/** Speed */
	public final float speed;

	/** The time when this position was obtained */
	public final long time;

	/** Filtered longitude, may differ from {@link #longitude} */
	final double filteredLongitude;

	/** Filtered latitude, may differ from {@link #latitude} */
	final double filteredLatitude;

	/**
	 * Constructs a GpsFix.
	 * 
	 * @param longitude
	 *            Longitude
	 * @param latitude
	 *            Latitude
	 * @param course
	 *            Course in degrees
	 * @param speed
	 *            Speed
	 * @param time
	 *            The time when the position was obtained
	 */
	public GpsFix(double longitude, double latitude, int course,
			float speed, long time) {
		// Here the filtered coordinates are the same as the given ones.
		this(longitude, latitude, course, speed, longitude, latitude,
				time);
	}

	// Used when the filtered coordinates differ from the given ones.
	GpsFix(double longitude, double latitude, int course, float speed,
			double filteredLongitude, double filteredLatitude, long time) {
		// All fields are final, so a GpsFix never changes after construction.
		this.longitude = longitude;
		this.latitude = latitude;
		this.course = course;
		this.speed = speed;
		this.filteredLongitude = filteredLongitude;
		this.filteredLatitude = filteredLatitude;
		this.time = time;
	}

	public final String toString() {
		// For example "18.0,59.3 : 5 : 10.0"; the time stamp and filtered coordinates are left out.
		return longitude + "," + latitude + " : " + course + " : " + speed;
	}
}
