/*
 * Turns a loader's byte result into an Image for the caller's listener: it reuses an image already
 * cached for the url or decodes the bytes, caching them while a current loader exists. It then
 * forwards an image event tagged with the stored token. Failures are reported as errors carrying
 * the stored error id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageLoadListener implements ResultListener {
      private final DataLoader loader;
      private ResultListener listener;
      private Object token;
      private String errorId;
      private String url;

      ImageLoadListener(DataLoader loader, Object token, String url, ResultListener listener, String errorId) {
         this.loader = loader;
         this.listener = listener;
         this.token = token;
         this.url = url;
         this.errorId = errorId;
      }

      public final void event(Object type, Object sender, Object context, Object data) {
         try {
            Image image = DataLoader.peekImage(this.loader, this.url);
            if(image == null) {
               // The payload must be a byte[]; any other type throws here and is reported through
               // error().
               InputStream stream = new ByteArrayInputStream((byte[])data);
               image = Image.createImage(stream);
               stream.close();
               if(DataLoader.currentInstance() != null) {
                  DataLoader.cacheImageFor(this.loader, this.url, image);
               }
            }

            this.listener.event(DataLoader.imageEvent, this.token, context, image);
         } catch (Throwable e) {
            String message = e.getMessage();
            this.listener.error(DataLoader.imageEvent, this.token, this.errorId, message);
         }

      }

      public final void error(Object type, Object sender, Object context, String message) {
         this.listener.error(DataLoader.imageEvent, this.token, this.errorId, message);
      }
   }
