/*
 * An unchecked exception type with no members of its own.
 */
package unnamed;

public final class RuntimeFailure extends RuntimeException {
}
