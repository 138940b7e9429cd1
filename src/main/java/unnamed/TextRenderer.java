/*
 * Text layout that measures strings with a held font and reads display text from one named field
 * of a data object. The field index is resolved once from the class name in the public
 * constructor. The protected constructor sets no font, so setGraphics must be called before
 * measureText, which reports the string width and the font height.
 */
package unnamed;

public class TextRenderer extends TextLayout {

	short fieldIndex = Short.MAX_VALUE;
	private int lineHeight = 1;
	private FontHolder gfx;

	protected TextRenderer() {
		super();
	}

	TextRenderer(Dataset2 state, String className, String fieldName, FontHolder font) {
		TypeDescriptor cls = state.getClassByName(className);
		// fieldIndex is the field that resolveText reads. It is
		// Short.MAX_VALUE when the other constructor is used.
		fieldIndex = cls.indexOfField (fieldName);
		setGraphics (font);
	}

	public final void setGraphics(final FontHolder gfx) {
		this.gfx = gfx;
		lineHeight = gfx.font.getHeight ();
	}
	
	public String resolveText(DataObject data) {
		return data.getString (fieldIndex);
	}
	
	public final void measureText(String text, int[] textWidthHeight) {
		if (textWidthHeight == null || textWidthHeight.length < 2)
			throw new IllegalArgumentException ("textWidthHeight must be of length 2 or more");
		textWidthHeight [0] = gfx.font.stringWidth (text);
		textWidthHeight [1] = lineHeight;
	}
}
