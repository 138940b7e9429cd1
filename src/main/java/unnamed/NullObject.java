/*
 * An ISObject whose debug text is always the fixed string "null object".
 */
package unnamed;

final class NullObject extends ISObject {
    protected final String toDebugString() {
        return "null object";
    }
}
