package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contains drawing functions for buttons, tabs and frames.
 */
public final class Painter {
	public static final int WHITE = rgb(0xff, 0xff, 0xff);
	public static final int GRAY_150 = rgb(150, 150, 150);
	public static final int CYAN = rgb(0,255,255);
	public static final int LIGHT_GRAY = rgb(0xc8, 0xc8, 0xc8);
	
	private static int gradientStart = rgb(0xaa, 0xaa, 0xaa);
	private static int shadowColor = rgb(0x14, 0x14, 0x14); // shadow
	private static int highlightColor = rgb(0xfa, 0xfa, 0xfa);
	public static final int BACKGROUND = rgb(0xe6, 0xe6, 0xeb);
	public static final int SELECTED = rgb(0xaa, 0xaa, 0xb4);
	private static int gradientEndLight = rgb(0xd7, 0xd7, 0xdc);
	private static int gradientEndDark = rgb(0x6e, 0x6e, 0x82);
	
	/**
	 * Packs channels of 0..255 into 0xRRGGBB, e.g. rgb(0xaa, 0xaa, 0xaa) = 0xAAAAAA. A channel
	 * over 255 would carry into the next one.
	 */
	private static int rgb(int r, int g, int b)
	{
		return (r << 16) + (g << 8) + b;
	}
	private static short green(int c)
	{
		return (short)((c >>> 8) & 0xff);
	}

	public static void drawButton(Graphics g, short x, short y, short width,
			short height) {
		// Splitting with >> 16 assumes nothing above bit 23. Colours built by rgb() keep to that.
		drawGradient(g, (short)(gradientStart >> 16), green(gradientStart),
				(short)(gradientStart & 0xff), (short)(shadowColor >> 16), green(shadowColor), (short)(shadowColor & 0xff), x, y, width, height, (short)0);
	}

	public static void drawFocusedButton(Graphics g, int focusColor, short x,
			short y, short width, short height) {
		// focusColor is split the same way, so it must also fit in 24 bits.
		drawGradient(g, (short)(highlightColor >> 16), green(highlightColor),
				(short)(highlightColor & 0xff), (short)(focusColor >> 16), green(
						focusColor), (short)(focusColor & 0xff), x, y, width, height, (short)5);
	}

	public static void drawTab(Graphics g, short tabx, short taby,
			short tabWidth, short height, boolean selected) {
		short grayStart = (short)((selected ? SELECTED : BACKGROUND) >> 16);
		short grayStartG = green(selected ? SELECTED : BACKGROUND);
		short grayStartB = (short)((selected ? SELECTED : BACKGROUND) & 0xff);

		short grayEnd = (short)((selected ? gradientEndDark : gradientEndLight) >> 16);
		short grayEndG = green(selected ? gradientEndDark : gradientEndLight);
		short grayEndB = (short)((selected ? gradientEndDark : gradientEndLight) & 0xff);
		// The top and bottom rows are one pixel shorter at each end, which leaves the corners
		// unpainted.
		short tabx0 = (short)(tabx + 1);
		short tabWidth0 = (short)(tabWidth - 2);
		
		// Top-bar
		drawGradient(g, grayStart, grayStartG, grayStartB, grayStart, grayStartG, grayStartB, tabx0, taby, tabWidth0, (short)1, (short)0);

		// Main body
		drawGradient(g, grayStart, grayStartG, grayStartB, grayEnd, grayEndG, grayEndB,
				tabx, (short)(taby + 1), tabWidth, (short)(height - 2), (short) 0);

		// Bottom
		drawGradient(g, grayEnd, grayEndG, grayEndB, grayEnd, grayEndG, grayEndB, tabx0,
				(short)(taby + height - 1), tabWidth0, (short)1, (short)0);
	}

	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// Each side stops one pixel short of the corners. For x = 0 and width 10, the top line
		// runs from 1 to 8.
		int y2 = y + height - 1;
		int x2 = x + width - 1;
		g.drawLine(x + 1, y, x2 - 1, y); // Top
		g.drawLine(x + 1, y2, x2 - 1, y2); // Bottom
		g.drawLine(x, y + 1, x, y2 - 1); // Left
		g.drawLine(x2, y + 1, x2, y2 - 1); // Right
	}

	/**
	 * Generic function to draw a gradient.
	 * 
	 * @param gray1R
	 *            Start red value
	 * @param gray1G
	 *            Start green value
	 * @param gray1B
	 *            Start blue value
	 * @param gray2R
	 *            End red value
	 * @param gray2G
	 *            End green value
	 * @param gray2B
	 *            End blue value
	 * @param x
	 *            x position to start at
	 * @param y
	 *            y position to start at
	 * @param width
	 *            Width to fill
	 * @param height
	 *            Height to fill
	 * @param anualIndex
	 *            0 for no anual, width > anualIndex > 0 for anual
	 */
	private static void drawGradient(Graphics g, short gray1R, short gray1G, short gray1B,
			short gray2R, short gray2G, short gray2B, short x, short y, short width,
			short height, short anualIndex) {
		// Rows widen downward by i * anualIndex / height on each side. With x 0, width 100, anual
		// 5, height 30: row 0 spans 2..96 and row 29 spans -2..100.
		short anualStartIndex = (short)(x + anualIndex / 2);
		short anualWidth = (short)(width - anualIndex);

		for (short i = 0; i < height; i++) {
			// part stays at 0..99 for i < height, so the last row is not quite the end colour.
			// With height 30, row 29 gets part 96.
			int part = i * 100 / height; // Calculate percent
			int otherPart = 100 - part;
			int red = ((gray1R * otherPart) / 100)
					+ ((gray2R * part) / 100);
			int green = ((gray1G * otherPart) / 100)
					+ ((gray2G * part) / 100);
			int blue = ((gray1B * otherPart) / 100)
					+ ((gray2B * part) / 100);
			int current = i * anualIndex / height;
			g.setColor(rgb(red, green, blue));
			g.drawLine(anualStartIndex - current, y + i, anualStartIndex + anualWidth
					- 1 + current, y + i);
		}
	}
}
