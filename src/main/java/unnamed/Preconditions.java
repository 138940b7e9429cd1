package unnamed;

/**
 * Argument checks shared by the utility classes.
 */
public final class Preconditions {

    private Preconditions() {
    }

    // Throws an IllegalArgumentException with the message when the condition is false.
    public static void checkArgument(boolean condition, String message) {
        // Precondition helper that fails with IllegalArgumentException.
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    // Throws a NullArgumentException for the named argument when the value is null.
    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullArgumentException(message);
        }
    }
}
