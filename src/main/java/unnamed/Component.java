/*
 * Base class for the overlays that ComponentManager walks. The manager reads visible, enabled,
 * paintable and finished to decide whether each component is updated, painted or reset. isTopLevel
 * splits the overlays into two passes. Subclasses supply update, paint and pointer handling.
 * lookupString searches an optional key table and hands the matching index to getString, which
 * subclasses override to produce the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component
{
    public String name;
    public boolean visible;
    public boolean enabled;
    public boolean focusable;
    public int priority;
    public int maxWidth;
    /**
     * When a painted component has this set, ComponentManager.paintComponents returns false.
     */
    boolean finished;
    boolean paintable;
    public boolean modified;
    private String[] keys;
    String[] values;
    
    protected Component() {
        this.name = "";
        this.visible = true;
        this.enabled = true;
        this.focusable = true;
        this.priority = 0;
        this.maxWidth = Integer.MAX_VALUE;
        this.finished = false;
        this.paintable = true;
        this.modified = true;
        this.keys = null;
        this.values = null;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public final void disable() {
        this.enabled = false;
    }
    
    public final void setPriority(final int priority) {
        this.priority = priority;
    }
    
    public final void setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }
    
    public abstract void update(final boolean p0, final GeoMap p1, final EventSink p2);
    
    /**
     * Always true in the base class.
     */
    public boolean canUpdate(final GeoMap geoMap, final EventSink sink) {
        return true;
    }
    
    public abstract void paint(final Graphics p0);
    
    public void reset() {
    }
    
    public abstract boolean isTopLevel();
    
    public abstract void handlePointer(final int p0, final int p1, final int p2, final int p3, final ObjectList p4);
    
    public void handleEvent(final ObjectList list) {
    }
    
    /**
     * Returns null when no keys are set or no key matches. With duplicate keys the first match
     * wins. A null s throws NullPointerException once keys are set.
     */
    public final String lookupString(final String s, final int n, final int n2) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; ++i) {
            if (s.equals(this.keys[i])) {
                return this.getString(i, n, n2);
            }
        }
        return null;
    }
    
    /**
     * The base version ignores the index and the two extra ints and returns null, so lookupString
     * yields null unless a subclass overrides this.
     */
    protected String getString(final int n, final int n2, final int n3) {
        return null;
    }
    
    /**
     * Both arrays are kept as given, and lookupString reads only keys.
     */
    public final void setKeysAndValues(final String[] keys, final String[] values) {
        this.keys = keys;
        this.values = values;
    }
}
