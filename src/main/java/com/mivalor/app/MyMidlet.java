/*
 * Runs the app's startup, event handling and shutdown. The constructor works out a platform name
 * from app and system properties, picks storage and cache settings from it, and builds the debug
 * canvas, GUI canvas, service handle, geo resources and map provider. The first startApp shows the
 * canvas and starts run() on its own thread. run() builds the server client and layer manager, may
 * switch to a local map database, logs in, registers the "map mode" and "layer mode" screens and
 * shows the first screen. event() handles string events posted by other components, and
 * releaseResources() saves layer visibility and stops every service, allowing for a setup that
 * failed partway.
 */
package com.mivalor.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountController;
import unnamed.AdListener;
import unnamed.AnalyticsAgent;
import unnamed.AppScriptHandler;
import unnamed.AutomationFactory;
import unnamed.BluetoothManager;
import unnamed.DebugCanvas;
import unnamed.DelayedEventCall;
import unnamed.DialogScreen;
import unnamed.DownloadedMaps;
import unnamed.GeoResources;
import unnamed.GpsProvider;
import unnamed.GuiCanvas;
import unnamed.IntValue;
import unnamed.IntroMode;
import unnamed.LaunchScreen;
import unnamed.LayerManager;
import unnamed.LayerModeView;
import unnamed.LayerTabBar;
import unnamed.LazyImage;
import unnamed.LogSession;
import unnamed.Logger;
import unnamed.MapComponent;
import unnamed.MapComponent2;
import unnamed.MapElement;
import unnamed.MapLayer;
import unnamed.MapLayerController;
import unnamed.MapMode;
import unnamed.MapObject;
import unnamed.MapProvider;
import unnamed.PageDecoder;
import unnamed.PageEventHandler;
import unnamed.PageLoader;
import unnamed.PathRegistry;
import unnamed.PlatformUtils;
import unnamed.PropSet;
import unnamed.RecordStoreCache;
import unnamed.ReplyListener;
import unnamed.ResultListener;
import unnamed.Screen;
import unnamed.ScriptRunner;
import unnamed.ServerClient;
import unnamed.ServiceHandle;
import unnamed.Session;
import unnamed.SessionManager;
import unnamed.SpeechBubble;
import unnamed.StorageBase;
import unnamed.StreamSource;
import unnamed.StreamUtil;
import unnamed.StringUtil;
import unnamed.UiStrings;
import unnamed.Url;
import unnamed.UrlBuilder;

public class MyMidlet extends MIDlet implements ResultListener, Runnable {

    /**
     * When nonzero, replaces the cache grow size the constructor computes. Only the constructor
     * reads it, so it must be set before the MIDlet is created.
     */
    public static int MEM_CACHE_KB_OVERRIDE = 0;
    /**
     * Read in the constructor: true stores data in a RecordStoreCache, false in a plain
     * StorageBase.
     */
    public static boolean USE_PERSISTENT_CACHE = true;
    /**
     * Passed as-is to DownloadedMaps.firstAvailableMap in ensureMapDatabase, so it must be set
     * before the setup thread reaches that step.
     */
    private static String primaryRootOverride = null;
    /**
     * Static so the GPS state saved by pauseApp is still there when startApp is called again on
     * resume.
     */
    private static boolean gpsWasActive = false;
    private final ServiceHandle serviceHandle;
    /**
     * Taken from the Prepared-user and Prepared-password app properties in the constructor. Either
     * may be null, and both are passed straight to Session.initAccount.
     */
    private final String preparedUser;
    private final String preparedPassword;
    private final DebugCanvas debugCanvas;
    private final MapProvider mapProvider;
    private final GeoResources geoResources;
    private final GuiCanvas guiCanvas;
    /**
     * Assigned on the setup thread in run() and null until then, so releaseResources checks it
     * before use.
     */
    private ServerClient serverClient;
    /**
     * Assigned in run(). releaseResources copies it to a local and loops only while it is
     * non-null.
     */
    private LayerManager layerManager;
    /**
     * Set only after the setup thread has started, so if showing the canvas or starting the thread
     * throws, a later startApp tries setup again.
     */
    private boolean started = false;

    public static void setPrimaryRootOverride(String param) {
        MyMidlet.primaryRootOverride = param;
    }

    public MyMidlet() {
        // The main server comes from the app property and falls back to the built-in default.
        Session.setMainServer(readProperty(false, "locago-server", "https://mapservice.example/"));
        // Created before the logger handler is set, so every later log goes to this canvas. The
        // report address is built only after the main server has been set.
        debugCanvas = new DebugCanvas(new StringBuffer().append(AppScriptHandler.getLocagoUrl()).append("/Report").toString());
        Logger.setHandler(debugCanvas);
        Session.setMidletVersion(readProperty(false, "MIDlet-Version", "0.17.0"));
        // Reads the system property first, then lets an app property of the same name replace it.
        // For example, a system value "j2me" and no app property leaves "j2me".
        String version = readProperty(true, "microedition.platform", "");
        version = readProperty(false, "microedition.platform", version);
        String platformName;
        // An emulator name is kept as it is. Any other non-empty value except "j2me" is also kept.
        // Only a generic or empty value reaches the vendor and device lookup below.
        if (version.startsWith("MicroEmulator")) {
            platformName = version;
        }
        else if (!version.equals("j2me") && !version.equals("")) {
            platformName = version;
        }
        else {
            String imei;
            // A non-empty vendor IMEI property replaces the generic name. The second check runs
            // last, so it wins when both properties are present.
            if (version.equals("j2me") || version.equals("")) {
                imei = System.getProperty("com.motorola.IMEI");
                if (imei != null && imei.length() > 0)
                    version = "Motorola";
                imei = System.getProperty("com.siemens.imei");
                if (imei != null && imei.length() > 0)
                    version = "Siemens ";
            }
            String manufacturer = readProperty(true, "device.manufacturer", "");
            String model = readProperty(true, "device.model", "");
            // Joins name, manufacturer and model with spaces. For example, "" with manufacturer
            // "X" and model "Y" gives " X Y", which trim turns into "X Y". If all three are empty,
            // the result is "".
            String versionStr = new StringBuffer().append(version).append(" ").append(manufacturer).append(" ").append(model).toString();
            platformName = versionStr.trim();
        }
        DebugCanvas.logVerbose(new StringBuffer().append("platform:").append(platformName).toString());
        Session.setPlatform(platformName);
        boolean isSonyEricsson = platformName.startsWith("SonyEricsson");
        boolean isNokia = platformName.startsWith("Nokia");
        Session.setNokia(isNokia);
        // Only whether the system property exists matters here, not its value.
        boolean hasNokiaBearer = readProperty(true, "com.nokia.midp.impl.isa.network.databearer", null) != null;
        Session.setNokiaS40(hasNokiaBearer);
        boolean isMicroEmulator = platformName.startsWith("MicroEmulator");
        // Record store count is 16 or 8. cacheInitialSize is 1 for the emulator, or when isNokia
        // and hasNokiaBearer are both true, and 0 otherwise. It then picks a grow size of 350 or
        // 550. For example, a plain phone gets 0 and 550.
        int cacheSize = isSonyEricsson ? 16 : 8;
        int cacheInitialSize = (!isMicroEmulator && (!isNokia || !hasNokiaBearer)) ? 0 : 1;
        int cacheGrowSize = cacheInitialSize != 0 ? 350 : 550;
        if (MEM_CACHE_KB_OVERRIDE != 0) {
            cacheGrowSize = MEM_CACHE_KB_OVERRIDE;
        }
        // Of this array, only indices 0 (store count), 2 (refresh flag) and 3 (left inset, 24 or
        // 0) are read below.
        int[] cacheParams = { cacheSize, cacheGrowSize, isSonyEricsson ? 1 : 0, isNokia ? 24 : 0, isMicroEmulator ? 1 : 0 };
        SpeechBubble.leftInset = cacheParams[3];
        StorageBase storageBase;
        if (USE_PERSISTENT_CACHE) {
            int storeCount = cacheParams[0];
            boolean refreshOnEmpty = cacheParams[2] != 0;
            // A persistent cache named "Cache" with 16 or 8 stores. refreshOnEmpty is true only
            // when isSonyEricsson is true.
            storageBase = new RecordStoreCache("Cache", storeCount, refreshOnEmpty);
        }
        else {
            storageBase = new StorageBase();
        }
        Session.setStorage(storageBase);
        // Created after Session storage is set. It shares the debug canvas, which startApp later
        // shows through GuiCanvas.getCanvasInstance.
        guiCanvas = GuiCanvas.create(this, debugCanvas);
        // Any case of "true" turns the image cache off. The Session platform check also turns it
        // off, whatever the property says.
        boolean skipImageCache = readProperty(false, "skipImageCache", "false").equalsIgnoreCase("true") || Session.isBlackBerry();
        Session.setSkipCache(skipImageCache);
        preparedUser = readProperty(false, "Prepared-user", null);
        preparedPassword = readProperty(false, "Prepared-password", null);
        // The same handle is given to LogSession and GeoResources, and releaseResources stops it
        // with stopAndJoin.
        serviceHandle = ServiceHandle.create(6, "Locago");
        LogSession.start(serviceHandle, storageBase);
        // Session.getStorage() returns the storageBase set just above, so GeoResources and
        // LogSession share one store.
        geoResources = new GeoResources(serviceHandle, Session.getStorage());
        mapProvider = new MapProvider(Session.getPlatform(), geoResources);
        AdListener.init(mapProvider);
    }

    public void startApp() {
        // The first call does setup. Later calls are resumes after pauseApp and only restore the
        // GPS state.
        if (!started) {
            // Registered before the canvas is shown and the thread starts, so Session can reach
            // the MIDlet from the setup thread.
            Session.setMidlet(this);
            try {
                Display.getDisplay(this).setCurrent(GuiCanvas.getCanvasInstance());
                // run() executes on this thread, so startApp returns without waiting for network,
                // login or dialogs.
                Thread thread = new Thread(this, "MyMidlet Setup Thread");
                thread.start();
                started = true;
            }
            catch (Throwable throwable) {
                DebugCanvas.logException("error during startApp", throwable);
            }
        }
        else {
            GpsProvider.getInstance().setActive(gpsWasActive);
        }
    }

    /**
     * fromSystem picks System.getProperty over getAppProperty. Only null falls back to
     * defaultValue, which may itself be null. An empty string is returned as it is.
     */
    private String readProperty(boolean fromSystem, String key, String defaultValue) {
        String value;
        if (fromSystem) {
            value = System.getProperty(key);
        }
        else {
            value = getAppProperty(key);
        }
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    public void run() {
        try {
            // Analytics start only under this Session check, which releaseResources repeats before
            // ending the session. A failure here is only logged, and startup goes on.
            if (Session.isNonEmulatorWithVersion()) {
                try {
                    AnalyticsAgent.setAppVersion(Session.getMidletVersion());
                    AnalyticsAgent.disableBluetooth();
                    AnalyticsAgent.startSession(this, "FLURRY_API_KEY");
                    DebugCanvas.enable();
                }
                catch (Throwable throwable) {
                    DebugCanvas.logWarning("failed to init flurry");
                }
            }
            // The launch screen shows progress. Each phase below appends a status line to it.
            LaunchScreen launchScreen = new LaunchScreen(GuiCanvas.getCanvasInstance());
            guiCanvas.switchToScreen(launchScreen);

            // PRE INIT
            try {
                // A settings set loaded once and shared by SessionManager and ServerClient. A new
                // PropSet is passed as the fallback.
                PropSet mapSettings = PlatformUtils.loadSettings("MapSettings", new PropSet());
                Session.initAccount(Session.getPlatform(), System.getProperty("microedition.locale"), preparedUser, preparedPassword);
                String iconSandbox = getAppProperty("iconSandbox");
                if (iconSandbox != null) {
                    Session.setSandboxUrl(iconSandbox);
                }
                String locagoSource = readProperty(false, "locago-source", "get.mapservice.example");
                String locagoPremiumId = readProperty(false, "locago-premium-id", "");
                Session.setDownloadSource(locagoSource);
                Session.setPremiumId(locagoPremiumId);

                // The page loader reports back to this MIDlet, so its data and errors arrive in
                // event() and error().
                PageLoader pageLoader = new PageLoader(this, Session.getStorage());

                SessionManager sessionManager = new SessionManager(pageLoader, mapSettings);
                serverClient = new ServerClient(pageLoader, sessionManager, geoResources, mapSettings, debugCanvas);
                // Reports sent from the debug canvas start with fixed fields and the ServerClient
                // header.
                debugCanvas.setReportPrefix(new StringBuffer().append("area|autosend;\nmessage|;\n").append(ServerClient.buildHeader()).toString());
                this.layerManager = new LayerManager(serverClient, pageLoader, mapProvider);
            }
            catch (Exception initException) {
                DebugCanvas.logException("preInit error", initException);
                // Rethrown so the outer catch shows the error dialog and closes the app.
                throw initException;
            }
            // END PRE INIT

            boolean useMapDatabase = ensureMapDatabase();
            // May block until the user answers the map database dialog.
            Session.setUseLocalMaps(useMapDatabase);
            launchScreen.appendStatus("Synchronizing with server... ");
            String loginServiceName = readProperty(false, "loginServiceName", "login");
            Session.setLoginServiceName(loginServiceName);
            MapComponent mapComponent = mapProvider.getMap();
            AccountController accountController = new AccountController(mapComponent, serverClient, this, Session.getStorage());
            AppScriptHandler scriptHandler = new AppScriptHandler(this, accountController, serverClient, layerManager, mapComponent, debugCanvas, Session.getStorage());
            ScriptRunner.getInstance().defineVariable("app", scriptHandler);
            UiStrings.loadTranslations(Session.getLocale(), true);
            // Resets the session tick time just before the login request is sent.
            accountController.server.sessionManager.lastTickTime = System.currentTimeMillis();
            Session.incrementStartups();
            // Sends the login request without waiting. waitForLogin below blocks this thread until
            // the controller finishes or 60 seconds pass.
            accountController.sendRequest(AccountController.LOGIN);

            // PRE START
            LayerTabBar layerTabBar = new LayerTabBar(layerManager);
            // Screens are registered by name so that showScreen in event() can switch between "map
            // mode" and "layer mode".
            MapMode mapMode = new MapMode(serverClient, guiCanvas.getViewport(), layerTabBar, mapProvider, this);
            guiCanvas.registerScreen("map mode", mapMode);
            LayerModeView layerMode = new LayerModeView(serverClient, guiCanvas.getViewport(), layerTabBar, this);
            guiCanvas.registerScreen("layer mode", layerMode);

            boolean loggedIn = waitForLogin(accountController);
            if (loggedIn) {
                launchScreen.appendStatus("OK\n");
                Screen screen = layerMode;
                int loginSubtype = AccountController.getLoginType();
                // Login type 1 shows the intro document first. Its delayed call posts "continue
                // from intro mode", which event() turns into a switch to layer mode.
                if (loginSubtype == 1) {
                    DelayedEventCall introDismissCall = new DelayedEventCall(this, "continue from intro mode", null, null, null);
                    screen = new IntroMode(serverClient, guiCanvas.getViewport(), "i:intro4.idoc", introDismissCall);
                }
                launchScreen.appendStatus("Loading layers... ");
                // Layers come from the fixed_0, fixed_1 … properties. A "layer" property, if set,
                // is put first at index 0.
                Vector fixedLayerOptions = loadLayerList("fixed");
                String selectedLayer = readProperty(false, "layer", null);
                if (selectedLayer != null) {
                    fixedLayerOptions.insertElementAt(selectedLayer, 0);
                }
                scriptHandler.init(loginSubtype == 1, fixedLayerOptions, loadLayerList("bundled"), layerMode);
                launchScreen.appendStatus("OK\n");
                // Called with true here. event() reads userData3 of the login event as the
                // automatic-login flag.
                accountController.onLoggedIn(true);
                launchScreen.appendStatus("Setting up GUI... ");
                BluetoothManager.addListener(this);
                // The viewport listens to both GPS and Bluetooth. This MIDlet listens to Bluetooth
                // only, for the search-finished dialog.
                GpsProvider.getInstance().addListener(guiCanvas.getViewport());
                BluetoothManager.addListener(guiCanvas.getViewport());
                launchScreen.appendStatus("OK\n");
                screen.refresh();
                guiCanvas.switchToScreen(screen);

                // PRE-ACTIVATE
                try {
                    // Selections are cleared and geography loaded only after the first screen is
                    // showing. Any failure is logged and rethrown to the outer catch.
                    mapProvider.clearSelections();
                    mapProvider.loadGeography();
                    MapComponent layers = mapProvider.getMap();
                    layers.attach(accountController);
                }
                catch (Exception exception) {
                    DebugCanvas.logException("map setup failed", exception);
                    throw exception;
                }
                // END PRE-ACTIVATE

                scriptHandler.restoreLocatorSettings();
                String idString = Session.getUuid();
                String version = Session.getMidletVersion();
                // The tag value is the Session UUID and the MIDlet version joined by "_", for
                // example "abc_1.0".
                idString = new StringBuffer().append(idString).append("_").append(version).toString();
                DebugCanvas.logWithTag("successful startup", "id", idString);
            }
            else {
                // The login failed or timed out, so setup stops and the app closes after the
                // delay.
                closeAfterDelay();
            }
        }
        catch (Throwable throwable) {
            DebugCanvas.logException("Init app", throwable);
            String errorMsg = throwable.getMessage();
            // A null or empty message gets the generic text. Otherwise the message is shown
            // between the two fixed lines.
            if (errorMsg == null || errorMsg.length() <= 0) {
                guiCanvas.showInfoDialog(2, new String[] { "An unknown error occurred:", "\n\nIf your phone is supported,\nplease try again later." }, 1);
            }
            else {
                guiCanvas.showInfoDialog(2, new String[] { "An error occurred:", errorMsg, "\n\nIf your phone is supported,\nplease try again later." }, 1);
            }
            closeAfterDelay();
        }
    }

    // Makes sure a downloaded map database has its config, then asks the user whether to use it
    private boolean ensureMapDatabase() {
        // The method returns false with no dialog when no map directory exists or when fetching
        // the config throws.
        String baseDir = null;
        try {
            baseDir = DownloadedMaps.firstAvailableMap(primaryRootOverride);
            if (baseDir == null) {
                return false;
            }
            // When the config file is missing, it is downloaded once for the version stored in
            // locagomaps/version, through the proxy path with the target passed as the url
            // parameter.
            boolean configExists = PathRegistry.getDirectory(baseDir).exists2("locagomaps/config/locago.ibc");
            if (!configExists) {
                String version = PathRegistry.getDirectory(baseDir).readText("locagomaps/version");
                String configUrlStr = UrlBuilder.fromBase(new StringBuffer().append("http://maps.mapservice.example/").append(version).append("/config/locago.ibc").toString()).toString();
                Url configUrl = Url.parse(UrlBuilder.fromBase(AppScriptHandler.getLocagoPath("XLocagoUserProxy")).param("url", configUrlStr).toString());
                InputStream in = StreamSource.wrap(configUrl).openStream();
                try {
                    // The output is closed before the input because of the nested finally blocks,
                    // and both are closed even if the copy throws.
                    OutputStream out = PathRegistry.getDirectory(baseDir).openOutput("locagomaps/config/locago.ibc");
                    try {
                        StreamUtil.copyStream(in, out);
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
            }
            // The local maps directory is set only after the config is known to exist on disk.
            Session.setLocalMapsDir(new StringBuffer().append(baseDir).append("locagomaps/").toString());
        }
        catch (IOException e) {
            return false;
        }
        catch (NoSuchElementException e) {
            return false;
        }
        StringBuffer reply = new StringBuffer();
        // Text ids 90 and 91 supply the title and body. The body is split on newlines into
        // separate lines.
        Hashtable dialogParams = DialogScreen.buildDialogParams("", UiStrings.getString(90), StringUtil.split(UiStrings.getString(91), '\n'), 2, 56, 57);
        guiCanvas.pushDialog(new DialogScreen(guiCanvas.getViewport(), dialogParams, new ReplyListener(this, reply)));
        // This thread waits on the reply buffer until the listener writes to it. The loop checks
        // again after each wake-up, and with no reply it keeps waiting.
        synchronized (reply) {
            try {
                while (reply.length() == 0) {
                    reply.wait();
                }
            }
            catch (InterruptedException ex) {
                // An interrupt ends the wait. The buffer is then still empty, so the method
                // returns false.
                DebugCanvas.logException("interrupted while waiting for map db selection dialog", ex);
            }
        }
        // Only this exact reply turns on local maps. Any other answer returns false.
        return reply.toString().equals("first option reply");
    }

    /**
     * Reads prefix_0, prefix_1 … until a key is missing or blank. For example, fixed_0="a",
     * fixed_1="b" with no fixed_2 gives [a, b]. A missing fixed_0 gives an empty list even if
     * fixed_1 is set. Values are kept untrimmed.
     */
    private Vector loadLayerList(String prefix) {
        Vector layers = new Vector();
        for (int i = 0; ; i++) {
            String key = new StringBuffer().append(prefix).append("_").append(i).toString();
            String layer = readProperty(false, key, null);
            if (layer == null || layer.trim().length() == 0) {
                break;
            }
            layers.addElement(layer);
        }
        return layers;
    }

    private static boolean waitForLogin(AccountController accountController) {
        // Waits for at most 60000 ms, and only if the controller has not finished. After a
        // timeout, the method returns whatever requestPending holds at that moment.
        synchronized (accountController) {
            if (!accountController.isFinished()) {
                try {
                    accountController.wait(60000L);
                }
                catch (InterruptedException ex) {
                    DebugCanvas.logException("Interrupted while waiting for login", ex);
                }
            }
        }
        return accountController.requestPending;
    }

    /**
     * Events are matched by reference (==), not equals. String literals are interned, so the same
     * literals passed by senders match. A string built at runtime falls through to the
     * unhandled-event warning.
     */
    public void event(Object sender, Object userData1, Object userData2, Object userData3) {
        if (sender == "logged in event") {
            layerManager.activateAll();
            // userData3 must be a Boolean, or the cast throws.
            boolean automaticLogin = ((Boolean) userData3).booleanValue();
            if (!automaticLogin) {
                DebugCanvas.logEvent("login, manual", "times started", timesStartedBucket(), "phone", Session.getPlatform());
                guiCanvas.closeTopScreen();
            }
            else {
                DebugCanvas.logEvent("login, automatic", "times started", timesStartedBucket(), "phone", Session.getPlatform());
            }
        }
        else if (sender == "add account layer event") {
            String layerName = (String) userData3;
            // Opens the account layer named in userData3 as a new MapLayer on the current map.
            MapLayer createLayerData = new MapLayer(mapProvider.getMap(), serverClient, true, layerName);
            layerManager.openLayer(layerName, false, false, createLayerData);
        }
        else if (sender == "Bluetooth search started event") {
        }
        else if (sender == "Bluetooth search finished event") {
            boolean searchSucceeded = ((Boolean) userData3).booleanValue();
            if (!searchSucceeded) {
                // Shown only when the search reports failure. Text ids 71 and 72 supply the
                // question.
                guiCanvas.showQuestionDialog(71, 72, "", 1);
            }
        }
        else if (sender == "Bluetooth device connecting event" || sender == "Bluetooth device found event" || sender == "Bluetooth device disconnected event") {
        }
        else if (sender == "close midlet event") {
            LaunchScreen launchScreen = new LaunchScreen(guiCanvas);
            launchScreen.appendStatus("Shutting down...");
            guiCanvas.switchToScreen(launchScreen);
            // Exit is posted as a separate event, so the shutdown screen is set before resources
            // are released.
            DelayedEventCall.postSerially(this, "exit midlet event", "exit midlet event", null, null);
        }
        else if (sender == "exit midlet event") {
            BluetoothManager.shutdown();
            // Here the MIDlet ends itself with notifyDestroyed after releasing resources, rather
            // than going through destroyApp.
            releaseResources(false);
            notifyDestroyed();
        }
        else if (sender == PageLoader.STRING_DATA_EVENT && userData2 == "all setup load requests handled") {
            AutomationFactory.getAutomation();
        }
        else if (sender == PageLoader.DATA_SERIAL_EVENT) {
            // The request carries the decode inputs: owner is the handler, index the segment
            // count, key the base path, name the id, and data the page event kind.
            MapElement request = (MapElement) userData2;
            if (request.extra == PageLoader.IDOC_EVENT) {
                InputStream dataStream = (InputStream) userData3;
                try {
                    // The repaint request is keyed by the stream and removed in the finally block,
                    // so every add is matched by a remove.
                    GuiCanvas.getInstance().addRepaintRequest(userData3);
                    PageEventHandler handler = (PageEventHandler) request.owner;
                    int segmentCount = request.index;
                    String basePath = request.key;
                    String id = request.name;
                    PageDecoder decoder = new PageDecoder(handler, geoResources, segmentCount, basePath, dataStream, id);
                    MapLayerController controller = new MapLayerController(decoder.context, decoder.pageWidth, decoder.table, decoder.layers, new Object[] { decoder.basePath, decoder.label, decoder.tooltip, new Integer(decoder.zoomLevel), new Integer(decoder.backgroundColor) }, false, decoder.title);
                    // data is compared by reference to pick load or reload. Any other value is
                    // only logged.
                    if (request.data == "page loaded event") {
                        handler.onPageLoaded(controller);
                    }
                    else if (request.data == "page reloaded event") {
                        handler.onPageReloaded(controller);
                    }
                    else {
                        DebugCanvas.logWarning(new StringBuffer().append("unexpected id in handleSerialDataEvent ").append(request.data).toString());
                    }
                    AutomationFactory.getAutomation();
                    String path = new StringBuffer().append("idoc ").append(request.key).toString();
                }
                catch (Exception handleText) {
                    DebugCanvas.logException("handle serial data event failed", handleText);
                    // The dialog arguments are the page key and the exception message, or "" when
                    // the message is null.
                    String[] args = { request.key, handleText.getMessage() != null ? handleText.getMessage() : "" };
                    guiCanvas.showInfoDialog(5, args, 0);
                }
                finally {
                    try {
                        // The stream is closed even when decoding fails, and close errors are
                        // ignored.
                        dataStream.close();
                    }
                    catch (IOException close) {
                    }
                    GuiCanvas.getInstance().removeRepaintRequest(userData3);
                }
            }
            else {
                // Any request not marked as an IDOC event throws out of event() to the caller.
                throw new RuntimeException(new StringBuffer().append("unhandled serial data event: ").append(request.extra).toString());
            }
        }
        else if (sender == "continue from intro mode") {
            // These events switch between the two registered screens by name.
            guiCanvas.showScreen("layer mode");
        }
        else if (sender == "LayerMode left action event") {
            guiCanvas.showScreen("map mode");
        }
        else if (sender == "MapMode left action event") {
            guiCanvas.showScreen("layer mode");
        }
        else if (sender == "intro mode ready") {
        }
        else {
            DebugCanvas.logWarning(new StringBuffer().append("unhandled event: ").append(sender).toString());
        }
    }

    private static String timesStartedBucket() {
        // Buckets the successful startup count for logging. For example, 3 gives "2-5", 10 gives
        // "6-10" and 11 gives "10+".
        int timesStarted = Session.getSuccessfulStartups();
        if (timesStarted == 0) {
            return "0";
        }
        if (timesStarted == 1) {
            return "1";
        }
        if (timesStarted <= 5) {
            return "2-5";
        }
        if (timesStarted <= 10) {
            return "6-10";
        }
        return "10+";
    }

    public void error(Object sender, Object userData1, Object userData2, String errorMessage) {
        // Only errors from this one sender are handled. All others are ignored.
        if (sender == PageLoader.STRING_DATA_EVENT) {
            AutomationFactory.getAutomation();
        }
    }

    public void closeAfterDelay() {
        try {
            // Blocks the calling thread for 5 seconds so the user can read the status or error. An
            // interrupt only shortens the wait.
            Thread.sleep(5000L);
        }
        catch (InterruptedException ex) {
        }
        // Starts the shutdown chain: the close event shows the shutdown screen, then posts the
        // exit event.
        DelayedEventCall.postSerially(this, "close midlet event", null, null, null);
    }

    public void pauseApp() {
        // Saves the GPS state for startApp to restore, then turns GPS off while paused.
        gpsWasActive = GpsProvider.getInstance().isActive();
        GpsProvider.getInstance().setActive(false);
    }

    public void destroyApp(boolean unconditional) {
        // Passes the platform's unconditional flag through to releaseResources.
        releaseResources(unconditional);
        notifyDestroyed();
    }

    private void releaseResources(boolean unconditional) {
        // A single try covers all of shutdown, so an exception at any step skips the remaining
        // steps and only prints the stack trace.
        try {
            if (Session.isNonEmulatorWithVersion()) {
                AnalyticsAgent.endSession();
            }
            GpsProvider.shutdown();
            LayerManager layerManager = this.layerManager;
            // layerManager is null if setup failed before it was created. Each layer element is
            // cast to LazyImage and released.
            for (int i = 0; layerManager != null && i < layerManager.layers.size(); i++) {
                LazyImage image = (LazyImage) layerManager.layers.elementAt(i);
                image.release();
            }
            // Without a map (setup failed before it was made) there is no geography to save and no
            // render thread to stop.
            if (mapProvider.map != null) {
                PropSet geographySettings = new PropSet();
                for (int i = 0; i < mapProvider.map.layers.map.layers.size(); i++) {
                    MapObject layer = mapProvider.map.layers.map.getLayer(i);
                    boolean shouldSave = false;
                    if (!StringUtil.isEmpty(layer.name)) {
                        // Only these base geography layer names are saved, with visibility stored
                        // as 1 or 0 under the "geography" settings.
                        if (layer.name.equalsIgnoreCase("woodland") || layer.name.equalsIgnoreCase("admarea") || layer.name.equalsIgnoreCase("water") || layer.name.equalsIgnoreCase("park") || layer.name.equalsIgnoreCase("otherpark") || layer.name.equalsIgnoreCase("otherlanduse") || layer.name.equalsIgnoreCase("elevationcontour") || layer.name.equalsIgnoreCase("builtuparea") || layer.name.equalsIgnoreCase("settlementcenter") || layer.name.equalsIgnoreCase("road") || layer.name.equalsIgnoreCase("otherroad") || layer.name.equalsIgnoreCase("railway") || layer.name.equalsIgnoreCase("ferry") || layer.name.equalsIgnoreCase("building")) {
                            shouldSave = true;
                        }
                    }
                    if (shouldSave) {
                        geographySettings.setEntry(layer.name, new IntValue(layer.visible ? 1 : 0));
                    }
                }
                try {
                    PlatformUtils.saveSettings("geography", geographySettings);
                }
                catch (Exception saveException) {
                    // A save failure is logged, and shutdown goes on to the next step.
                    DebugCanvas.logException("Geography.save", saveException);
                }
            }
            guiCanvas.saveTextFieldEntries();
            if (mapProvider.map != null) {
                MapComponent mapComponent = mapProvider.getMap();
                MapComponent2 layers = mapComponent.layers;
                MapObject[] detachedLayers;
                // The layer list is copied and cleared while holding its lock. onDetach then runs
                // on the copy outside the lock.
                synchronized (layers.map.layers) {
                    detachedLayers = new MapObject[layers.map.layers.size()];
                    layers.map.layers.copyInto(detachedLayers);
                    layers.map.layers.removeAllElements();
                }
                for (int i = 0; i < detachedLayers.length; i++) {
                    MapObject mapObject = detachedLayers[i];
                    mapObject.onDetach();
                }
                if (layers.map.locked) {
                    layers.map.resources.createEmpty();
                }
                // Stops the render thread: running is cleared and the thread interrupted under its
                // state lock, then joined. If the join is interrupted, renderThread stays
                // non-null.
                synchronized (layers.renderLock) {
                    if (layers.renderThread != null) {
                        try {
                            synchronized (layers.renderThread.stateLock) {
                                layers.renderThread.running = false;
                                layers.renderThread.interrupt();
                            }
                            layers.renderThread.join();
                            layers.renderThread = null;
                        }
                        catch (InterruptedException interruptedException) {
                        }
                    }
                }
            }
            // serverClient is null if setup failed before it was created, so the page loader and
            // geo resources are then left as they are.
            if (serverClient != null) {
                serverClient.pageLoader.shutdown();
                serverClient.geoResources.createEmpty();
            }
            // Receives the negated unconditional flag. Logging and delayed calls are shut down
            // after it.
            serviceHandle.stopAndJoin(!unconditional);
            LogSession.shutdown();
            DelayedEventCall.shutdown();
            AutomationFactory.getAutomation();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A static accessor that hands other code the MIDlet's GUI canvas.
     */
    public static GuiCanvas getGuiCanvas(MyMidlet myMidlet) {
        return myMidlet.guiCanvas;
    }
}
