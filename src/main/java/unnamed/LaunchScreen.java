/*
 * Draws an animated startup screen and collects startup messages, while ignoring input and
 * lifecycle calls. paintWithOffset fills a light gray background and draws three four-petal
 * spinners whose angle grows with the time since construction. It then draws the logo about a
 * third of the way down and, below it, the newest log lines that fit. appendStatus forwards each
 * message to DebugCanvas and appends it to the log. paintWithOffset releases the GuiCanvas
 * dispatcher in a finally block, even when drawing throws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen shown while the application starts. It draws spinners, the logo and the startup log,
 * and ignores input.
 */
public final class LaunchScreen implements Screen {

   private final Canvas canvas;

   private Image logo;
   /**
    * Set at construction; the spinner angle is measured from this moment.
    */
   private long startTime;
   /**
    * Messages are concatenated with no separator, so a caller must include its own newline for
    * each message to show on its own line.
    */
   private String log;

   public LaunchScreen(final Canvas canvas) {
      startTime = System.currentTimeMillis();
      log = "";
      this.canvas = canvas;

      // Loaded once here; paintWithOffset reads the logo's width and height on every frame.
      logo = PlatformUtils.loadImage("/res/locago.png");
   }

   public PageView getPage() {
      // not used in launch mode
      return null;
   }

   public void setTitle(final String title) {
      // ignored in this mode
      DebugCanvas.logInfo("unexpected menu reply during application launch");
   }

   public void refresh() {
      // ignored during launch sequence
   }


   /**
    * Angle is in degrees. The inner tip sits radius away from the centre, two side points sit 2.5
    * radius from the tip at angle ±45, and the outer points are pushed 5 radius further out. For
    * x=y=0, radius 10 and angle 0, the tip is (10,0), the sides are (27,-17) and (27,17), and the
    * outer points are (77,-17) and (77,17). Casts truncate toward zero.
    */
   private static void drawPetal(final Graphics graphics, final int x, final int y, final int radius, final double angle) {
      final double rad = angle * Math.PI * 2 / 360;
      final double cos = Math.cos(rad);
      final double sin = Math.sin(rad);

      final int midX = (int)(x + radius * cos);
      final int midY = (int)(y + radius * sin);

      final int leftX = (int)(midX + radius * 2.5 * Math.cos(Math.PI * 2 * (angle - 45)/360));
      final int leftY = (int)(midY + radius * 2.5 * Math.sin(Math.PI * 2 * (angle - 45)/360));
      final int rightX = (int)(midX + radius * 2.5 * Math.cos(Math.PI * 2 * (angle + 45)/360));
      final int rightY = (int)(midY + radius * 2.5 * Math.sin(Math.PI * 2 * (angle + 45)/360));

      final int outerLeftX = leftX + (int)(radius *5 * cos);
      final int outerLeftY = leftY + (int)(radius *5 * sin);
      final int outerRightX = rightX + (int)(radius * 5 * cos);
      final int outerRightY = rightY + (int)(radius * 5 * sin);

      graphics.fillTriangle(midX, midY, leftX, leftY, rightX, rightY);
      graphics.fillTriangle(outerLeftX, outerLeftY, leftX, leftY, rightX, rightY);
      graphics.fillTriangle(rightX, rightY, outerRightX, outerRightY, outerLeftX, outerLeftY);
   }

   /**
    * Draws four petals 90 degrees apart, starting 45 degrees past startAngle, then restores the
    * caller's color.
    */
   public static void drawSpinner(final Graphics graphics, final int x, final int y, final int width, final int color, final double startAngle) {
      final int oldColor = graphics.getColor();

      graphics.setColor(color);

      drawPetal(graphics, x, y, width, startAngle + 45);
      drawPetal(graphics, x, y, width, startAngle + 135);
      drawPetal(graphics, x, y, width, startAngle + 225);
      drawPetal(graphics, x, y, width, startAngle + 315);

      graphics.setColor(oldColor);
   }

   public void paintWithOffset(final Graphics graphics, final int yOffset) {
      try {
         // determine centre position; this depends on canvas size
         final int width = canvas.getWidth();
         final int height = canvas.getHeight();
         final int centre = width /2;

         // light gray background
         graphics.setGrayScale(245);
         graphics.fillRect(0, 0, width, height);

         final int largeSize = GuiCanvas.getInstance().scaleToScreen(35);
         final int smallSize = GuiCanvas.getInstance().scaleToScreen(17);
         final int tinySize = GuiCanvas.getInstance().scaleToScreen(7);

         // Elapsed time turned into degrees at 5 degrees per second.
         final double time = (System.currentTimeMillis() - startTime) * 5.0 / 1000;
         // Wraps into [0, 360). For example, 90 s gives 450, and 450 - 360 = 90.
         final double angle = time - 360 * Math.floor(time/ 360);

         // The three spinners turn at 1x, 2.5x and 5x this angle. Their positions are fixed pixel
         // offsets; only their sizes are scaled.
         drawSpinner(graphics, 40, canvas.getHeight() - 40, largeSize, Palette.rgb(240, 240, 255), angle);
         drawSpinner(graphics, 10, 20, smallSize, Palette.rgb(230, 230, 245), angle *2.5);
         drawSpinner(graphics, canvas.getWidth() - 25, 100, tinySize, Palette.rgb(225, 225, 240), angle *5);


         final int scrollPosition = 10;
         // The logo's top edge sits 10 pixels below a third of the canvas height.
         final int logoBox = height /3 + scrollPosition;
         final int logoBottom = logoBox + logo.getHeight();
         final int logoLeft = (width - 4 - logo.getWidth()) / 2;
         // The logo is anchored by its bottom-right corner. With width 240 and a logo 100 wide,
         // logoLeft is 68, so the right edge is at 172 and the left edge at 72: centred and
         // shifted 2 pixels right.
         graphics.drawImage(logo, width - logoLeft, logoBottom, Graphics.RIGHT | Graphics.BOTTOM);

         graphics.setColor(0);
         final int y = logoBottom + 30;
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

         // draw only the last log lines that fit below the logo
         final String[] lines = StringUtil.split(log, '\n');
         final int lineHeight = graphics.getFont().getHeight() - 2;
         // Skips the oldest lines so that only those fitting between y and the canvas bottom are
         // drawn; the result is clamped to 0 when all lines fit. For example, 20 lines, height
         // 320, y 200 and lineHeight 12 leave room for 10 lines, so first is 10.
         final int first = Math.max(lines.length - (canvas.getHeight() - y) / lineHeight, 0);
         for (int i = first; i < lines.length; ++ i) {
            // The first drawn line's baseline is one lineHeight below y.
            graphics.drawString(lines[i], centre, y + lineHeight * (i + 1 - first), Graphics.HCENTER | Graphics.BASELINE);
         }
      } finally {
         // Runs even if drawing throws, so the dispatcher is always released after a paint.
         GuiCanvas.getInstance().releaseDispatcher();
      }
   }

   public void paint(final Graphics graphics) {
      // ignored
   }

   /**
    * Each message goes both to the debug log and to the text this screen draws.
    */
   public void appendStatus(final String message) {
      DebugCanvas.addEntry(message);

      this.log += message;
   }

   public void handleKey(final String type, final int key, final int duration) {
      // ignored during start phase
   }

   public void handlePointer(final String type, final int x, final int y, final int duration) {
      // ignored
   }


   public void show() {
      // ignored
   }

   public void hide() {
      // ignored
   }

   public String toString() {
      return "Launch mode";
   }

   public boolean isActive() {
      // Always true: this screen never reports itself inactive.
      return true;
   }
}
