package unnamed;

/**
 * A location given by coordinates, together with a scale, an accuracy and a
 * time stamp.
 * 
 */
public final class GeoPoint {
	/** Latitude */
	public final double latitude;

	/** Longitude */
	public final double longitude;

	/** Scale */
	public final int scale;

	/** Accuracy of the position */
	public final float accuracy;

	/** The time when this position was obtained */
	public final long timestamp;

	/** Raw latitude, may differ from {@link #latitude} */
	final double rawLatitude;

	/** Raw longitude, may differ from {@link #longitude} */
	final double rawLongitude;

	/**
	 * Constructs a GeoPoint.
	 * 
	 * @param latitude
	 *            Latitude
	 * @param longitude
	 *            Longitude
	 * @param scale
	 *            Scale
	 * @param accuracy
	 *            The accuracy of the position
	 * @param timestamp
	 *            The time when the position was obtained
	 */
	public GeoPoint(double latitude, double longitude, int scale,
			float accuracy, long timestamp) {
		// Here the raw coordinates are the same as the given ones.
		this(latitude, longitude, scale, accuracy, latitude, longitude,
				timestamp);
	}

	// Used when the raw coordinates differ from the given ones.
	GeoPoint(double latitude, double longitude, int scale, float accuracy,
			double rawLatitude, double rawLongitude, long timestamp) {
		// All fields are final, so a GeoPoint never changes after construction.
		this.latitude = latitude;
		this.longitude = longitude;
		this.scale = scale;
		this.accuracy = accuracy;
		this.rawLatitude = rawLatitude;
		this.rawLongitude = rawLongitude;
		this.timestamp = timestamp;
	}

	public final String toString() {
		// For example "59.3,18.0 : 5 : 10.0"; the time stamp and raw coordinates are left out.
		return latitude + "," + longitude + " : " + scale + " : " + accuracy;
	}
}
