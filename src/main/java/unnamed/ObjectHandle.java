package unnamed;

/**
 * A handle to an object identified by a url.
 */
public final class ObjectHandle {
	/** the url of the represented object */
	public final Url target;

	/**
	 * Creates a new handle for the given url.
	 * 
	 * @param target Url of the handled object
	 */
	public ObjectHandle( Url target ) {
		// The field is final, so a handle always refers to the url it was created with.
		this.target = target;
	}
}
