/*
 * Map marker that draws a loaded image centered on its projected map position and reports taps
 * that land inside the image's area. setPosition stores map coordinates, which drawTo and
 * handleInput convert through the GeoMap. postEvent asks DataLoader for the image; event stores it
 * when the image callback arrives and triggers a refresh. Until then nothing is drawn, and hit
 * testing uses an 8 by 8 box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite implements Interactive, ResultListener
{
   private Image image = null;
   private int x = 0;
   private int y = 0;
   
   public ImageSprite()
   {
      Font.getDefaultFont();
   }
   
   public final void drawTo(Graphics gc, GeoMap map)
   {
      int[] result = new int[2];
      int imageheight, imagewidth;

      map.projectPoint(x, y, result);
      
      if (image != null)
      {
         imageheight = image.getHeight();
         imagewidth = image.getWidth();
         
         // Anchor 3 is HCENTER | VCENTER, so the image is centered on the projected point.
         gc.drawImage(image, result[0], result[1], 3);
      }
      
      return;
   }

   /**
    * Hit test in map units: the image size is scaled by the map's zoom fields into a box centered
    * on x, y. Example: width 16, zoomExtent 4 and zoomFactorX 2 give a box 32 wide, so with x=100
    * only mx from 85 to 115 hits, since the edges are excluded.
    */
   public final boolean handleInput(int mx, int my, GeoMap map)
   {
      int[] mintemp = new int[2];
      int[] maxtemp = new int[2];
      int width = 8, height = 8, theWidth, theHeight;

      if (image != null)
      {
         width = image.getWidth();
         height = image.getHeight();
      }

      theWidth = (width * map.zoomExtent) / map.zoomFactorX;
      theHeight = (height * map.zoomValue) / map.zoomFactorY;

      mintemp[0] = x - (theWidth/2);
      mintemp[1] = y - (theHeight/2);

      maxtemp[0] = mintemp[0]+theWidth;
      maxtemp[1] = mintemp[1]+theHeight;
      
      if ((mx > mintemp[0]) && (mx < maxtemp[0]) && (my > mintemp[1]) && (my < maxtemp[1]))
         return true;
            
      return false;
   }

   public final void setPosition(int nx, int ny)
   {
      x = nx;
      y = ny;
      
      return;
   }
   
   /**
    * Does nothing before DataLoader is initialized. The request passes this sprite as the
    * listener, so the result comes back through event or error.
    */
   public final void postEvent(String properties)
   {
      // Make sure that the dataloader is instantiated
      if (DataLoader.isInitialized() == false)
         return;
      
      DataLoader.getInstance().requestImage(properties, properties, (byte)3, this, null);
      
      return;
   }
   
   public final void event(Object event, Object owner, Object obj3, Object obj4)
   {
      // Only image events are handled, and obj4 carries the Image.
      if (event != DataLoader.imageEvent)
         return;
      
      image = (Image)obj4;
      
      MainApp.refresh();

      return;
   }

   /**
    * Failures are ignored, so any previous image stays in place.
    */
   public final void error(Object event, Object owner, Object obj3, String errorMessage)
   {
      return;
   }   
}
