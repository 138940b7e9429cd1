/*
 * Fetches server-driven ads and shows each one in a dialog. The flow runs in this order: requestAd
 * builds a request URL and posts a delayed "load ad event" back to this listener. event() then
 * downloads the JSON reply, takes its entry "0", sends a "show" tracking request and pushes a
 * DialogScreen. The dialog's reply returns as "Dialog reply event", and its first option either
 * runs the upgrade script or opens a "click" tracking URL. init must run before getInstance
 * returns a listener; createAdPage separately lays out an ad's title, text lines and images for
 * display.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Server-driven advertisement system.
 * <p>Downloads ad data from the server, parses it, and displays
 * a dialog whose first option opens the ad's URL (or the upgrade for internal ads).
 * Tracks show/click/request events via HTTP. */
public final class AdListener implements ResultListener {
    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static AdListener instance = null;

    /**
     * Each call replaces any earlier instance, so listeners obtained from getInstance before the
     * call keep pointing at the old object.
     */
    public static synchronized void init(MapProvider mil) {
        instance = new AdListener(mil);
    }
    public static synchronized AdListener getInstance() { return instance; }

    private final MapProvider mil;
    /**
     * When false, requestAd returns before logging or posting anything.
     */
    private boolean enabled = true;
    private int level = 15;

    private AdListener(MapProvider mil) { this.mil = mil; }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public final int getLevel() { return this.level; }
    public final void setLevel(int level) { this.level = level; }

    /**
     * Event, layer and result are compared with == against string literals. They match only when
     * the sender passes a literal or interned string with the same text; a string built at run
     * time never matches.
     */
    public final void event(Object event, Object layer, Object rule, Object result) {
        if(event == "Dialog reply event") {
            if(layer == "ad dialog id") {
                if(result == "first option reply") {
                    ISObject ad;
                    // rule must be the ad's PropSet; any other type throws ClassCastException
                    // here.
                    String source = (ad = (PropSet) rule).getString("source", "unknown");
                    String clickUrl = buildAdUrl("click", source, ad.getString("clickUrl", ""));
                    // Internal ads run the upgrade script instead of opening a page; other sources
                    // open the click-tracking URL built from the ad's source and clickUrl.
                    String script = "internal ad".equalsIgnoreCase(source) ? "app.upgrade()"
                            : new StringBuffer().append("app.browse('").append(toScriptLiteral(clickUrl)).append("');").toString();
                    ScriptRunner.getInstance().runScript(script, null, null, null);
                }

                // Runs for every reply to the ad dialog, not just the first option, so any answer
                // closes it.
                GuiCanvas.getInstance().popDialog();
                return;
            }
        } else {
            if(event == "ad loaded event") {
                return;
            }

            if(event == "load ad event") {
                try {
                    // rule holds the URL that requestAd posted. A failure to fetch or read the
                    // text is logged as "failed to load ad".
                    String text = TextReader.fromUrl(Url.parse(rule.toString())).readText("UTF-8");
                    try {
                        ISObject parsed = new JsonParser().parse(text);
                        try {
                            PropSet ad;
                            // Only the entry keyed "0" is used. If it is missing or not a PropSet,
                            // the exception is caught below and the method returns without
                            // logging.
                            String source = (ad = (PropSet) parsed.getField(Integer.toString(0), null)).getString("source", "unknown");
                            String url = ad.getString("clickUrl", "");
                            String action = "show";
                            DebugCanvas.logWithTag(new StringBuffer().append(action).append(" ad").toString(), "source", source);
                            // The "show" tracking request is queued before the dialog appears, so
                            // it is sent even if the dialog is never answered.
                            PageLoader.enqueueTask(buildAdUrl(action, source, url), null);
                            boolean internal = "internal ad".equals(source);
                            int firstOption = internal ? 87 : 84;
                            String[] items = DialogScreen.extractAdItems(ad);
                            Hashtable params = DialogScreen.buildDialogParams("ad dialog id", UiStrings.getString(74), items, 0, firstOption, 85);
                            // getInstance() is the reply listener and the ad is passed along with
                            // it, which is how the reply branch above gets the ad back as rule.
                            GuiCanvas.getInstance().pushDialog(new DialogScreen(GuiCanvas.getInstance().getViewport(), params, getInstance(), ad));
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } catch (Exception e) {
                        DebugCanvas.logException("failed to parse ad", e);
                        return;
                    }
                } catch (Exception e) {
                    DebugCanvas.logException("failed to load ad", e);
                    return;
                }
            }
        }

    }

    /**
     * Load and parse errors are never reported through this callback; the event branch logs its
     * own failures.
     */
    public final void error(Object event, Object layer, Object rule, String message) {
    }

    /** Builds the page that shows ad content in a dialog. */
    public static MapLayerController createAdPage(String[] data, int maxWidth) {
        // data[0] is the ad source and data[1] is skipped; content lines start at index 2.
        String source = data[0];
        StyleStack styleStack = new StyleStack();
        // The title style is pushed on top of savedDepth and truncated back after the title line,
        // so only the body style (15) stays on the stack for the content loop.
        int savedDepth = styleStack.depth();
        styleStack.push(12, new Integer(6));
        LineLayout lineLayout = new LineLayout(maxWidth, styleStack);
        lineLayout.append(new TextBlock(UiStrings.getString(74), styleStack));
        lineLayout.endLine();
        styleStack.truncate(savedDepth);
        styleStack.push(15, new Integer(1));
        lineLayout.endLine();

        for(int index = 2; index < data.length; ++index) {
            // Text from internal ads is used as is, while other sources pass through
            // StringUtil.convert.
            String element = source.equalsIgnoreCase("internal ad") ? data[index] : StringUtil.convert(data[index]);
            // Any line starting with "http" is treated as an image source and shown 50 pixels
            // high; every other line becomes text. Each entry is followed by an extra endLine,
            // giving a gap between entries.
            if(element.startsWith("http")) {
                ImageItem imageItem = new ImageItem(null, maxWidth, lineLayout, styleStack, true);
                imageItem.reset();
                imageItem.setSource(element);
                imageItem.setHeight(50);
                imageItem.onInit(styleStack);
                lineLayout.append(imageItem);
                lineLayout.endLine();
            } else {
                lineLayout.append(new TextBlock(element, styleStack));
                lineLayout.endLine();
            }

            lineLayout.endLine();
        }

        lineLayout.endLine();
        Object[] modePlaceholder;
        (modePlaceholder = MapLayerController.getMode())[4] = new Integer(-1);
        return new MapLayerController(null, maxWidth, lineLayout, new ObjectList(), modePlaceholder, false, Session.getLocale());
    }

    /** Requests an ad from the server by loading a URL asynchronously. */
    public final void requestAd(String layer) {
        System.getProperty("test_ads");
        if(!this.enabled) {
            return;
        }

        DebugCanvas.logEvent("request ad", "layer", layer, "download source", Session.getDownloadSource());
        String uuid = Session.getUuid();
        // The map's current centre is sent as x and y.
        double x = this.mil.getMap().layers.map.centerX;
        double y = this.mil.getMap().layers.map.centerY;
        String username = Session.getAccountUsername();
        // username must not be null, because length() is called on it. It is added only when
        // non-empty, while every other parameter is always sent.
        String url = UrlBuilder.fromBase(AppScriptHandler.getBaseUrl() + "ads/get.jsp").param("layer", layer).param("uuid", uuid)
                .param("x", Double.toString(x)).param("y", Double.toString(y)).paramIf("username", username, username.length() > 0)
                .param("downloadSource", Session.getDownloadSource()).param("midletVersion", Session.getMidletVersion())
                .param("phoneVersion", Session.getPlatform())
                .param("w", new Integer(GuiCanvas.getCanvasInstance().getWidth()))
                .param("h", new Integer(GuiCanvas.getCanvasInstance().getHeight()))
                .param("testing", new Boolean(false).toString())
                .toString();
        // The same URL goes in all three argument slots; the "load ad event" branch of event reads
        // it from rule.
        DelayedEventCall.post(this, "load ad event", url, url, url);
    }

    /** Percent-encodes characters that would end or alter a single-quoted script string. */
    private static String toScriptLiteral(String url) {
        // Each listed character becomes its percent code, e.g. "it's\n" becomes "it%27s%0A"; all
        // others are copied unchanged.
        StringBuffer out = new StringBuffer(url.length());
        for(int i = 0; i < url.length(); ++i) {
            char c = url.charAt(i);
            if(c == '\'') {
                out.append("%27");
            } else if(c == '\\') {
                out.append("%5C");
            } else if(c == '"') {
                out.append("%22");
            } else if(c == '\n') {
                out.append("%0A");
            } else if(c == '\r') {
                out.append("%0D");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Builds an ad tracking URL: BASE_URL/ads/{action}.jsp?uuid=...&action=...&source=...&id=... */
    private static String buildAdUrl(String action, String source, String id) {
        // For example, action "show" requests BASE_URL + "ads/show.jsp", and the action is also
        // repeated as a query parameter.
        return UrlBuilder.fromBase(AppScriptHandler.getBaseUrl() + "ads/" + action + ".jsp")
                .param("uuid", Session.getUuid()).param("action", action).param("source", source).param("id", id).toString();
    }
}
