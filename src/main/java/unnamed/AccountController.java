/*
 * Runs the account login, refresh, sign-up and rating requests against the login service and
 * applies their JSON replies to the session, the map view, the ad settings and the cache.
 * sendRequest builds the request URL and hands it to the page loader with the request type as the
 * callback tag. The reply comes back through event, which passes every sender it does not
 * recognise to handleResponse; network failures arrive in error instead. In synchronous mode
 * handleResponse and error set finished and wake threads waiting on this object, and isFinished
 * reports that flag. saveAndLogin switches to asynchronous mode, where a login reply calls
 * onLoggedIn directly and update dialog answers may open the download page built from updateUrl.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AccountController implements ResultListener
{
	/**
	 * Recentred when a refresh reply carries a position.
	 */
	private final MapComponent mapView;

	/**
	 * Receives the logged-in, add-layer and close-midlet events raised here.
	 */
	private final ResultListener listener;
	public final ServerClient server;
	/**
	 * Entries named in a login reply's clearCacheFrom list are removed from this store.
	 */
	private final StorageBase cache;

	/**
	 * Set when a synchronous request completes or fails; written and read under this object's lock
	 * so waiters see it.
	 */
	private boolean finished = false;
	/**
	 * Starts true and only saveAndLogin clears it; it decides whether errors show a dialog,
	 * whether waiters are woken and whether onLoggedIn runs from handleResponse.
	 */
	private boolean synchronous = true;
	/**
	 * The last successful login reply, or null after a refused one; onLoggedIn reads the update
	 * fields and new layers from it.
	 */
	private PropSet reply = null;
	/**
	 * The clamped code of a refused login, or 37 after a network error.
	 */
	private int errorCode = -1;

	/**
	 * Read from the reply by onLoggedIn; openDownloadPage uses it as the base address.
	 */
	private String updateUrl = null;
	private boolean forceUpdate = false;

	/**
	 * Cleared when a request is sent and set when a login-type reply starts being handled;
	 * volatile so other threads see the change.
	 */
	public volatile boolean requestPending = false;

	/**
	 * The credentials of the session before a registration; a refused registration puts them back.
	 */
	String[] accountBeforeSignUp = { "", "" };

	/**
	 * Stored config credentials are copied into the session only when the configured username is
	 * non-empty, so an empty config leaves the session credentials as they were.
	 */
	public AccountController(MapComponent mapView, ServerClient server, ResultListener listener,
		StorageBase cache)
	{
		this.mapView = mapView;
		this.cache = cache;
		this.server = server;
		this.listener = listener;

		String phone = Session.getConfigUsername();
		String password = Session.getConfigPassword();
		if (!phone.equals("")) {
			Session.setAccountCredentials(phone, password);
		}
	}

	/**
	 * Returns the string under fieldName, or null when the field is missing; a value of another
	 * type fails the cast and also yields null.
	 */
	private static String readField(PropSet reply, String fieldName)
	{
		try {
			StringValue value = (StringValue)reply.lookup(fieldName, null, null);

			if (value == null) {
				return null;
			}
			return value.value;
		}
		catch (Exception e) {
			// catch all cast errors
			return null;
		}
	}

	public final void saveAndLogin(String userName, String password, boolean fetchServerLayers)
	{
		// Credentials go into the session first because sendRequest reads them through
		// ServerClient.addCredentials.
		Session.setAccountCredentials(userName, password);

		// the reply is handled asynchronously
		this.synchronous = false;

		if (fetchServerLayers) {
			this.sendRequest(LOGIN_AND_GET_LAYERS);
		}
		else {
			this.sendRequest(LOGIN_WITHOUT_LAYERS);
		}
	}

	public final void sendRequest(int requestType)
	{
		UrlBuilder request = UrlBuilder.fromBase(AppScriptHandler.getServiceHandlerUrl(Session.getLoginServiceName()));

		// A refresh leaves out the "c" and "mapDb" parameters sent with every other request type.
		boolean isRefresh = requestType == REFRESH;

		LabeledValue cell = PlatformUtils.getCellId();

		request.param("phoneVersion", Session.getPlatform())
			.param("midletVersion", Session.getMidletVersion())
			.param("uuid", Session.getUuid())
			.param("downloadSource", Session.getDownloadSource())
			.param("premiumId", Session.getPremiumId());

		// The cell id is sent only when the platform reports one.
		request.paramIf("cc", cell, cell != null);

		ServerClient.addCredentials(request);

		// mapDb falls back to 1 when the setting is absent.
		int mapDb = server.sessionManager.settings.getInt("mapDb", 1);
		request
			.paramIf("c", Session.getScnt(), !isRefresh)
			.paramIf("mapDb", new Integer(mapDb), !isRefresh)
			.param("sc", Session.getSearchCount())
			.paramIf("sid", Session.getSessionId(), SessionManager.hasSession());

		this.requestPending = false;
		// The request type is boxed as the callback tag; handleResponse unboxes it to pick the
		// reply handling.
		this.server.pageLoader.loadWithCallback(request.toString(), this, new Integer(requestType));
	}

	public static int saveAccount()
	{
		// The version is read before saving and returned plus one even when the save throws, e.g.
		// version 3 gives 4.
		int version = Session.getSettingsVersion();

		try {
			Session.updateSettings();
			PlatformUtils.saveSettings("Account", Session.getAccount());
		}
		catch (Exception e) {
			DebugCanvas.logException("failed to store account settings", e);
		}

		return version + 1;
	}

	private void handleResponse(Object requestType_, String reply)
	{
		// The tag must be the Integer passed by sendRequest; a type that matches no case is
		// ignored.
		int requestType = ((Integer)requestType_).intValue();

		switch (requestType) {
		case LOGIN:
		case LOGIN_WITHOUT_LAYERS:
		case REFRESH:
		case LOGIN_AND_GET_LAYERS:
			// Only LOGIN_AND_GET_LAYERS counts as automatic; the flag goes through onLoggedIn into
			// the listener's logged-in event.
			boolean isAutomaticLogin = requestType == LOGIN_AND_GET_LAYERS;
			try {
				this.requestPending = true;

				DebugCanvas.addEntry(reply);

				// A reply without an "error" member counts as success and is cast to PropSet; a
				// reply that fails to parse or cast ends in the catch below, skipping every later
				// step.
				ISObject response = (new JsonParser()).parse(reply);
				ISObject error = response.lookup("error", null, null);

				if (error == null) {
					final PropSet account = (PropSet)response;
					this.reply = account;

					// update account details
					String sid = account.getString("sid", null);
					String email = account.getString("email", "@");// using fake text as default here
					String phoneno = account.getString("phoneno", "+");// using fake text as default here

					// Account details are stored only when the session has a username, so an
					// anonymous login keeps just the position and settings.
					if (Session.getAccountUsername().length() > 0) {
						Session.setAccountCredentials(Session.getAccountUsername(), Session.getAccountPassword());
						Session.setEmail(email);
						Session.setPhoneNo(phoneno);
						Session.setSessionId(sid);

						Session.saveAccount();
					}

					// store the last known position
					String xStr = account.getString("x", null);
					String yStr = account.getString("y", null);
					String hStr = account.getString("h", null);

					// The position is saved on every success but the map moves only on a refresh
					// carrying x; coordinates are rounded by round5 and the height capped, e.g. h
					// "250" sets a geo height of 180.0, with rotation reset to 0.
					Session.saveLogin(xStr, yStr, hStr);
					if (requestType == REFRESH && xStr != null) {
						double x = RoundedNumber.round5(Double.parseDouble(xStr));
						double y = RoundedNumber.round5(Double.parseDouble(yStr));
						double h = Double.parseDouble(hStr);

						this.mapView.layers.map.setCenterX(x);
						this.mapView.layers.map.setCenterY(y);
						this.mapView.layers.map.setGeoHeight(Math.min(h, 180.0));
						this.mapView.layers.map.setRotation(0);

						this.mapView.canvas.repaint();
					}

					// check whether to display ads
					String adLevel = account.getString("adFrequency", "15");
					AdListener.getInstance().setLevel(Integer.parseInt(adLevel));

					// Ads run only when the server allows them and the session is not premium.
					boolean allowAds = account.getBool("adsEnabled", true);
					// don't request ads if user paid for app.
					AdListener.getInstance().setEnabled(allowAds && !Session.isPremium());

					// delete cached resources that may have changed
					ISObject clearCacheFrom = account.lookup("clearCacheFrom", null, null);
					if (clearCacheFrom != null) {
						String clearStr;

						for (int i = 0; (clearStr = clearCacheFrom.getStringAt(i)) != null; i += 1) {
							if (clearStr.endsWith("**")) {
								// clear sub tree
								clearStr = clearStr.substring(0, clearStr.length() - 2);
								this.cache.removeKey(clearStr);
							}
							else {
								this.cache.deleteRecord2(clearStr);
							}
						}
					}

					String serverUrlStr = account.getString("serverURL", null);
					// A server URL in the reply replaces the stored value through
					// AppScriptHandler.setStoredValue.
					if (serverUrlStr != null) {
						AppScriptHandler.setStoredValue(serverUrlStr);
					}
				}
				else if (requestType != REFRESH) {
					// shown directly, without the connection check of error()
					this.reply = null;
					// A refused refresh changes nothing; for other types, clearing reply makes
					// onLoggedIn return early, and the code is clamped before it goes to the
					// dialog.
					this.errorCode = UiStrings.clampIndex(error.getInt("code", -1));

					String errorMessage = error.getString("message", "");

					// log the user out
					Session.setAccountCredentials("", "");

					// An empty server message shows the dialog chosen by the error code; otherwise
					// the server's own text is shown.
					if (StringUtil.isEmpty(errorMessage)) {
						GuiCanvas.getInstance().showQuestionDialog(37, this.errorCode, null, 1);
					}
					else {
						GuiCanvas.getInstance().showInfoDialog(37, new String[] { errorMessage }, 1);
					}
				}
			}
			catch (Exception e) {
				// Only the first 25 characters of the reply are logged, e.g. a 100-character reply
				// logs 25.
				String exceptionMessage = (reply != null)
					? reply.substring(0, Math.min(reply.length(), 25))
					: "";
				DebugCanvas.logException("Login" + ((reply != null) ? ", " + exceptionMessage : ""), e);
			}

			// Runs after every login-type reply, including ones whose handling threw.
			AutomationFactory.getAutomation();

			// In synchronous mode only the waiters are woken and onLoggedIn is left to the caller;
			// in asynchronous mode a non-refresh reply runs onLoggedIn here, with its exceptions
			// logged rather than passed on.
			if (this.synchronous) {
				// wake threads waiting for the login to finish
				synchronized (this) {
					this.finished = true;
					this.notifyAll();
				}
			}
			else if (requestType != REFRESH) {
				try {
					this.onLoggedIn(isAutomaticLogin);
				}
				catch (Exception e) {
					DebugCanvas.logException("postLogin", e);
				}
			}
			break;
		// Sign-up and rating replies never set finished, so they do not wake a synchronous waiter.
		case SIGNUP:
			try {
				ISObject error = (new JsonParser()).parse(reply).lookup("error", null, null);

				// On success the new account logs in asynchronously with layers, using the
				// credentials now in the session; on refusal the credentials saved before sign-up
				// are restored.
				if (error == null) {
					GuiCanvas.getInstance().closeTopScreen();
					GuiCanvas.getInstance().showQuestionDialog(0, 48, null, 0);

					// log in with the new account
					this.saveAndLogin(Session.getAccountUsername(), Session.getAccountPassword(), true);
				}
				else {
					int errorCode_ = UiStrings.clampIndex(error.getInt("code", -1));

					Session.setAccountCredentials(accountBeforeSignUp[0], accountBeforeSignUp[1]);
					GuiCanvas.getInstance().showQuestionDialog(46, errorCode_, null, 1);
				}
			}
			catch (Exception e) {
				DebugCanvas.logException("signup failed", e);
			}
			break;
		case POST_RATE_REQUEST:
			try {
				ISObject error = (new JsonParser()).parse(reply).lookup("error", null, null);

				// The rating result is reported only by dialog; nothing else is changed.
				if (error == null) {
					GuiCanvas.getInstance().showQuestionDialog(0, 60, null, 0);
				}
				else {
					int errorCode_ = UiStrings.clampIndex(error.getInt("code", -1));

					GuiCanvas.getInstance().showQuestionDialog(2, errorCode_, null, 1);
				}
			}
			catch (Exception e) {
				DebugCanvas.logException("post rate failed", e);
			}
			break;
		}
	}


	public final void event(Object sender, Object id, Object sessionId, Object info)
	{
		// Senders and ids are compared by reference with string literals, which works because
		// equal literals share one interned object.
		if (sender == "MapRenderThread before buffer switch event id") {
			SessionManager sessionManager = this.server.sessionManager;

			// 900000 ms is 15 minutes; locatorChanged becomes true when the locator moved less
			// than 10000 ms before this tick.
			if ((System.currentTimeMillis() - sessionManager.lastTickTime) > 900000L) {
				// refresh at most every 15 minutes
				sessionManager.lastTickTime = System.currentTimeMillis();

				sessionManager.locatorChanged = ((sessionManager.lastTickTime - sessionManager.lastLocatorTime) < 10000L);

				sessionManager.tick(false, false);
			}
		}
		else if (sender == "MapRenderThread after buffer switch event id"
			|| sender == "MapRenderThread before update event id") {
			// do nothing
		}
		else if (sender == "Dialog reply event") {
			// For a forced update the second option closes the midlet; for a normal update it only
			// pops the dialog.
			if (id == "force update dialog id") {
				DebugCanvas.logWithTag("forced update", "accepted", new Boolean(info == "first option reply").toString());

				if (info == "first option reply") {
					this.openDownloadPage();
				}
				else if (info == "second option reply") {
					this.listener.event("close midlet event", null, null, null);
				}
			}
			else if (id == "update dialog id") {
				DebugCanvas.logWithTag("application update", "accepted", new Boolean(info == "first option reply").toString());

				if (info == "first option reply") {
					this.openDownloadPage();
				}
				else if (info == "second option reply") {
					GuiCanvas.getInstance().popDialog();
				}
			}
			else {
				DebugCanvas.logInfo("Account: unhandled dialog response for " + id);
			}
		}
		else {
			// Any other sender is taken as a page loader reply: id is the request type tag and
			// info the reply text.
			this.handleResponse(id, (String)info);
		}
	}


	private void openDownloadPage() {
		try {
			// The account is saved before the browser opens; updateUrl must already be set by
			// onLoggedIn.
			Session.saveAccount();
			String url = UrlBuilder.fromBase(this.updateUrl)
				.param("downloadSource", Session.getDownloadSource())
				.param("premiumId", Session.getPremiumId())
				.toString();
			PlatformUtils.launchUrl(Session.getMidlet(), url);
		}
		catch (Exception e) {
			DebugCanvas.logException("Launch browser", e);
		}
	}

	/**
	 * Synchronized because notifyAll needs this object's lock; the destination's data is compared
	 * with the boxed SIGNUP tag.
	 */
	public final synchronized void error(Object sender, Object destination, Object id, String errorMessage)
	{
		// A sign-up that did not reach the server leaves the account it had, as a refused one does.
		if (new Integer(SIGNUP).equals(((MapElement)destination).data)) {
			Session.setAccountCredentials(accountBeforeSignUp[0], accountBeforeSignUp[1]);
		}
		if (this.synchronous) {
			// isOnline makes a network request on this thread before the dialog appears, to choose
			// which advice follows the error message.
			String alternateMessage = AccountController.isOnline()
				? "Please try again later!"
				: "Please check your phone's internet settings and try again!";
			GuiCanvas.getInstance().showInfoDialog(0, new String[] { errorMessage, alternateMessage }, 1);
		}
		this.errorCode = 37;
		if (this.synchronous) {
			this.finished = true;
			this.notifyAll();
		}
	}

	/**
	 * True only when the connection opens and its input stream opens and closes; any failure,
	 * security or otherwise, gives false, and the connection is closed in finally.
	 */
	private static boolean isOnline()
	{
		final String URL = "http://connectivity-check.example/";

		try {
			HttpConnection connection = (HttpConnection)Connector.open(URL);

			try {
				connection.openInputStream().close();
			}
			finally {
				((Connection)connection).close();
			}
			return true;
		}
		catch (SecurityException e) {
			// network access denied
			return false;
		}
		catch (IOException e) {
			// the network could not be reached
			return false;
		}
		catch (Throwable e) {
			return false;
		}
	}

	public final void onLoggedIn(boolean isAutomaticLogin)
	{
		// Also returns here after a refused login, since that clears reply.
		if (this.reply == null) {
			// nothing to do without a successful login reply
			return;
		}

		// The listener hears of the login only when the session manager reports an account.
		if (SessionManager.hasAccount()) {
			this.listener.event("logged in event", null, null, new Boolean(isAutomaticLogin));
		}
		if (this.synchronous) {
			String updateMsg = AccountController.readField(this.reply, "updateMsg");

			this.updateUrl = AccountController.readField(this.reply, "updateUrl");
			// Any value present means a forced update, e.g. "false" still forces it.
			this.forceUpdate = AccountController.readField(this.reply, "forceUpdate") != null;

			if (updateMsg != null) {
				// The title and prompt ids depend only on forceUpdate.
				int title = this.forceUpdate ? 28 : 56;
				int prompt = this.forceUpdate ? 20 : 57;

				Hashtable model = DialogScreen.createDialog(
						this.forceUpdate ? "force update dialog id" : "update dialog id",
						updateMsg, 2, title, prompt);
				GuiCanvas.getInstance().pushDialog(new DialogScreen(GuiCanvas.getInstance().getViewport(), model, this));
			}
		}

		// New layers are added in both modes, after any update dialog is pushed.
		this.addLayers(this.reply.lookup("newLayers", null, null));
	}

	private void addLayers(ISObject layerUrls)
	{
		// Each URL becomes an add-layer event, then one confirmation dialog follows whenever the
		// list is present, even an empty one.
		if (layerUrls != null) {
			String layerUrl;
			for (int index = 0; (layerUrl = layerUrls.getStringAt(index)) != null; index += 1) {
				this.listener.event("add account layer event", null, null, layerUrl);
			}
			GuiCanvas.getInstance().showQuestionDialog(0, 47, null, 0);
		}
	}

	/**
	 * 1 when this is the first start, with no stored account, so the intro is shown; else 0.
	 */
	public static int getLoginType()
	{
		return Session.isNewAccount() ? 1 : 0;
	}

	/**
	 * Synchronized to match the writes in handleResponse and error.
	 */
	public final synchronized boolean isFinished()
	{
		return this.finished;
	}

	/**
	 * Request type tags, boxed as Integers through the page loader back into handleResponse.
	 */
	public static final int LOGIN = 0;
	private static final int LOGIN_WITHOUT_LAYERS = 1;
	public static final int SIGNUP = 2;
	private static final int REFRESH = 4;
	public static final int POST_RATE_REQUEST = 5;
	private static final int LOGIN_AND_GET_LAYERS = 6;
}
