package unnamed;

/**
 * Thrown when tile data holds a geometry kind that the decoder does not know.
 */
public final class BadTileException extends RuntimeException {

    public BadTileException() {
    }
}
