/*
 * Sets up off-screen buffers for drawing one font's glyphs: a square image whose side is the
 * diagonal of the 'M' cell, pixel arrays for one cell and for that square, and a baseline
 * estimate. The baseline comes from drawing 'M' and scanning for its first inked row. addAlpha
 * accumulates coverage into ARGB pixel arrays.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphCache {  
  Font font;
  int usage = 0;

  int[] glyphPixels;
  int[] bufferPixels;

  int baseline;
  int charWidth;
  int charHeight;
  int size;
  int cursor = 0;
  boolean ready = true;

  Image image;
  Graphics graphics;
  Graphics imageGraphics;

  public GlyphCache(Font font) {
    super();
    this.font = font;
    this.charWidth = font.charWidth('M');
    this.charHeight = font.getHeight();
    // Side length is the diagonal of the 'M' glyph's cell
    this.size = (int)Math.sqrt(charWidth*charWidth + charHeight*charHeight);
    this.glyphPixels = new int[charWidth * charHeight];
    // With an 8 by 13 cell the side is (int)sqrt(233) = 15, so this holds 225 pixels.
    this.bufferPixels = new int[size * size];
    this.image = Image.createImage(size, size);
    this.graphics = image.getGraphics();
    this.graphics.setFont(font);
    // Must follow setFont, because the measurement draws with that graphics object's font.
    this.baseline = measureBaseline();
  }

  /**
   * Adds alphaStep / 256 to the alpha, saturating at 255, and replaces the colour with color.
   * Alpha 200 plus 0x3C00 gives 255.
   */
  static void addAlpha (int[] RGBData, int index, int alphaStep, int color) {
    int alpha = (RGBData[index] >>> 24) + (alphaStep >> 8); 

    if (alpha > 255) { 
        alpha = 255; 
    }

    // color's top byte is ORed into the alpha, so it should carry no alpha bits.
    RGBData[index] = (alpha << 24) | color;
  }
  
  private int measureBaseline() {
    this.graphics.setColor(0xffffffff);
    this.graphics.fillRect(0, 0, image.getWidth(), image.getHeight());

    this.graphics.setColor(0x00000000);
    // The BOTTOM anchor at y = charHeight puts the glyph in rows 0 to charHeight - 1, the area
    // read back next.
    this.graphics.drawChar('M', 0, this.charHeight, Graphics.BOTTOM | Graphics.LEFT);

    image.getRGB(glyphPixels, 0, charWidth, 0, 0, charWidth, charHeight);

    // Rows are scanned from the top; -1 is opaque white, so the first other pixel marks the top of
    // the ink. The last row is not scanned.
    for (int row = 0; row < charHeight - 1; row++) { 
      for (int column = charWidth - 1; column >= 0; column--) {
        boolean isInk = glyphPixels[column + charWidth*row] != -1;
        if (isInk) {
          // Example: charHeight 13 with ink from row 3 gives (13 - 3 + 1) / 2 = 5.
          return (charHeight - row + 1)/2;
        }
      }
    }

    // Fallback when no ink is found; height 13 gives 4.
    return (font.getHeight() + 3)/4;
  } 
  
  private GlyphCache() {  
  }
}
