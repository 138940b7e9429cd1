/*
 * Wraps one font: the device default, or a proportional face of given style and size.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontHolder {
  public final Font font;
  GlyphCache glyphs;
        
  public FontHolder () {
    font = Font.getDefaultFont();
  }

  public FontHolder (int style, int size) {
    font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
  }    
}
