/*
 * Abstract contract that turns a DataObject into display text and measures a string into an output
 * array.
 */
package unnamed;

public abstract class TextLayout {
    public abstract String resolveText(DataObject cursor);
    public abstract void measureText(String txt, int[] out);
}
