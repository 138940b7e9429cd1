/*
 * Holds the shared loaders and managers, builds service request URLs carrying the account
 * credentials, and handles JSON replies to requests sent by postRequest. A reply first arrives as
 * a string data event and is reposted serially, then parsed when that serial event returns here. A
 * success is dispatched to the RouteOverlay passed as the callback tag; an error reply, an
 * unparsable one or a network error shows an error dialog.
 */
package unnamed;

public final class ServerClient implements ResultListener
{
	/**
	 * Points to the most recently constructed client.
	 */
	public static ServerClient instance;

	public final PageLoader pageLoader;
	public final SessionManager sessionManager;
	public final GeoResources geoResources;
	public final PropSet mapSettings;
	public final DebugCanvas logger;
	public LayerManager layerManager;
	public long lastTimestamp = 0;

	public ServerClient(PageLoader pageLoader, SessionManager sessionManager, GeoResources geoResources, PropSet mapSettings, DebugCanvas logger)
	{
		ServerClient.instance = this;
		this.pageLoader = pageLoader;
		this.sessionManager = sessionManager;
		this.geoResources = geoResources;
		this.mapSettings = mapSettings;
		this.logger = logger;
	}




	/**
	 * The receiver travels as the callback tag and returns as destination in event; the session id
	 * goes as "_sid" and the parameters are copied in by ViewportScroller.copyAttributes.
	 */
	final void postRequest(String service, RouteOverlay receiver, PropSet parameters)
	{
		UrlBuilder urlBuilder = UrlBuilder.fromBase(AppScriptHandler.getServiceHandlerUrl(service));
		urlBuilder.param("_sid", Session.getSessionId());

		ViewportScroller.copyAttributes(parameters, urlBuilder);

		this.pageLoader.loadWithCallback(urlBuilder.toString(), this, receiver);
	}

	/**
	 * Returns to the map geoResources, which shows the layer that was active last.
	 */
	public final void gotoLastUsedMap()
	{
		GuiCanvas.getInstance().showScreen("map mode");
	}

	static void sendLayerAction(String layerUrl, String actionDescription)
	{
		DebugCanvas.logWithTag(actionDescription + " layer", "layer", layerUrl);
		// Builds an editlayers request with credentials, action, uuid and layer URL and queues it
		// with PageLoader.enqueueTask.
		PageLoader.enqueueTask(ServerClient.addCredentials(
				UrlBuilder.fromBase(AppScriptHandler.getServiceHandlerUrl("editlayers")))
				.param("action", actionDescription)
				.param("uuid", Session.getUuid())
				.param("layerURL", layerUrl).toString(), null);
	}

	/**
	 * Username and password are added only when the username is non-null and non-empty; the same
	 * builder is returned so calls chain.
	 */
	public static UrlBuilder addCredentials(UrlBuilder request)
	{
		String phone = Session.getAccountUsername();
		String password = Session.getAccountPassword();
		boolean isLoggedIn = (phone != null) && (phone.length() > 0);

		if (!isLoggedIn) {
			return request;
		}

		return request
			.param("username", phone)
			.param("password", password);
	}

	public static String buildHeader()
	{
		// Each entry is "key|value;\n", e.g. "lang|" followed by the locale.
		StringBuffer result = new StringBuffer();

		String terminator = ";\n";
		result.append("phoneVersion|" + Session.getPlatform() + terminator);
		result.append("midletVersion|" + Session.getMidletVersion() + terminator);
		result.append("uuid|" + Session.getUuid() + terminator);
		result.append("lang|" + Session.getLocale() + terminator);

		return result.toString();
	}

	public final void event(Object sender, Object destination, Object id, Object info)
	{
		if (sender == PageLoader.STRING_DATA_EVENT) {
			// The reply is reposted through DelayedEventCall.postSerially under DATA_SERIAL_EVENT
			// and parsed when that event arrives.
			DelayedEventCall.postSerially(this, PageLoader.DATA_SERIAL_EVENT, destination, id, info);
		}
		else if (sender == PageLoader.DATA_SERIAL_EVENT) {
			String reply = (String)info;

			try {
				ISObject tree = (new JsonParser()).parse(reply);
				ISObject errorObject = tree.lookup("error", null, null);

				if (errorObject == null) {
					((RouteOverlay)destination).dispatch(tree);
					return;
				}

				int errorCode = errorObject.getInt("code", -1);
				int dialogId;

				// Code 14 keeps its own dialog; every other code, including -1 for a missing one,
				// uses 13.
				switch (errorCode) {
				case 14:
					dialogId = 14;
					break;
				default:
					dialogId = 13;
					break;
				}
				GuiCanvas.getInstance().showQuestionDialog(2, dialogId, null, 1);
			}
			catch (Exception e) {
				DebugCanvas.logException("Parsing geocoding reply: " + reply, e);
				GuiCanvas.getInstance().showQuestionDialog(2, 13, null, 1);
			}
		}
		else {
			DebugCanvas.logInfo("Environment: unexepcted event " + sender);
		}
	}


	public final void error(Object sender, Object destination, Object id, String errorMessage)
	{
		int dialogConfirmation = 39;
		GuiCanvas.getInstance().showQuestionDialog(2, dialogConfirmation, errorMessage, 1);
	}

}
