package unnamed;

/**
 * Exception carrying a numeric error code.
 */
public final class CodedException extends Exception {
    /**
     * Fixed at construction and read directly as a field.
     */
    public final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }
}
