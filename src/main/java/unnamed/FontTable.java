/*
 * Reads glyph stroke data from a stream and derives the extents used to lay glyphs out. Each glyph
 * record has a 5-character number, which ends loading when it is below 1 or the stream ends, then
 * a 3-character point count, then one character each for x and y per point. A single byte closes
 * each record. After reading, load computes padded horizontal extents per glyph and one vertical
 * range shared by all glyphs. hScale and vScale are 16.16 fixed-point factors, and getSize
 * combines vScale with that range.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Font data
//
public final class FontTable {

	public int hScale;
	public int vScale;
	private String source;
	public int spacing;
	public int pad;

	// character data
	public char xChars[][];
	public char yChars[][];

	public int minLeft[];
	public int maxRight[];
	public int minY;
	public int maxY;
	public int glyphCount;
	public int baseline;

	public int descent;

	public final int getSize() {
		// Takes 90% of the glyph height, scaled by vScale. For example, a height of 20 at vScale
		// 0x10000 gives 20*65536*9/10 = 1179648, and 1179648 >> 16 = 18.
		return (maxY - minY) * vScale * 9 / 10 >> 16;
	}

	/**
	 * Reads nDigits characters, skipping CR and LF without counting them. Spaces count toward
	 * nDigits but are dropped. For example, " 12" read with nDigits 3 gives 12. Returns -1 at the
	 * end of the stream.
	 */
	private static int readNumber(InputStream i, int nDigits) throws IOException {
		char digits[] = new char[nDigits];
		int idx = 0;
		String s;

		for (int j = 0; j < nDigits; j++) {
			int x;

			while ((x = i.read()) == '\n' || x == '\r')
				;
			if (x == -1)
				return -1;
			if ((char) x != ' ')
				digits[idx++] = (char) x;
		}

		s = new String(digits, 0, idx);

		return Integer.parseInt(s);
	}


	public FontTable(String requestStr, InputStream i) {
		hScale = 0x10000;
		vScale = 0x10000;
		spacing = 1;
		pad = 3;
		xChars = new char[256][];
		yChars = new char[256][];
		source = requestStr;
		load(requestStr, i);
	}

	private void load(String requestStr, InputStream i) {
		int len;
		int penAdjust = 0;

		// penAdjust is 0 when the request contains "scri", 2 when it contains "goth", and 3
		// otherwise. It widens each glyph's extent on both sides.
		if (requestStr.indexOf("scri") < 0)
			if (requestStr.indexOf("goth") >= 0)
				penAdjust = 2;
			else
				penAdjust = 3;

		try {
			int iGlyph;

			for (iGlyph = 0; (len = readNumber(i, 5)) >= 1; iGlyph++) {
				xChars[iGlyph] = new char[len = readNumber(i, 3)];
				yChars[iGlyph] = new char[len];
				for (int x = 0; x < len; x++) {
					// At point indices 32, 68, 104 and 140, one extra byte is consumed before the
					// point is read.
					if (x == 32 || x == '\104' || x == 'h' || x == 140) {
						i.read();
					}
					int ch;

					// A newline in the x position is skipped once.
					if ((ch = i.read()) == '\n')
						ch = i.read();
					xChars[iGlyph][x] = (char) ch;
					yChars[iGlyph][x] = (char) i.read();

				}

				i.read();
			}

			glyphCount = iGlyph;

			minLeft = new int[glyphCount];
			maxRight = new int[glyphCount];
			minY = 1000;
			maxY = -1000;

			// Glyph 0 and point 0 of every glyph are left out of this pass. Points whose x
			// character is a space do not affect any extent.
			for (int cIndex = 1; cIndex < glyphCount; cIndex++) {
				minLeft[cIndex] = 1000;
				maxRight[cIndex] = -1000;
				for (int pIndex = 1; pIndex < xChars[cIndex].length; pIndex++) {
					int x = xChars[cIndex][pIndex];
					int y = yChars[cIndex][pIndex];

					if (x != 32) {
						if (x < minLeft[cIndex])
							minLeft[cIndex] = x;

						if (x > maxRight[cIndex])
							maxRight[cIndex] = x;

						if (y < minY)
							minY = y;

						if (y > maxY)
							maxY = y;
					}
				}
				minLeft[cIndex] -= penAdjust;
				maxRight[cIndex] += penAdjust;
			}

			// glyph 0 borrows the extents of glyph 65, or of the last glyph if there are fewer
			if (65 < glyphCount) {
				minLeft[0] = minLeft[65];
				maxRight[0] = maxRight[65];
			} else {
				minLeft[0] = minLeft[glyphCount - 1];
				maxRight[0] = maxRight[glyphCount - 1];
			}
			return;
		} catch (IOException _ex) {
			System.out.println("" + _ex);
		}
	}


	public final void setNarrowH() {
		// 0x6000 is 0.375 of the unit scale 0x10000.
		hScale = 0x6000;
	}

	public final void setNarrowV() {
		// 0x5500 is 21760/65536, about 0.33 of the unit scale.
		vScale = 0x5500;
	}

	public final String toString() {
		return source;
	}


}
