/*
 * Serves the script object "app": scripts call lookup with a name, and it answers with a layer, a
 * version string or this object after an action such as opening a screen or dialog, sending a
 * server request or changing the stored account. The static URL builders all start from
 * getBaseUrl, which reads Session's main server address on every call, so a new address from
 * setStoredValue changes every later URL. init has to run first, because lookup of "route" or
 * "location" and restoreLocatorSettings use the layers it creates. The answers to the exit and
 * clear-cache questions come back through event, since this object is the listener of those
 * dialogs.
 */
package unnamed;

import java.util.Vector;

import com.mivalor.app.MyMidlet;

/**
 * The script object "app": the application's actions for menus, pages and server replies, and the
 * URL layout of the map service. Every URL derives from the main server address (the locago-server
 * property, replaced by the login reply's serverURL).
 */
public final class AppScriptHandler extends ISObject implements ResultListener {
    /**
     * Path segment under the base address; the page, symbol, service and report URLs sit below it,
     * while geodata sits beside it.
     */
    private static final String APP_NAME = "locago";

    private final MyMidlet midlet;
    private final AccountController account;
    private final ServerClient server;
    private final LayerManager layers;
    private final MapComponent map;
    private final DebugCanvas log;
    private final StorageBase cache;
    /**
     * Set only by init; both fields are null until then.
     */
    private LocationLayer locationLayer;
    private RouteLayer2 routeLayer;

    public AppScriptHandler(MyMidlet midlet, AccountController account, ServerClient server, LayerManager layers,
            MapComponent map, DebugCanvas log, StorageBase cache) {
        this.midlet = midlet;
        this.account = account;
        this.server = server;
        this.layers = layers;
        this.map = map;
        this.log = log;
        this.cache = cache;
    }

    public static String getBaseUrl() {
        String base = Session.getMainServer();
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Nothing derived from the address is kept, so each URL method picks up the new value on its
     * next call.
     */
    public static void setStoredValue(String url) {
        Session.setMainServer(url);
    }

    public static String getLocagoUrl() {
        return getBaseUrl() + APP_NAME;
    }

    public static String getServerUrl() {
        return getLocagoUrl();
    }

    public static String getServiceUrl() {
        return getLocagoUrl();
    }

    public static String getLocagoPath(String name) {
        return getLocagoUrl() + "/" + name;
    }

    public static String getServiceHandlerUrl(String service) {
        return getLocagoUrl() + "/ServiceHandler/" + service;
    }

    public static String getSymbolsUrl() {
        return getLocagoUrl() + "/symbols";
    }

    public static String getPagesUrl() {
        return getLocagoUrl() + "/pages";
    }

    public static String getGeodataUrl() {
        return getBaseUrl() + "geodata";
    }

    /**
     * "i:x" names a page of the service and "s:x" a file under the server's base; anything else is
     * a URL already.
     */
    public static String resolveUrl(String id) {
        if (id.startsWith("i:")) {
            return getPagesUrl() + "/" + id.substring(2);
        }
        if (id.startsWith("s:")) {
            return getBaseUrl() + id.substring(2);
        }
        return id;
    }

    /**
     * Opens the start layers, then the layers the user added earlier (the "Layers" settings), then
     * the location and route layers.
     */
    public void init(boolean showIntro, Vector fixedLayers, Vector bundledLayers, LayerModeView layerMode) {
        // Fixed and bundled layers are opened as not removable; only the saved ones below pass
        // true.
        for (int i = 0; i < fixedLayers.size(); i++) {
            openLayer((String) fixedLayers.elementAt(i), false);
        }
        for (int i = 0; i < bundledLayers.size(); i++) {
            openLayer((String) bundledLayers.elementAt(i), false);
        }
        // With an empty default, the loop runs zero times when no layers were saved.
        PropSet saved = PlatformUtils.loadSettings("Layers", new PropSet());
        for (int i = 0; i < saved.size; i++) {
            openLayer(saved.values[i].toStringValue(), true);
        }
        locationLayer = new LocationLayer(server, account, map);
        layers.openLayer("i:location.idoc", false, false, locationLayer);
        // The route layer is given the location layer, so the location layer has to be created
        // first.
        routeLayer = new RouteLayer2(server, layerMode, layers, map, locationLayer);
        layers.openLayer("i:route.idoc", false, false, routeLayer);
    }

    private void openLayer(String url, boolean removable) {
        layers.openLayer(url, false, false, new MapLayer(map, server, removable, url));
    }

    /**
     * Runs once the program has started: restores the locator settings that the location layer
     * saved.
     */
    public void restoreLocatorSettings() {
        // A null result means the settings were never saved, and the location layer keeps its own
        // state; each flag counts as set only when it is stored as 1.
        PropSet gps = PlatformUtils.loadSettings("GPS", null);
        if (gps != null) {
            locationLayer.locatorFollow = gps.getInt("locatorFollow", 0) == 1;
            locationLayer.setCourseFollow(gps.getInt("locatorCourseFollow", 0) == 1);
            locationLayer.setLocatorEnabled(gps.getInt("locatorEnabled", 0) == 1);
        }
    }

    /**
     * Route and location return their layers and version returns a string value; names this method
     * does not know go to the superclass, and every other recognised name runs its action and
     * returns this.
     */
    public ISObject lookup(String name, ISObject arg, ISObject dflt) throws CodedException {
        // Names are compared by reference: scripts pass interned literals.
        if (name == "route") {
            return routeLayer;
        } else if (name == "location") {
            return locationLayer;
        } else if (name == "requireSignedIn") {
            // Throwing stops the calling script after the sign-in question is shown; with an
            // account the lookup just returns this.
            if (!SessionManager.hasAccount()) {
                GuiCanvas.getInstance().showQuestionDialog(0, 58, null, 0);
                throw new CodedException("Sign in required", 3);
            }
        } else if (name == "menuReply" || name == "pageReply") {
            GuiCanvas.getInstance().sendMenuReply(arg.toStringValue());
        } else if (name == "showMap") {
            GuiCanvas.getInstance().showScreen("map mode");
        } else if (name == "showLayer") {
            GuiCanvas.getInstance().showScreen("layer mode");
        } else if (name == "addLayer") {
            String url = arg.toStringValue();
            // The program is told about the new layer before the server request is sent.
            midlet.event("add account layer event", null, null, url);
            server.sendLayerAction(url, "add");
        } else if (name == "browse" || name == "launchBrowser") {
            PlatformUtils.launchUrl(midlet, arg.toStringValue());
        } else if (name == "upgrade") {
            PlatformUtils.launchUrl(midlet, UrlBuilder.fromBase(getLocagoPath("Upgrade")).param("uuid", Session.getUuid()).toString());
        } else if (name == "call") {
            // A false result from callNumber means the call could not be started, and only then is
            // a message dialog shown.
            if (!PlatformUtils.callNumber(midlet, arg.toStringValue())) {
                GuiCanvas.getInstance().showQuestionDialog(2, 8, null, 1);
            }
        } else if (name == "sms") {
            String message = arg.getString("message", "");
            String message1 = arg.getString("message1", null);
            // The two parts are joined with one space, so "Hi" and "there" are sent as "Hi there".
            if (message1 != null) {
                message = message + " " + message1;
            }
            if (!PlatformUtils.sendSms(arg.getString("number", ""), message)) {
                GuiCanvas.getInstance().showQuestionDialog(2, 7, null, 1);
            }
        } else if (name == "playSound") {
            String file = arg.toStringValue();
            PlatformUtils.playSound(resolveUrl(file), soundType(file));
        } else if (name == "flurry") {
            DebugCanvas.logEvent(arg.getString("event", ""), null, null, null, null);
        } else if (name == "serverRequest") {
            // The reply goes to the handler that ViewportScroller finds for arg; the optional
            // "arg" field is passed on as a PropSet, or as null.
            server.postRequest(arg.getString("name", ""), ViewportScroller.findHandler(arg), (PropSet) arg.getField("arg", null));
        } else if (name == "reloadPage") {
            server.pageLoader.reload();
            // The page on top is then loaded again, in map mode the active layer's page; a page
            // without an address cannot be.
            PageView view = GuiCanvas.getInstance().getCurrentPageState();
            MapLayerController page = view != null ? view.getPage() : layers.activeLayer.source.getLayerPage();
            try {
                page.reloadPage(page.title, new PropSet());
            } catch (AppException e) {
                // A page that cannot be reloaded shows a message instead of failing the script.
                GuiCanvas.getInstance().showQuestionDialog(2, 82, null, 1);
            }
        } else if (name == "signIn") {
            account.saveAndLogin(arg.getString("username", ""), arg.getString("password", ""), false);
        } else if (name == "signUp") {
            String username = arg.getString("username", "");
            String password = arg.getString("password", "");
            // The earlier credentials are kept before Session is overwritten, so they are still
            // known when the sign-up reply reaches the account controller.
            account.accountBeforeSignUp = new String[] { Session.getAccountUsername(), Session.getAccountPassword() };
            Session.setAccountCredentials(username, password);
            String url = UrlBuilder.fromBase(getServiceHandlerUrl("register")).param("username", username)
                    .param("password", password).param("phoneNumber", arg.getString("phoneno", "")).toString();
            // The SIGNUP tag lets the account controller tell this reply apart from a rating
            // reply.
            server.pageLoader.loadWithCallback(url, account, new Integer(AccountController.SIGNUP));
        } else if (name == "signOut") {
            Session.setAccountCredentials("", "");
            // Signing out replaces the session id with the marker "NO_SESSN" and saves the
            // account, so the cleared state survives a restart.
            Session.setSessionId("NO_SESSN");
            Session.saveAccount();
        } else if (name == "rateLayer") {
            String url = UrlBuilder.fromBase(getServiceHandlerUrl("rate")).param("layerUrl", layers.activeLayer.label)
                    .param("rate", arg.getString("rate", "")).param("comment", arg.getString("comment", ""))
                    .paramIf("_sid", Session.getSessionId(), SessionManager.hasSession()).toString();
            server.pageLoader.loadWithCallback(url, account, new Integer(AccountController.POST_RATE_REQUEST));
        } else if (name == "sendReport") {
            // The body is made of "key|value;" lines, for example "area|map;\nmessage|slow;\n",
            // followed by the request header.
            log.sendReport("area|" + arg.getString("area", "") + ";\nmessage|" + arg.getString("message", "") + ";\n"
                    + ServerClient.buildHeader(), getLocagoUrl() + "/Report");
        } else if (name == "clearCache") {
            // event compares dialog ids by reference, so these ids must be the same string
            // literals that event tests.
            showQuestion("clear cache dialog id", 35, 36, 18, 19);
        } else if (name == "exit") {
            showQuestion("exit dialog id", 20, 21, 20, 22);
        } else if (name == "version") {
            return new StringValue(Session.getMidletVersion());
        } else {
            return super.lookup(name, arg, dflt);
        }
        // Reached by every recognised name that does not return a value of its own.
        return this;
    }

    /**
     * The MMAPI content type, after "audio/", of a sound file by its extension: wav is x-wav, mid
     * midi and mp3 mpeg; any other extension is taken as it is.
     */
    static String soundType(String file) {
        // Without a dot, lastIndexOf gives -1 and the whole name is used, so "beep" gives "beep";
        // "A.MP3" is lowercased to "mp3" and gives "mpeg".
        String extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("wav")) {
            return "x-wav";
        } else if (extension.equals("mid") || extension.equals("midi")) {
            return "midi";
        } else if (extension.equals("mp3")) {
            return "mpeg";
        }
        return extension;
    }

    private void showQuestion(String dialogId, int titleId, int textId, int firstLabel, int secondLabel) {
        // Two-button question with this object as listener; the reply arrives in event.
        GuiCanvas.getInstance().pushDialog(new DialogScreen(GuiCanvas.getInstance().getViewport(),
                DialogScreen.buildDialogParams(dialogId, UiStrings.getString(titleId),
                        new String[] { UiStrings.getString(textId) }, 2, firstLabel, secondLabel), this));
    }

    /**
     * Dialog replies: the first option of the exit question closes the program, that of the
     * clear-cache question empties the cache.
     */
    public void event(Object sender, Object dialogId, Object key, Object reply) {
        // The dialog is closed for any reply, but only the first option acts, and only for the two
        // ids this class shows.
        if (sender == "Dialog reply event") {
            GuiCanvas.getInstance().popDialog();
            if (reply == "first option reply") {
                if (dialogId == "exit dialog id") {
                    midlet.event("close midlet event", null, null, null);
                } else if (dialogId == "clear cache dialog id") {
                    cache.clear();
                }
            }
        }
    }

    /**
     * Errors are ignored.
     */
    public void error(Object sender, Object tag, Object errorId, String message) {
    }

    protected String toDebugString() {
        // Name shown for this object in debug output.
        return "app";
    }
}
