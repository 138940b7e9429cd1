package unnamed;

/**
 * thrown when a required argument is null
 */
public final class NullArgumentException extends IllegalArgumentException {

	public NullArgumentException(String argument) {
		// Example: "name" gives "name must not be null."
		super(argument + " must not be null.");
	}

}
