/*
 * A checked exception that carries no message or cause.
 */
package unnamed;

public final class MalformedDataException extends Exception {

    public MalformedDataException() {
    }
}
