/*
 * Holds application-wide state behind a single instance: a shared JSON script engine whose result
 * object is the global scope, the document loader, the root view and its canvas, and the current
 * map screen. `create` must run before `getInstance`, and `setScreen` before `runScript`,
 * `showDialog`, `reload` or `getScreenState`, since these read the screen without a null check.
 * `runScript` binds named objects into a scope and hands the string to the engine, turning coded
 * failures into dialogs. Static helpers build service URLs from one base, and
 * `loadRecord`/`saveRecord` keep one `PropSet` per record store as UTF-8 text.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class App {
    /**
     * Indexed by `iconId` in `showDialogInternal`, so `iconId` must be 0, 1 or 2 or the lookup
     * throws `ArrayIndexOutOfBoundsException`.
     */
    private static final String[] ICON_PATHS = {"/info.png", "/warning.png", "/question.png"};

    /**
     * Every URL getter appends directly to this value, so it must end with a separator:
     * `getAppUrl` returns `baseUrl` + `appName` and `getGeoDataUrl` returns `baseUrl` + "geodata".
     */
    private static String baseUrl = "http://mapvendor.example/";
    private static String appName = "mapsite";

    /**
     * Replaced on every call to `create`, so `getInstance` always returns the most recently
     * created app.
     */
    private static App instance = null;

    private final ViewGroup root;
    private final PlatformCanvas controller;
    private final String appId;
    private final EventSink eventSink;
    private final PropSet globalVars;
    private final JsonParser scriptEngine;
    private final DocumentLoader storage;
    private final MIDlet midlet;
    private final Account config;
    private final TextStyle resources;
    private MapLayerController screen;
    private boolean displayed;
    private LocationLayer handler;
    private RouteGuidance navigator;
    private ScriptObject serviceObject = null;

    public static App create(LookupTable params, MIDlet midlet, String appId, EventSink eventSink, Account config, boolean clearCache) {
        instance = new App(params, midlet, appId, eventSink, config, clearCache);
        return instance;
    }

    private App(LookupTable params, MIDlet midlet, String appId, EventSink eventSink, Account config, boolean clearCache) {
        this.midlet = midlet;
        this.eventSink = eventSink;
        this.config = config;
        this.appId = appId;

        this.scriptEngine = new JsonParser();
        this.globalVars = new PropSet();
        // The engine's result is the global scope, so members set on it in `runScript` stay bound
        // from one script run to the next.
        scriptEngine.result = this.globalVars;
        this.storage = new DocumentLoader(params, config.getLang(), clearCache, config.getSessionId());
        this.resources = new TextStyle();

        ((RemoteLog) Logger.getInstance()).setTag("area|autosend;\nmessage|;\n" + this.config.getAccountInfo());

        // The root view is given the event sink, and the canvas wraps that same root, so both post
        // to one sink.
        root = new RedrawNotifier(eventSink);
        controller = new PlatformCanvas(root, this.eventSink);
    }

    public static App getInstance() {
        // Fails fast when `create` has not run yet, instead of returning null.
        if (instance == null) {
            throw new RuntimeException("Application not initialized - make sure Application.init(MIDlet) is called before using Application.");
        }
        return App.instance;
    }

    public final ViewGroup getRoot() {
        return root;
    }

    public final PlatformCanvas getController() {
        return this.controller;
    }

    public final void setScreen(MapLayerController screen) {
        this.screen = screen;
    }

    public final MapLayerController getScreen() {
        return this.screen;
    }

    public final DocumentLoader getStorage() {
        return this.storage;
    }

    public final void setDisplay(Form nativeForm) {
        // A non-null form hides the root view and marks the app as displayed; null shows the root
        // again and clears the flag. The event is posted in both cases and carries the form, or
        // null.
        root.setVisible(nativeForm == null);
        displayed = nativeForm != null;
        eventSink.event(DataLoader.dataEvent, "set display event", null, nativeForm);
    }

    public final boolean isDisplayed() {
        return displayed;
    }

    public final void runScript(String url, ScriptObject owner, ScriptObject scriptDocument, ScriptObject arg) {
        try {
            PropSet scope = this.globalVars;
            JsonParser engine = this.scriptEngine;
            // When the shared engine is already parsing, as when a script calls back into
            // `runScript`, a fresh engine and empty scope are used so the nested run does not
            // overwrite the outer run's state; that nested scope has no globals.
            if (engine.parsing) {
                scope = new PropSet();
                engine = new JsonParser();
                engine.result = scope;
            }

            // `doc` is bound only when a document is given.
            if (scriptDocument != null) {
                scope.setMember("doc", scriptDocument);
            }

            // Requires `setScreen` to have been called; a missing active document is replaced by
            // the default script object, as is a null `arg`.
            LayerInfo layer = this.screen.getActiveDocument();
            scope.setMember("layer", layer != null ? layer : ScriptObject.getDefault());
            scope.setMember("this", owner);
            scope.setMember("arg", arg == null ? ScriptObject.getDefault() : arg);
            scope.setMember("app", getServiceObject());

            // The map binding is created once and cached on the map component, so every script run
            // sees the same object for "map".
            MapComponent map = this.screen.getMapView();
            if (map.scriptObject == null) {
                map.scriptObject = new ISMapBinding(map);
            }
            scope.setMember("map", map.scriptObject);

            engine.parse(url);
        } catch (CodedException e) {
            String message = e.getMessage();

            // Coded failures map to dialogs with message id 39 and the exception text. Code 2 uses
            // text 0 with the info icon, code 0 text 1 with the warning icon plus a warn log, and
            // code 1 text 2 with the warning icon plus an error log. Any other code ends silently.
            if (e.code == 2) {
                showMessage(0, 39, message, 0);
                return;
            }

            if (e.code == 0) {
                showMessage(1, 39, message, 1);
                Logger.warn("Script failed: " + e.getMessage() + " in " + url);
                return;
            }

            if (e.code == 1) {
                showMessage(2, 39, message, 1);
                Logger.error("Script failed: " + e.getMessage() + " in " + url);
                return;
            }
        } catch (Exception e) {
            Logger.error("Script failed: " + e.getMessage() + " in " + url);
        }
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Created on first use and reused, so the "app" object in scripts and the handler used by
     * `geocode` are the same `ActionHandler`.
     */
    private ScriptObject getServiceObject() {
        if (this.serviceObject == null) {
            this.serviceObject = new ActionHandler(this);
        }
        return this.serviceObject;
    }

    public final MapComponent getScreenState() {
        return this.screen.getMapView();
    }

    public final void onClose() {
        eventSink.event(DataLoader.dataEvent, "close midlet event", null, null);
    }

    public final void onPause() {
        this.config.saveAccount();
    }

    public final void sendReport(String area, String message) {
        // Builds the same "key|value;" lines used for the logger tag in the constructor, with the
        // account info appended, and sends them to the app URL plus "/Report".
        String log = "area|" + area + ";\n" + "message|" + message + ";\n" + this.config.getAccountInfo();
        ((RemoteLog) Logger.getInstance()).sendLog(log, App.getAppUrl() + "/Report", null);
    }

    public final void callSerially(Object arg0, Object arg1, Object arg2, Object arg3, EventSink eventSink) {
        // Wraps the caller's sink and arguments in an `EventRunnable` and posts it through the
        // app's own sink, so when it runs is decided by that sink.
        EventRunnable wrapper = new EventRunnable(eventSink, arg0, arg1, arg2, arg3);
        this.eventSink.event(DataLoader.dataEvent, "call serially event", null, wrapper);
    }

    public final void showMessage(int textId, int messageId, String msg, int iconId) {
        showDialogInternal(textId, messageId, null, msg, iconId, null, null);
    }

    public final void showMessageList(int textId, int messageId, String[] msg, int iconId) {
        showDialogInternal(textId, messageId, msg, null, iconId, null, null);
    }

    public final void showDialog(int textId, int messageId, String msg, int iconId, int[] actions, EventSink eventSink) {
        showDialogInternal(textId, messageId, null, msg, iconId, actions, eventSink);
    }

    /**
     * Builds a reply page whose title is the text for `textId`. `messages[0]` is the text for
     * `messageId` with its [PARAM] markers filled from `msgList`, and `messages[1]` is `msg` when
     * given. For example, "File [PARAM] of [PARAM]" with {"a","b"} gives "File a of b". `textId`
     * is also boxed as the key passed to `showContentWithCallback`.
     */
    private void showDialogInternal(int textId, int messageId, String[] msgList, String msg, int iconId, int[] actions, EventSink eventSink) {
        String topText = Messages.getMessage(textId);
        TextStyle resources = this.resources;
        // One slot for the expanded template, plus a second only when a free-text message is
        // given.
        String[] messages = new String[msg != null ? 2 : 1];
        if (msg != null) {
            messages[1] = msg;
        }
        String message = Messages.getMessage(messageId);
        messages[0] = expandParams(message, msgList, 0);
        String path = getSymbolsUrl() + ICON_PATHS[iconId];

        String[] actionText = null;
        // Each action id becomes a button text in the same order; a null `actions` passes null,
        // giving a page without action texts.
        if (actions != null) {
            actionText = new String[actions.length];
            for (int i = 0; i < actionText.length; i++) {
                actionText[i] = Messages.getMessage(actions[i]);
            }
        }

        ListView view = PageBuilder.buildReplyPage(topText, messages, path, actionText, resources);
        screen.showContentWithCallback(view, new Integer(textId), eventSink);
    }

    // Replaces each "[PARAM]" marker in turn with the next entry of params
    private String expandParams(String text, String[] params, int index) {
        // Recursion stops when the params run out or no marker is left, so extra markers stay
        // literal and extra params are ignored. Only the text after a marker is searched again, so
        // inserted values are never expanded. For example, "[PARAM]-[PARAM]-[PARAM]" with
        // {"x","y"} gives "x-y-[PARAM]".
        if (params == null || index >= params.length) {
            return text;
        }

        String marker = "[PARAM]";
        int pos = text.indexOf(marker);
        if (pos == -1) {
            return text;
        }

        String part1 = text.substring(0, pos);
        String arg = params[index];
        String part2 = text.substring(pos + marker.length());

        return part1 + arg + expandParams(part2, params, index + 1);
    }

    public static void setBaseUrl(String url) {
        App.baseUrl = url;
    }

    public static String getBaseUrl() {
        return App.baseUrl;
    }

    /**
     * App-specific paths hang off `baseUrl` + `appName`, while `getGeoDataUrl` skips `appName`.
     */
    public static String getAppUrl() {
        return App.baseUrl + App.appName;
    }

    public static String getSymbolsUrl() {
        return App.getAppUrl() + "/symbols";
    }

    public static String getPagesUrl() {
        return App.getAppUrl() + "/pages";
    }

    public static String getGeoDataUrl() {
        return App.baseUrl + "geodata";
    }

    public static String getServiceUrl(String name) {
        return App.getAppUrl() + "/ServiceHandler/" + name;
    }

    public final TextStyle getResources() {
        return resources;
    }

    public final void setNavigator(RouteGuidance navigator) {
        this.navigator = navigator;
    }

    public final void setHandler(LocationLayer handler) {
        this.handler = handler;
    }

    public final RouteGuidance getNavigator() {
        return this.navigator;
    }

    public final LocationLayer getHandler() {
        return this.handler;
    }

    public final void reload() {
        // Needs both `setScreen` and `setNavigator` with a route. The screen state is set first,
        // then the route's current document is shown and the root laid out again.
        this.screen.setState((short) 2);
        DocumentInfo doc = this.navigator.route.getCurrent();
        this.screen.showPage(doc);
        this.root.layout();
    }

    public final void geocode(ScriptObject target) {
        String query = target.getStringMember("address", "");
        // An address containing '[' sends no request.
        if (query.indexOf('[') != -1) return;

        ActionField scope = Orientation.findHandler(target);

        PropSet params = new PropSet();
        // Missing address or coordinate members are sent as the default script object, so the
        // request always carries all three keys.
        params.addProperty("address", target.getMember("address", ScriptObject.getDefault()));
        params.addProperty("x", target.getMember("x", ScriptObject.getDefault()));
        params.addProperty("y", target.getMember("y", ScriptObject.getDefault()));
        ((ActionHandler) getServiceObject()).sendServerRequest("geocode", scope, params);
    }

    /**
     * Synchronized on the class, so it cannot interleave with `saveRecord`. The store is created
     * if absent, and its first enumerated record is decoded as UTF-8 and parsed. An empty store or
     * any failure, including a parse result that is not a `PropSet`, returns null. The store is
     * closed in every case.
     */
    public synchronized static PropSet loadRecord(String key) {
        RecordStore recordStore = null;
        try {
            AutomationProvider.getAutomation();

            recordStore = RecordStore.openRecordStore(key, true);
            // No filter or comparator is given, so the first record is whichever the enumeration
            // yields first; `saveRecord` keeps the store at one record.
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            if (!records.hasNextElement()) {
                return null;
            } else {
                byte[] blob = recordStore.getRecord(records.nextRecordId());
                records.destroy();

                JsonParser engine = new JsonParser();
                String content = new String(blob, "UTF-8");
                return (PropSet) engine.parse(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Serializes the set and writes it as the store's only record: it adds a record when the store
     * is empty and otherwise overwrites the first enumerated one. Unlike `loadRecord`, failures
     * are not swallowed but rethrown unchecked.
     */
    public synchronized static void saveRecord(String key, PropSet data) {
        try {
            String content = data.asString();

            AutomationProvider.getAutomation();
            byte[] blob = content.getBytes("UTF-8");
            RecordStore recordStore = RecordStore.openRecordStore(key, true);
            try {
                RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
                if (!records.hasNextElement()) {
                    recordStore.addRecord(blob, 0, blob.length);
                } else {
                    recordStore.setRecord(records.nextRecordId(), blob, 0, blob.length);
                }
                records.destroy();
            } finally {
                // Closes the store even when the write throws, before the error reaches the outer
                // catch.
                recordStore.closeRecordStore();
            }
        } catch (Throwable t) {
            // `rethrow` never returns; the `throw` only satisfies the compiler that this path
            // ends.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
