/*
 * Static helpers over MIDP services: platform requests for links and phone calls, a one-thread
 * pool for sound, a path-keyed image cache, network ids read through the automation's localize,
 * settings kept as the first record of a record store, id extraction from document urls, and text
 * messages. When the platform needs the midlet to exit first, a close event goes to the midlet,
 * which must implement ResultListener.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * various routines for dealing with platform-specific functions
 */
public final class PlatformUtils {

	private static Hashtable imageCache = new Hashtable();

	/**
	 * A ConnectionNotFoundException reaches the caller unchanged although no throws clause
	 * declares it.
	 */
	public static void launchUrl(MIDlet m, String url) {
		try {
			AutomationFactory.getAutomation();

			// launch browser
			if (m.platformRequest(url)) {
				// the midlet has to exit before the request can be handled
				closeMidlet(m);
			}
		} catch (ConnectionNotFoundException e) {
			throw PlatformUtils.<RuntimeException>rethrowUnchecked(e);
		}
	}

	/**
	* initiate call to supplied number.
	* @return whether operation succeeded
	*/
	public static boolean callNumber(MIDlet m, String tel) {
		// Returns true whenever platformRequest returns, closed or not; only
		// ConnectionNotFoundException gives false.
		try {
			if (m.platformRequest("tel:" + tel)) {
				// the midlet has to exit before the call can be made
				closeMidlet(m);
			}
			return true;
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}

	private static void closeMidlet(MIDlet midlet) {
		((ResultListener) midlet).event(
			"close midlet event",
			null,
			null,
			null);
	}

	public static void playSound(String filename, String mime) {
		ThreadPool pool = new ThreadPool(1, "sound player");
		pool.submit(new SoundTask(filename, pool, mime));
	}

	public static Image loadImage(String path) {

		try {
			// Images stay cached by path and are never removed; a failed load returns null
			// uncached, so it is retried.
			Image result = (Image) imageCache.get(path);

			if (result == null) {
				result = Image.createImage(path);
				imageCache.put(path, result);
			}

			return result;

		} catch (Throwable t) {
			return null;
		}
	}

	public static LabeledValue getCellId() {

		String sonyCellId = AutomationFactory.getAutomation().localize("com.sonyericsson.net.cellid");
		String nokiaCellId = AutomationFactory.getAutomation().localize("com.nokia.mid.cellid");

		// fall back to nokia property
		String cellId = sonyCellId != null ? sonyCellId : nokiaCellId;

		// fail if null
		if (isBlank(cellId)) {
			return null;
		}

		// Getting this far with the first key non-null means that key supplied the cell id, so its
		// family of network keys is read.
		boolean sonyEricsson = sonyCellId != null;

		String netPrefix = sonyEricsson ? "com.sonyericsson.net" : "com.nokia.mid";
		String netId = AutomationFactory.getAutomation().localize(netPrefix + (sonyEricsson ? ".cmnc" : ".networkid"));

		if (isBlank(netId)) {
			return null;
		}

		// cut at first non-digit
		for (int i = 1; i < netId.length(); i++) {
			// Keeps the leading digits but always the first character: 01a5 becomes 01, while a12
			// stays whole.
			if (
					"0123456789"
						.indexOf(netId.substring(i, i + 1)) < 0) {
				netId = netId.substring(0, i);
				break;
			}
		}

		// get country id
		String countryId =
			AutomationFactory.getAutomation().localize(
				netPrefix+(sonyEricsson ? ".cmcc" : ".countrycode"));

		if (isBlank(countryId)) {
			return null;
		}

		// get local area
		String localArea =
			AutomationFactory.getAutomation().localize(
				netPrefix+".lac");

		return new LabeledValue(countryId, netId, cellId, localArea);
	}

	/**
	 * Treats null, whitespace-only and the literal text null as missing.
	 */
	private static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}

		if (str.trim().equals("")) {
			return true;
		}

		if (str.equals("null")) {
			return true;
		}

		return false;
	}

	/*
	* settings stuff
	*/

	public static synchronized PropSet loadSettings(String name, PropSet deflt) {

		RecordStore rstore = null;
		try {
			AutomationFactory.getAutomation();
			// A missing store is created empty, so a first run returns the default without saving
			// it.
			rstore = RecordStore.openRecordStore(name, true);

			// get first record
			RecordEnumeration en =
				rstore.enumerateRecords(null, null, false);

			// look for preferences
			if (!en.hasNextElement()) {
				// empty store: return default
				return deflt;
			}

			// get record
			String record =
				new String(
					rstore.getRecord(en.nextRecordId()),
					"UTF-8");
			en.destroy();

			// rename legacy Phone-language key to phoneLanguage
			int phonePos = record.indexOf("Phone-language");
			// Only the first occurrence of the old key is renamed.
			if (phonePos != -1) {
				record =
					record.substring(0, phonePos)
						+ "phoneLanguage"
						+ record.substring(
							phonePos
								+ "Phone-language".length());

			}

			// parse
			JsonParser parser = new JsonParser();
			// A parse result that is not a PropSet throws ClassCastException and takes the default
			// path below.
			return (PropSet) parser.parse(record);

		} catch (Exception e) {

			// The defaults are written so the next load finds them; a failing save is only logged.
			DebugCanvas.logException("failed to read "+name, e);

			// store default values
			try {
				saveSettings(name, deflt);
			} catch (Exception ex) {
				DebugCanvas.logException("failed to store default settings for "+name, ex);
			}

			// return default
			return deflt;
		} finally {
			if (rstore != null) {
				try {
					rstore.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}
	}

	public static synchronized void saveSettings(String name, PropSet props) {
		RecordStore rstore = null;
		try {

			// format settings
			String record = props.toText();
			AutomationFactory.getAutomation();

			// encode as UTF-8
			byte[] data =
				record.getBytes("UTF-8");

			// persist to RMS
			rstore =
				RecordStore.openRecordStore(name, true);
			RecordEnumeration en =
				rstore.enumerateRecords(null, null, false);

			// Overwrites the first enumerated record, or adds one to an empty store, matching the
			// record loadSettings reads.
			if (!en.hasNextElement()) {
				rstore.addRecord(data, 0, data.length);
			} else {
				rstore.setRecord(en.nextRecordId(), data, 0, data.length);
			}

			en.destroy();

		} catch (Throwable t) {
			throw PlatformUtils.<RuntimeException>rethrowUnchecked(t);
		} finally {
			if (rstore != null) {
				try {
					rstore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	* parses the id-parameter from the supplied url
	*/
	public static String parseDocId(String idocUrl) {
		// test for GetDoc-style url
		int getPos = idocUrl.indexOf("GetDoc");
		// For x/GetDoc?id=ab%20c&z=1, the text ab%20c, up to the next & or the end, is passed to
		// decodeUrl.
		if (getPos != -1 && idocUrl.indexOf("id=", getPos) != -1) {

			// find id-param
			int start = idocUrl.indexOf("id=", getPos) + "id=".length();
			int stop = idocUrl.indexOf("&", start);
			if (stop == -1) {
				stop = idocUrl.length();
			}

			return TypeDescriptor.decodeUrl(idocUrl.substring(start, stop));

		} else {

			// locate rightmost '%'
			int spos = idocUrl.lastIndexOf('%');
			// A % with fewer than two characters after it is ignored, and one at index 0 is never
			// cut.
			if (idocUrl.length() < spos + 3) {
				spos = -1;
			}

			// cut out remainder
			idocUrl = spos > 0 ? idocUrl.substring(spos + 3) : idocUrl;

			// remove possible parameters
			spos = idocUrl.indexOf('&');
			// Example: a%2Fdoc7&x=1 loses everything through the two characters after %, then its
			// parameters, giving doc7.
			if (spos > 0) {
				idocUrl = idocUrl.substring(0, spos);
			}

			return idocUrl;

		}

	}

	public static boolean sendSms(String destination, String message) {

		MessageConnection connection = null;
		try {
			// create and send a TX SMS message
			connection = (MessageConnection) Connector.open("sms://" + destination);

			if (connection == null) {
				throw new Exception("SMS service not available");
			}

			TextMessage textMessage =  (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

			textMessage.setPayloadText(message);

			connection.send(textMessage);

			return true;
		} catch (Exception e) {
			DebugCanvas.logException("SMS", e);

			return false;

		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * rethrows the supplied throwable unchanged, without declaring it
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Call sites fix T as RuntimeException, so nothing must be declared; the erased cast
		// throws the original throwable, and the return type only lets callers write throw.
		throw (T) thrown;
	}

}
