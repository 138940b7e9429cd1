package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A filled bar showing a single line of text.
 */
public final class FontLabel extends ScreenItem {
  private Font font;  
  public String text = "";
        
  public FontLabel(StyleStack parent, int width) {
    super(parent);
    this.font = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    // Bar height is the font height plus 4 pixels.
    setHeight(font.getHeight() + 4);
    setWidth(width);
  }

  public final void paint (Graphics graphics, int originX, int originY) {
    graphics.setColor(0xff222222);
    graphics.fillRect(originX, originY, getWidth(), getHeight());
    // This is the descent below the baseline. The baseline sits 3 pixels below the top plus the
    // font's baseline position.
    int descent = (font.getHeight() - font.getBaselinePosition());
    drawText(graphics, originX, originY + font.getBaselinePosition() + 3,
            descent, text,
            font, 0xffffffff);
  }    
}
