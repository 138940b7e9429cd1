/*
 * Acts as the script-visible document object bound to one MapLayerController. lookup chooses its
 * action by entry name. "link" opens a page screen, or reloads the page in place when "replace" is
 * set. "back" closes the top screen, and "handlers" and "fields" return tables built once and
 * cached. "doFieldActions" dispatches fields whose names match a pattern, and "arg" reads the
 * owner's view, which setEntry writes. Any failure is rewrapped as a CodedException with code 1
 * that names the entry.
 */
package unnamed;

final class DocObject extends ISObject
{
    private final MapLayerController owner;
    /**
     * Built on the first "handlers" lookup and then reused, so later changes to the owner's
     * actions are not reflected.
     */
    private PropSet handlerTable;
    /**
     * Filled from the owner's layers by the first "fields" or "doFieldActions" lookup and shared
     * by both.
     */
    private PropSet fieldTable;
    
    DocObject(final MapLayerController owner) {
        this.owner = owner;
        this.handlerTable = null;
        this.fieldTable = null;
    }
    
    public final ISObject lookup(final String url, final ISObject obj, final ISObject obj2) throws CodedException {
        try {
            // == compares references, so a name matches only when it is the same String instance,
            // such as an interned literal.
            if (url == "link") {
                String link;
                // A plain string argument is the URL itself; otherwise obj supplies "url", an
                // "arg" property set and an optional "replace" flag.
                if (obj instanceof StringValue) {
                    link = obj.toStringValue();
                }
                else {
                    String attrs = obj.lookup("url", null, null).toStringValue();
                    final PropSet propSet = (PropSet)obj.lookup("arg", null, null);
                    // Adds the "arg" properties to the base URL as attributes.
                    attrs = ViewportScroller.copyAttributes(propSet, UrlBuilder.fromBase(attrs)).toString();
                    if (obj.getBool("replace", false)) {
                        // With replace true, the owner reloads at the built URL and no new screen
                        // is pushed.
                        this.owner.reloadPage(attrs, new PropSet());
                        return this;
                    }
                    link = attrs;
                }
                DebugCanvas.logWithTag("doc.link", "url", link);
                // Relative links resolve against the parent path of the current page's title.
                final String u = MapLayerController.resolveUrl(MapLayerController.parentPath(this.owner.title), link);
                final Screen s = new PageModeScreen(ServerClient.instance, u, null);
                GuiCanvas.getInstance().pushScreen(s);
                return this;
            }
            else if (url == "back") {
                GuiCanvas.getInstance().closeTopScreen();
                return this;
            }
            else if (url == "handlers") {
                if (this.handlerTable == null) {
                    this.handlerTable = new PropSet();
                    // Each action is cast to RouteOverlay and adds its name and handler to the
                    // table.
                    for (int i = 0; i < this.owner.actions.size; ++i) {
                        final UiNode uiNode = (RouteOverlay)this.owner.actions.elements[i];
                        this.handlerTable.add(uiNode.getName(), uiNode.getHandler());
                    }
                }
                return this.handlerTable;
            }
            else if (url == "fields") {
                if (this.fieldTable == null) {
                    this.fieldTable = this.owner.layers.collectValues();
                }
                return this.fieldTable;
            }
            else if (url == "doFieldActions") {
                final String stringValue = obj.toStringValue();
                // An empty pattern dispatches nothing and still returns this.
                if (stringValue.length() != 0) {
                    if (this.fieldTable == null) {
                        this.fieldTable = this.owner.layers.collectValues();
                    }
                    // A leading '*' matches by suffix, a trailing '*' by prefix, otherwise exact names.
                    String substring = stringValue;
                    boolean exact = true;
                    boolean matchStart = true;
                    // The leading '*' is checked first, so "*Ok" becomes a suffix match on "Ok",
                    // and "*a*" a suffix match on "a*".
                    if (stringValue.charAt(0) == '*') {
                        substring = stringValue.substring(1);
                        matchStart = false;
                        exact = false;
                    }
                    else if (stringValue.charAt(stringValue.length() - 1) == '*') {
                        substring = stringValue.substring(0, stringValue.length() - 1);
                        exact = false;
                    }
                    // Each matching value must be an InputElement wrapping a UiNode, which is
                    // dispatched with a null argument.
                    for (int size = this.fieldTable.size, j = 0; j < size; ++j) {
                        final String name = this.fieldTable.names[j];
                        // exact means an exact match; matchStart without exact means a prefix match.
                        // "btn*" matches names starting with "btn", and "*" alone matches every field.
                        if ((!exact || substring.equals(name)) && (exact || !matchStart || name.startsWith(substring)) && (exact || matchStart || name.endsWith(substring))) {
                            ((UiNode)((InputElement)this.fieldTable.values[j]).element).dispatch(null);
                        }
                    }
                }
                return this;
            }
            else {
                if (url == "arg") {
                    // Returns the same owner field that setEntry("arg", ...) assigns.
                    return this.owner.view;
                }
                // The base lookup returns the default obj2 for unknown names.
                return super.lookup(url, obj, obj2);
            }
        }
        catch (Exception ex) {
            // A CodedException from the base is rewrapped here as well, so the message always
            // starts with "doc." and the entry name.
            throw new CodedException("doc." + url + " failed: " + ex.getMessage(), 1);
        }
    }
    
    public final void setEntry(final String str, final ISObject view) {
        try {
            if (str == "arg") {
                this.owner.view = view;
            }
            else {
                super.setEntry(str, view);
            }
        }
        catch (Exception ex) {
            // setEntry declares no checked exception, so the CodedException is thrown through
            // sneakyThrow.
            throw sneakyThrow(new CodedException("doc." + str + " failed: " + ex.getMessage(), 1));
        }
    }
    
    public final Object getValue() {
        // The Java value behind this script object is its owning controller.
        return this.owner;
    }
    
    protected final String toDebugString() {
        return "ISDoc: " + this.owner.description;
    }
    
    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked, so the throwable propagates unchanged; the return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
