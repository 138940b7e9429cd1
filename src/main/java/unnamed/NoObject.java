/*
 * ISObject variant whose debug text is the fixed string "no object".
 */
package unnamed;

final class NoObject
        extends ISObject {

    protected final String toDebugString() {
        return "no object";
    }
}
