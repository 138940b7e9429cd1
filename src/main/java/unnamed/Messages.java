/*
 * Holds the user-facing texts in a static table looked up by index, and can overwrite them from
 * application properties when a language is set. loadMessages changes the shared table in place,
 * so it must run before texts are read for the new values to show. checkIndex clamps an index into
 * the table's range.
 */
package unnamed;

import com.mivalor.app.MyMidlet;

/**
 * Contains messages that the user might be exposed to, so that these can be
 * translated between languages.
 * 
 */
public final class Messages {

	// Translations
	private static String[] messages = {
		/*   0 */ "Info",
		/*   1 */ "Warning",
		/*   2 */ "Error",
		/*   3 */ "The layer is already added!",
		/*   4 */ "Failed to load image!",
		/*   5 */ "Failed to load document!",
		/*   6 */ "Failed to load!",
		/*   7 */ "Failed to send SMS!",
		/*   8 */ "Failed to make call!",
		/*   9 */ "Use up/down to select objects",
		/*  10 */ "Found ",
		/*  11 */ " items.",
		/*  12 */ "No items found!",
		/*  13 */ "Service error!",
		/*  14 */ "No match!",
		/*  15 */ "Menu",
		/*  16 */ "Back",
		/*  17 */ "Map",
		/*  18 */ "OK",
		/*  19 */ "Cancel",
		/*  20 */ "Exit",
		/*  21 */ "Exit Locago?",
		/*  22 */ "Continue",
		/*  23 */ "Recommend to friend",
		/*  24 */ "Rate Layer",
		/*  25 */ "Reload Page",
		/*  26 */ "Remove Layer",
		/*  27 */ "Software Update",
		/*  28 */ "Update",
		/*  29 */ "Settings",
		/*  30 */ "Try zoom in [7]",
		/*  31 */ "Show on map",
		/*  32 */ "Route to",
		/*  33 */ "Route from",
		/*  34 */ "This feature is not yet implemented!",
		/*  35 */ "Clear resident cache",
		/*  36 */ "Do you want to clear all geodata, pages and images cached on memory card or phone memory?",
		/*  37 */ "Sign in failed",
		/*  38 */ "No matching address found",
		/*  39 */ "",
		/*  40 */ "This is a built-in layer that can not be removed.",
		/*  41 */ "Multiple matching addresses:",
		/*  42 */ "Not a valid location!",
		/*  43 */ "No route found!",
		/*  44 */ "Wrong user name or password.",
		/*  45 */ "A user with that name already exists.",
		/*  46 */ "Registration failed.",
		/*  47 */ "One or more layers were added.",
		/*  48 */ "Registration successful.",
		/*  49 */ "No GPS position available",
		/*  50 */ "Thank you, your report has been sent.",
		/*  51 */ "The username you supplied is too short, at least 2 characters are required.",
		/*  52 */ "The username you supplied is too long, a most 50 characters are allowed.",
		/*  53 */ "The password you supplied is too short, at least 6 characters are required.",
		/*  54 */ "The password you supplied is too long, a most 50 characters are allowed.",
		/*  55 */ "This layer could not be loaded. Remove?",
		/*  56 */ "Yes",
		/*  57 */ "No",
		/*  58 */ "This functionality requires you to be signed in.",
		/*  59 */ "You have already rated this layer.",
		/*  60 */ "Thank you for your feedback!",
		/*  61 */ "Start location not found.",
		/*  62 */ "End location not found.",
		/*  63 */ "The address lookup might not be ready yet",
		/*  64 */ "Please wait and try again.",
		/*  65 */ "Previous entries",
		/*  66 */ "You now have added [PARAM] layers. To make Locago run faster it is recommended that you have no more than [PARAM] layers. Remove with Menu -> Remove Layer.",
		/*  67 */ "Sign in",
		/*  68 */ "Sign out",
		/*  69 */ "Add Layer",
		/*  70 */ "More...",
		/*  71 */ "Bluetooth search failed",
		/*  72 */ "Make sure bluetooth is enabled and try again." };

	/**
	 * Gives a message by its number.
	 * 
	 * @param message
	 *            The number of the message
	 * @return The translated message
	 */
	public static String getMessage(int message) {
		// An index outside 0 to 72 throws ArrayIndexOutOfBoundsException; checkIndex guards
		// against that.
		return messages[message];
	}

	public static int checkIndex(int i) {
		// 72 is the last index of the table; any other value, such as -1 or 73, maps to 2, the
		// Error entry.
		if (i >= 0 && i <= 72) {
			return i;
		} else {
			return 2;
		}

	}

	/**
	 * getAppProperty returns null for an absent property, which both checks here rely on.
	 */
	public static void loadMessages(MyMidlet midlet) {
		// Translations are only loaded when the application properties name a
		// language
		if (midlet.getAppProperty("Language") == null) {
			return;
		}

		String message;
		// Properties named Message0, Message1 and so on replace entries in order, and loading
		// stops at the first missing one or at the table's end. If Message6 is absent, entries 6
		// onward keep their built-in text even when Message7 exists.
		for (int i = 0; i < messages.length
				&& (message = midlet.getAppProperty("Message" + i)) != null; i++) {
			messages[i] = message;
		}
	}

}
