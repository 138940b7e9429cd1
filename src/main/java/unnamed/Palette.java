/*
 * Holds a fixed color scheme as packed 0xRRGGBB ints and paints gradients, buttons and borders
 * with it on a MIDP Graphics. Every fill goes through fillVerticalGradient, which blends the start
 * and end colors channel by channel and draws one horizontal line per row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Palette
{
    public static final int DARK_SLATE;
    public static final int WHITE;
    public static final int SLATE;
    public static final int MID_SLATE;
    public static final int PALE_BLUE;
    public static final int STEEL;
    public static final int LIGHT_LAVENDER;
    private static int PALE_SHADE;
    public static final int LIGHT_STEEL;
    private static int DEEP_STEEL;
    
    static {
        DARK_SLATE = rgb(50, 50, 50);
        WHITE = rgb(255, 255, 255);
        SLATE = rgb(150, 170, 180);
        MID_SLATE = rgb(160, 180, 200);
        PALE_BLUE = rgb(205, 225, 245);
        STEEL = rgb(140, 160, 180);
        LIGHT_LAVENDER = rgb(235, 235, 255);
        Palette.PALE_SHADE = rgb(190, 210, 230);
        LIGHT_STEEL = rgb(180, 200, 220);
        Palette.DEEP_STEEL = rgb(120, 140, 160);
    }
    
    /**
     * Uses addition rather than OR, so each channel must stay within 0..255 or it carries into the
     * next; (50, 50, 50) packs to 0x323232.
     */
    public static int rgb(final int n, final int n2, final int n3) {
        return (n << 16) + (n2 << 8) + n3;
    }
    
    private static int green(final int n) {
        return n >>> 8 & 0xFF;
    }
    
    /**
     * Fills an area at the origin, n wide and n2 tall, blending from PALE_BLUE at the top toward
     * STEEL at the bottom.
     */
    public static void drawGradient(final Graphics graphics, final int n, final int n2) {
        fillVerticalGradient(graphics, Palette.PALE_BLUE >>> 16, green(Palette.PALE_BLUE), Palette.PALE_BLUE & 0xFF, Palette.STEEL >>> 16, green(Palette.STEEL), Palette.STEEL & 0xFF, 0, 0, n, n2);
    }
    
    public static void drawButton(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int n5 = (b ? Palette.LIGHT_STEEL : Palette.LIGHT_LAVENDER) >>> 16;
        final int green = green(b ? Palette.LIGHT_STEEL : Palette.LIGHT_LAVENDER);
        final int n6 = (b ? Palette.LIGHT_STEEL : Palette.LIGHT_LAVENDER) & 0xFF;
        final int n7 = (b ? Palette.DEEP_STEEL : Palette.PALE_SHADE) >>> 16;
        final int green2 = green(b ? Palette.DEEP_STEEL : Palette.PALE_SHADE);
        final int n8 = (b ? Palette.DEEP_STEEL : Palette.PALE_SHADE) & 0xFF;
        final int n9 = n + 1;
        final int n10 = n3 - 2;
        // The top and bottom rows are inset by one pixel on each side and drawn in the plain start
        // and end colors. The n4 - 2 rows between them span the full width, so the four corner
        // pixels stay unpainted.
        fillVerticalGradient(graphics, n5, green, n6, n5, green, n6, n9, n2, n10, 1);
        fillVerticalGradient(graphics, n5, green, n6, n7, green2, n8, n, n2 + 1, n3, n4 - 2);
        fillVerticalGradient(graphics, n7, green2, n8, n7, green2, n8, n9, n2 + n4 - 1, n10, 1);
    }
    
    public static void drawBorder(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // Corner pixels are skipped: with n = 0 and n3 = 10 the right edge is x = 9 and the top
        // line runs from x = 1 to 8.
        final int n5 = n2 + n4 - 1;
        final int n6 = n + n3 - 1;
        graphics.drawLine(n + 1, n2, n6 - 1, n2);
        graphics.drawLine(n + 1, n5, n6 - 1, n5);
        graphics.drawLine(n, n2 + 1, n, n5 - 1);
        graphics.drawLine(n6, n2 + 1, n6, n5 - 1);
    }
    
    private static void fillVerticalGradient(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10) {
        for (int i = 0; i < n10; ++i) {
            // The blend weight is a whole percentage of the row index, so the end color is never
            // fully reached; with 4 rows the weights are 0, 25, 50 and 75.
            final int n11 = i * 100 / n10;
            final int n12 = 100 - n11;
            graphics.setColor(rgb(n * n12 / 100 + n4 * n11 / 100, n2 * n12 / 100 + n5 * n11 / 100, n3 * n12 / 100 + n6 * n11 / 100));
            final int n13 = 0 / n10;
            graphics.drawLine(n7 - n13, n8 + i, n7 + n9 - 1 + n13, n8 + i);
        }
    }
}
