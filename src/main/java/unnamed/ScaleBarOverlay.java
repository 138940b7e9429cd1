package unnamed;

/**
 * Paints a rounded-distance scale bar in the bottom-right corner of the map, with its label above
 * the bar.
 */
public final class ScaleBarOverlay extends NullInputHandler {

    private final HandlerDispatcher mapLayer;

    private final int lineColor, tickColor, textColor, lineThickness;
    private final FontHolder font;

    private final int margin, padding;

    // Constructor
    public ScaleBarOverlay(HandlerDispatcher layer) {
        mapLayer = layer;

        // set dark grey line color
        lineColor = 0xff444444;

        // set tick color, this is a lighter grey
        tickColor = 0xffcccccc;

        // set text color to black
        textColor = 0xff000000;

        // set the line thickness
        lineThickness = 2;

        // the default font
        font = new FontHolder();

        margin = 2;
        padding = 2;

        // The overlay registers itself with the layer as soon as it is constructed.
        mapLayer.addHandler(this);
    }
	
    // Draws a vertical tick on the scale bar at the given x coordinate
    private void drawTick(GraphicsPainter g, int x, int yy) {

        // set the tick color to light grey (0xffcccccc)
        g.setColor(tickColor);

        // draw a light 1 x 6 pixel column on the line of the scale bar
        g.fillRect(x, yy, 1, 6);

        // set the dark color to the pen color (0xff444444)
        g.setColor(lineColor);

        // draw a dark 1 x 6 pixel column next to it
        g.fillRect(x + 1, yy, 1, 6);
    }
    
    // Paints the scale bar overlay on the map, calculating the scale and text based on the map zoom level.
    public final void onRender(GraphicsPainter g) {

        // map width in pixels
        int w = mapLayer.map.width;

        // map height in pixels
        int h = mapLayer.map.height;

        // the map model
        GeoMap map = mapLayer.map;

        // the top-center point in geo coordinates
        double[] centerLeft = new double[2];

        // the bottom-center point in geo coordinates
        double[] centerRight = new double[2];

        // set variables for top-center and bottom-center
        map.pixelToGeo(map.width / 2, 0, centerLeft);
        // Both samples lie on the vertical centre line, so the measured distance spans the full
        // map height.
        map.pixelToGeo(map.width / 2, map.height, centerRight);
        
        double cx1 = centerLeft[0], cy1 = centerLeft[1], cx2 = centerRight[0], cy2 = centerRight[1];

        double dx, dy;
        
        if (map.isDegrees()) {
            // For degree maps, the longitude difference is scaled by the cosine of the mean
            // latitude to approximate ground distance.
            dx = (cx2 - cx1) * Math.cos(Math.toRadians((cy1 + cy2) / 2.0));
            dy = (cy1 - cy2);
        }
        else {
            dx = (cx2 - cx1);
            dy = (cy1 - cy2);
        }

        // ground length covered by the map height
        int barLength = (int)(Math.sqrt(dx * dx + dy * dy) * map.unitFactor);

        // x is the ground length covered by y pixels of map height.
        int x = barLength, y = map.height;
		
        // the approximate size of the bar
        int barApprox = w * 3 / 4;

        // This gives the ground length under three quarters of the width. For example, 2000 m over
        // 400 px height with width 240 gives barApprox 180 and 2000*180/400 = 900. The long
        // product avoids int overflow, and zero height uses barApprox directly.
        int prescaledLength = (y == 0) ? barApprox : (int)(((long)x * barApprox)/y);
			
        if (prescaledLength == 0) {

            // Nothing is drawn for a zero length. This also keeps the division by prescaledLength
            // below from hitting zero.
            return;
        }
		
        int scaledLength = prescaledLength;

        if (prescaledLength < 10) {
            // Lengths under 10 are raised to 10, so the drawn bar can grow wider than barApprox.
            scaledLength = 10;
        } else {
            // largest power of ten not above the length, then round down to 1, 2 or 5 times it
            int step;
            // For example, 900 finds step 100 and rounds down to 500. Lengths of 5e8 or more all
            // become 5e8.
            for (step = 100000000; prescaledLength < step; step /= 10) {}
            scaledLength = prescaledLength >= step * 5 ? step * 5
                    : prescaledLength >= step * 2 ? step * 2
                    : step;
        }

        // calculate the size of the scaled bar in pixels from the rounded length (meters)
        int inflatedLength = (int)(((long)scaledLength * barApprox) / prescaledLength); 
			
        // calculate the position of the bar with respect to overlay
        int originX = w - inflatedLength - padding;
        // 6 is the tick height, and margin keeps the ticks above the bottom edge.
        int originY = h - 6 - margin;
			
        // draw a light grey line for the scale bar
        g.setColor(tickColor);
        // With lineThickness 2, the light row sits at originY+2 and the dark row at originY+3,
        // forming a two-pixel line.
        g.fillRect(originX , originY + 3 - lineThickness / 2, inflatedLength, 1);

        // draw a dark grey line for the scale bar one pixel lower
        g.setColor(lineColor);
        g.fillRect(originX , originY + 3 - lineThickness/2 + 1, inflatedLength, 1);
		
        // draw a tick at the beginning of the scaled bar
        drawTick(g, originX, originY);
			// draw a tick at the end of the scaled bar
        drawTick(g, originX + inflatedLength - lineThickness, originY);
				
        // Lengths under 1000 show in metres. Larger ones show truncated whole kilometres, for
        // example 2000 shows "2 km".
        String scaleStr = (scaledLength < 1000) ? 
                            (Integer.toString(scaledLength) + " m")
                            : (Integer.toString(scaledLength/1000) + " km");
					
        int dy2 = originY + 3;
        g.setStyle(font);
        g.setColor(textColor);
        g.drawText(scaleStr, originX + inflatedLength / 2, dy2, 33);				
    }						
}
