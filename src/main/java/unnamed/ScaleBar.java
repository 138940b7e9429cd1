/*
 * Draws a scale bar in the map's lower right corner. isVisibleIn measures the distance covered by
 * the map's height through the model, converts it to meters per three-quarter map width, rounds
 * that down to a step in scaleSteps, and paints a bar of that length with end ticks and a label.
 * The hit and focus queries always report false.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scale bar is an optional element that is drawn in the lower right of the
 * map, giving a clue to the scale of the current zoom level.
 * 
 */
public final class ScaleBar implements Interactive {

	/**
	 * Nominal bar lengths in meters, ascending, searched from the largest down.
	 */
	private static final int[] scaleSteps = { 50, 100, 200, 500, 1000, 2000,
			5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000,
			2000000, 5000000, 10000000, 20000000, 50000000, 100000000 };

	private final MapView map;
	private final int darkColor;
	private final int lightColor;
	private final int lineWidth;
	private final Font font;
	private final int paddingBottom;
	private final int paddingRight;

	/**
	 * Constructs a ScaleBar.
	 * 
	 * @param map
	 *            The map component to attach to
	 */
	public ScaleBar(MapView map) {
		this.map = map;
		this.darkColor = 0x444444;
		this.lightColor = 0xcccccc;
		this.lineWidth = 2;
		this.font = Font.getDefaultFont();
		this.paddingBottom = 2;
		this.paddingRight = 2;

		this.map.addOverlay(this);
	}

	/**
	 * A tick is 6 pixels high: a light column beside a dark one.
	 */
	private void drawTick(Graphics g, int x, int y) {
		g.setColor(lightColor);
		g.fillRect(x, y, 1, 6);

		g.setColor(darkColor);
		g.fillRect(x + 1, y, 1, 6);
	}

	public final boolean isVisibleIn(Graphics g) {
		int width = map.getPreferredWidth();
		int height = map.getPreferredHeight();

		GeoMap geomap = map.getModel();

		int[] latLon1 = new int[2];
		int[] latLon2 = new int[2];
		geomap.unprojectPoint(geomap.zoomFactorX / 2, 0, latLon1);
		geomap.unprojectPoint(geomap.zoomFactorX / 2, geomap.zoomFactorY,
				latLon2);

		long length;

		// For this zoom value the first-coordinate difference is scaled by the cosine of the
		// averaged second coordinate before being combined with the second-coordinate difference;
		// otherwise a plain Euclidean length is used.
		if (geomap.zoom == 111111111) {
			long dx = (latLon2[0] - latLon1[0])
					* FixedMath.cos(FixedMath.toRadians(FixedMath
							.reducePrecision(geomap.scale
									* ((latLon1[1] + latLon2[1]) / 2))));
			int dy = latLon1[1] - latLon2[1];
			length = FixedMath.sqrt(FixedMath.toInt(dx) * FixedMath.toInt(dx)
					+ (long) dy * dy);
		} else {
			int dx = latLon2[0] - latLon1[0];
			int dy = latLon1[1] - latLon2[1];
			length = FixedMath.sqrt((long) dx * dx + (long) dy * dy);
		}

		// distance in meters covered by the height of the map
		int meters = FixedMath.roundToInt(length * geomap.unitScale / 1000L);
		int pixels = geomap.zoomFactorY;

		int maxWidth = width * 3 / 4;
		// Meters spanned by maxWidth pixels, e.g. 1000 m over 320 pixels with maxWidth 180 gives
		// 562.
		int actualBarWidth = (pixels == 0) ? maxWidth
				: (int) ((((long) meters) * maxWidth) / pixels);

		if (actualBarWidth == 0) {
			return false;
		}

		int toBigger = actualBarWidth;

		// Takes the largest step not above that value, falling back to 50 when none fits: 562
		// picks 500.
		int i = scaleSteps.length - 1;
		int scaleNominalUnit;
		while (true) {
			if (i <= 0) {
				scaleNominalUnit = scaleSteps[0];
				break;
			}

			int bp = scaleSteps[i];

			if (toBigger >= bp) {
				scaleNominalUnit = bp;
				break;
			}

			i--;
		}

		// Pixels for the chosen step: 500 * 180 / 562 = 160.
		int scaleBarWidth = (int) ((((long) scaleNominalUnit) * maxWidth) / actualBarWidth);

		int xx = width - scaleBarWidth - paddingRight;
		int yy = height - 6 - paddingBottom;

		g.setColor(lightColor);
		g.fillRect(xx, yy + 3 - lineWidth / 2, scaleBarWidth, 1);

		g.setColor(darkColor);
		g.fillRect(xx, yy + 3 - lineWidth / 2 + 1, scaleBarWidth, 1);

		drawTick(g, xx, yy);
		// The second tick is shifted left by lineWidth so it ends at the bar's right edge.
		drawTick(g, xx + scaleBarWidth - lineWidth, yy);

		String scaleStr = (scaleNominalUnit < 1000) ? Integer
				.toString(scaleNominalUnit) + " m" : Integer
				.toString(scaleNominalUnit / 1000) + " km";

		// With the BOTTOM anchor at yy + 3, the label sits above the bar's line.
		int labelTop = yy + 3;

		g.setFont(font);
		g.setColor(0x000000);
		g.drawString(scaleStr, xx + scaleBarWidth / 2, labelTop,
				Graphics.BOTTOM | Graphics.HCENTER);

		// The bar is painted as a side effect; the result is always false.
		return false;
	}

	public final boolean isFocusable(int regionIndex) {
		return false;
	}

	public final boolean isHit(int pointerX, int pointerY) {
		return false;
	}

	public final boolean isInside(int xRel, int yRel) {
		return false;
	}
}
