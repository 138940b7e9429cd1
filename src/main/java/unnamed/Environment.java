package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Everything a displayed or loaded element offers: showing, painting, input, settings lookup,
 * child elements and logging.
 */
public interface Environment {

	public void show();

	public void hide();

	public void setTitle(String title);
	
	public void paintWithOffset(Graphics g, int offset);
	
	public void paint(Graphics g);

	public void handleKey(String type, int aKeyCode, int aGameAction);

	public void handlePointer(String type, int button, int x, int y);

	public Page getPage();

	public void refresh();
	
	public boolean isActive();
	
	public boolean isBusy();

	public void addElapsed(long time);

	public void setRoute(Route route);

	public void handleException(Exception ex);
	
	/**
	 * Orders two elements against each other; the sign convention is the one the implementations
	 * choose.
	 */
	public int compareTo(Environment other);

	public void logDebug(String tag, String message);

	public void logWarning(String tag, String message);

	/**
	 * The throwable may be null; ConsoleLogger then logs only the message.
	 */
	public void logError(String tag, String message,
            Throwable e);

	public String getName3();

    public String getStringValue(String path);

	public String resolvePath(String path);

	public String resolvePathWith(String base, String path);

	public double getDouble(String string, double d);

	public int getInt(String string, int i);

    public boolean getBool(String string, boolean b);
    
	public boolean hasKey(String string);

	/**
	 * Returns the children matching typeId; getAllChildren returns every child.
	 */
	public Environment[] getChildren(String typeId);
	
	public Environment[] getAllChildren();

	public String getText(String font);

    void draw(RenderContext context, Transform transform);
    
    public void transform(int[] m2, int[] m1, Transform matrix);

	public boolean isKeyDown(int k);
	
	public boolean isKeyUp(int k);

	public boolean isPointerDown(int x, int y);

	public boolean isPointerUp(int x, int y);

	public boolean isPointerInside(int x, int y);

	public void render(RenderContext context);

    InputStream openStream() throws IOException;

    /**
     * Building a layer object can fail while reading data, loading or handling geometry, so
     * callers must handle all three.
     */
    public LayerObject createObject(Environment parent, GeoSource geo) throws DataFormatException, LoadException, GeometryException;

    public void readFrom(DocumentReader doc, int layerContent) throws DataFormatException;
}
