/*
 * Formats data objects as labels and puts a fixed-width text size into a two-element array.
 */
package unnamed;

public abstract class LabelFormatter {

    public abstract String formatValue(DataObject vc);


	public static void measureText(String text, int height, int charWidth, int[] target) {
		target[0] = text.length() * charWidth;
		target[1] = height;
	}
}
