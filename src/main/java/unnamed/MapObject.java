/*
 * Abstract base for map objects. It holds display settings: name, visibility and intermediate
 * visibility, pickability, a scale range, a horizon factor, a synchronous flag and a projection.
 * All three constructors set the same defaults; the XmlNode constructor then overrides them from
 * properties, and the String constructor sets only the name. Subclasses supply updating, drawing,
 * content checks and picking. lookupValue maps a key name to its index and asks valueAt, which
 * returns null unless a subclass overrides it. The fields are volatile, so writes on one thread
 * are seen by other threads.
 */
package unnamed;

public abstract class MapObject
{

    public volatile String name;
    public volatile boolean visible;
    public volatile boolean intermediateVisible;
    public volatile boolean pickable;
    /**
     * The default range of 0 to Integer.MAX_VALUE admits every scale.
     */
    public volatile int minScale;
    public volatile int maxScale;
    volatile boolean dirty;
    volatile boolean ready;
    public volatile boolean synchronous;
    volatile double horizonFactor;
    private volatile String keys[];
    volatile String values[];
    public volatile Projection2 projection;

    protected MapObject()
    {
        name = "";
        visible = true;
        intermediateVisible = true;
        pickable = true;
        minScale = 0;
        maxScale = 0x7fffffff;
        dirty = false;
        ready = true;
        synchronous = true;
        horizonFactor = 4D;
        keys = null;
        values = null;
        // Each object gets its own LinearProjection; it is never shared.
        projection = new LinearProjection();
    }

    protected MapObject(XmlNode environment)
    {
        name = "";
        visible = true;
        intermediateVisible = true;
        pickable = true;
        minScale = 0;
        maxScale = 0x7fffffff;
        dirty = false;
        ready = true;
        synchronous = true;
        horizonFactor = 4D;
        keys = null;
        values = null;
        projection = new LinearProjection();
        // Each property falls back to the value already set, so a node without "minScale" keeps 0.
        name = environment.getStringOr("name", name);
        visible = environment.getBoolean("visible", visible);
        // An explicit "visible" setting becomes the default for "intermediateVisible".
        if(environment.hasProperty("visible"))
            intermediateVisible = environment.getBoolean("intermediateVisible", visible);
        else
            intermediateVisible = environment.getBoolean("intermediateVisible", intermediateVisible);
        minScale = environment.getInt("minScale", minScale);
        maxScale = environment.getInt("maxScale", maxScale);
        pickable = environment.getBoolean("pickable", pickable);
        horizonFactor = environment.getDouble("horizonFactor", horizonFactor);
        synchronous = environment.getBoolean("synchronous", synchronous);
    }

    protected MapObject(String objectName)
    {
        name = "";
        visible = true;
        intermediateVisible = true;
        pickable = true;
        minScale = 0;
        maxScale = 0x7fffffff;
        dirty = false;
        ready = true;
        synchronous = true;
        horizonFactor = 4D;
        keys = null;
        values = null;
        projection = new LinearProjection();
        name = objectName;
    }

    /**
     * Sets both flags together, so intermediate visibility cannot keep a stale value.
     */
    public final void setVisible(boolean show)
    {
        visible = show;
        intermediateVisible = show;
    }

    public abstract void updateState(boolean flag, ResultListener listener);

    public boolean acceptsListener(ResultListener listener)
    {
        return true;
    }

    public abstract void draw(GraphicsPainter context);

    public void onAttach()
    {
    }

    public abstract boolean hasContent();

    public abstract void pick(int i, int j, int k, int l, ObjectList result);

    public void onDetach()
    {
    }

    public void onCollect(ObjectList result)
    {
    }

    /**
     * Searches the keys linearly and uses the first match, so with duplicate keys the earlier
     * index wins. The key must be non-null whenever keys is set; with no keys the result is null.
     */
    public final String lookupValue(String key, int i, int j)
    {
        if(keys == null)
            return null;
        for(int k = 0; k < keys.length; k++)
        {
            String candidate = keys[k];
            if(key.equals(candidate))
                return valueAt(k, i, j);
        }

        return null;
    }

    /**
     * Returns null here; subclasses that have values override this and receive the matched key
     * index.
     */
    protected String valueAt(int index, int j, int k)
    {
        return null;
    }

    /**
     * Stores both arrays as given, paired by index; lookupValue reads only keyNames.
     */
    public final void setKeys(String keyNames[], String keyValues[])
    {
        keys = keyNames;
        values = keyValues;
    }

    public double getZoomFactor()
    {
        return 1.0D;
    }

    public double getSizeFactor()
    {
        return 1.0D;
    }
}
