package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public final class Platform {
	private int[] data;
	private int offset;
	int size;
	/**
	 * Views size ints of data starting at offset. get(x) reads data[offset + x].
	 */
	public Platform(int[] data, int offset, int size)
	{
		this.size = size;
		this.data = data;
		this.offset = offset;
	}
	public final int get(int x)
	{
		return data[offset + x];
	}

	public Platform() {
	}
	public static void launchUrl(String url) throws ConnectionNotFoundException {
		// In MIDP, true means the MIDlet must exit before the request can go ahead, so the app
		// quits here.
		if (Session.getMidlet().platformRequest(url))
		{
			System.exit(0);
		}
	}
	/* Launches the phone app to call the specified number.
	 * Returns true if it was not possible, false if it succeeded otherwise.
	 * Return values indicate errors only in rare conditions - not all
	 * device return values (e.g. canceled for a dialog) */
	public static boolean dialPhone(String number) {
		try
		{
			if (Session.getMidlet().platformRequest("tel:" + number))
			{
				System.exit(0);
			}
			return false;
		}
		catch (javax.microedition.io.ConnectionNotFoundException e)
		{
			return true;
		}
	}
	public static Image loadImage(String filename) {
		try {
		// Any failure, including a missing resource, gives null.
		return Image.createImage(filename); } catch (Throwable t) { return null; }
	}
}
