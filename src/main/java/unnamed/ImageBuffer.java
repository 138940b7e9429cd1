/*
 * Wraps an LCDUI Image with a reference count that starts at 1. retain raises the count and
 * release lowers it. When release brings the count to zero the image is dropped, and isReleased
 * then reports true.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageBuffer
{
	private int refCount = 1;
	public Image image = null;

	private ImageBuffer()
	{
	}

	public static ImageBuffer create(int width, int height)
	{
		return new ImageBuffer(width, height);
	}

	public ImageBuffer(InputStream mask) throws IOException
	{
		image = Image.createImage(mask);
	}

	private ImageBuffer(int width, int height)
	{
		image = Image.createImage(width, height);
	}

	public final GraphicsPainter getGraphics()
	{
		return new GraphicsPainter(image.getGraphics());
	}

	public final synchronized void release()
	{
		refCount--;
		// The image is cleared only when the count lands exactly on zero.
		if (refCount == 0) image = null;
	}

	public final boolean isReleased()
	{
		return image == null;
	}

	public final synchronized void retain()
	{
		refCount++;
	}

	public final synchronized int getRefCount()
	{
		return refCount;
	}
}
