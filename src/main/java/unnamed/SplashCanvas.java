package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pantalla de arranque que se muestra mientras
 * se carga la aplicación.<br>
 * @see {@link BusyIndicator}
 */
public final class SplashCanvas extends Canvas implements ResultListener {
    public final BusyIndicator spinner;
    private Image logo;
    private Image splashImage;
    public String errorMessage = null;
    public ResultListener listener;
    public long timeoutAt = Long.MAX_VALUE;
    public boolean timedOut = false;
    private int spinnerPhase = 0;
    
    /**
     * Loads the logo, requests the splash image if an id
     * is given and starts the spinner in full screen mode.
     * @see {@link BusyIndicator#start()}
     * 
     * @param bootImageId id of the splash image, or <code>null</code>
     */
    public SplashCanvas(final String bootImageId) {
       // The spinner needs this canvas for repaints. The splash image arrives later through event.
       logo = Platform.loadImage("/res/locago.png");
       spinner = new BusyIndicator(-1, this, null);
       if(bootImageId != null) {
           DataLoader.getInstance().requestImage(bootImageId, bootImageId, (byte) 3, this, null);
       }
       setFullScreenMode(true);
       spinner.start();
    }
    
    /**
     * @see {@link Canvas#hideNotify()}
     * @see {@link BusyIndicator#stop(boolean)}
     */
    public final void hideNotify() {
       // The spinner stops while the canvas is hidden and restarts when it is shown again.
       spinner.stop(false);
    }
    
    /**
     * Restarts the spinner.
     * 
     * @see {@link Canvas#showNotify()}
     */
    public final void showNotify() {
       spinner.start();
    }
    
    /**
     * Draws one arrow of a spinner.
     * 
     * @param g - The {@link Graphics} to draw on
     * @param centerX - Center of the spinner (x)
     * @param centerY - Center of the spinner (y)
     * @param radius - Size of the arrow
     * @param angle - Direction of the arrow in degrees
     */
    private static void drawArrow(final Graphics g, final int centerX, final int centerY, final int radius, final double angle) {
        // Converts degrees to radians. The tip sits radius from the center, and two corners sit
        // 2.5×radius back at ±45°.
        final double r = 360;
        final double fp = 2 * Math.PI;
        final double d = (Math.PI * 2 * angle) / r;
        
        final double cosb = Math.cos(d);
        final double sinb = Math.sin(d);
        final int x1 = (int) (centerX + radius * cosb);
        final int y1 = (int) (centerY + radius * sinb);
        final int x2 = (int) (x1 + radius * 2.5 * Math.cos((fp * (angle - 45)) / r));
        final int y2 = (int) (y1 + radius * 2.5 * Math.sin((fp * (angle - 45)) / r));
        final int x3 = (int) (x1 + radius * 2.5 * Math.cos((fp * (angle + 45)) / r));
        final int y3 = (int) (y1 + radius * 2.5 * Math.sin((fp * (angle + 45)) / r));
        // The shaft reaches 5×radius along the arrow's direction from the two back corners. It is
        // drawn as two triangles that form a quadrilateral.
        final int xb = (int) (radius * 5 * cosb);
        final int yb = (int) (radius * 5 * sinb);
        
        final int x2b = x2 + xb;
        final int y2b = y2 + yb;
        final int x3b = x3 + xb;
        final int y3b = y3 + yb;
        
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x2b, y2b, x2, y2, x3, y3);
        g.fillTriangle(x3, y3, x3b, y3b, x2b, y2b);
    }
    
    /**
     * Draws a spinner made of four arrows.
     * @see {@link SplashCanvas#drawArrow(Graphics, int, int, int, double)}
     * @param color - The color of the arrows
     * @param rotation - The rotation of the spinner in degrees
     */
    private static void drawSpinner(final Graphics g, final int centerX, final int centerY, final int radius, final int color, final double rotation) {
        final int oldColor = g.getColor();
        g.setColor(color);
        // Four arrows 90° apart. The previous color is restored afterwards.
        drawArrow(g, centerX, centerY, radius, rotation + 45);
        drawArrow(g, centerX, centerY, radius, rotation + 135);
        drawArrow(g, centerX, centerY, radius, rotation + 225);
        drawArrow(g, centerX, centerY, radius, rotation + 315);
        g.setColor(oldColor);
    }
    
    public final void paint(final Graphics g) {
        // Center of screen.
        final int w = getWidth();
        final int h = getHeight();
        final int xc = w / 2;
        final int yc = h / 2;
        
        // Fill background
        g.setGrayScale(245);
        g.fillRect(0, 0, w, h);
        
        // Calculate the size of parts.
        final double factor = Math.min((double) getWidth() / 240, (double) getHeight() / 320);
        
        // Draw three spinners.
        final int a = (int) (35 * factor);
        final int b = (int) (17 * factor);
        final int c = (int) (7 * factor);
        drawSpinner(g,  40,  getHeight() - 40, a, 0xE0E0E0, spinnerPhase);
        drawSpinner(g,  10,  20,               b, 0xD5D5D5, 2.5 * (double) spinnerPhase);
        drawSpinner(g,  getWidth() - 25, 100,  c, 0xD0D0D0, spinnerPhase * 5);
        
        // The compound assignment narrows back to int, so the phase grows by 1 per paint (0 + 1.5
        // → 1).
        spinnerPhase += 1.5;
        
        // The timeout is checked only while painting and fires at most once.
        if(!timedOut && timeoutAt < System.currentTimeMillis()) {
            timedOut = true;
            if(listener != null) {
                listener.event("SPLASH_TIMEOUT", this, null, null);
            }
        }
        
        // An error message replaces the splash image, logo, spinner and "Loading..." text.
        if(errorMessage != null) {
            // paint big error message
            int y = h / 3;
            g.setColor(0);
            g.drawString("Can not start!", xc, y, Graphics.HCENTER | Graphics.BASELINE);
            // Each line after a '\n' is drawn one font height further down, starting two lines
            // below the title.
            final String[] strings = KeyboardController.split(errorMessage, '\n', 0);
            final int lineHeight = g.getFont().getHeight();
            y += lineHeight << 1;
            for(int i = 0; i < strings.length; i++) {
                g.drawString(strings[i], xc, y + i * lineHeight, Graphics.HCENTER | Graphics.BASELINE);
            }
            
            return;
        }
        
        if(splashImage != null) {
            final int iy = (h / 3) + (splashImage.getHeight() / 2);
            g.drawImage(splashImage, xc, iy, Graphics.HCENTER | Graphics.BOTTOM);
        }
        
        if(logo != null) {
            // Show logo
            final int w2 = w - 16 - 4 - logo.getWidth(); 
            final int x = w2 / 2;
            spinner.paint(g, x, yc - 7, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(logo, w - x, yc, Graphics.RIGHT | Graphics.BOTTOM);
        }
        
        g.setColor(0);
        g.drawString("Loading...", xc, yc + 30, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    /**
     * Only imageEvent replaces the splash image. Every other event just repaints.
     */
    public final void event(final Object type, final Object listener, final Object caller, final Object context) {
    	// the splash image delivered by the loader
    	if(type == DataLoader.imageEvent) {
    		splashImage = (Image) context;
    	}
		repaint();
    }
    
    public final void error(final Object type, final Object listener, final Object context, final String message) {
    	// repaint anyway
    	repaint();
    }
}
