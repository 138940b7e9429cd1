package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the map together with a page bar and an info bar for the
 * currently selected object.
 */
public final class MapMode extends Mode implements EventHandler {

	private final MapHost mapHost;
	private final PageBar pageList;
	private final LayerPages layerInfo;
	private final EventHandler listener;
	private final SelectionGestureHandler pointerHandler;
	private Animation slideAnimation = Animation.none();
	private LayerPage lastPage = null;
	private final InfoBar infoBar;
	/**
	 * Entry i of a label list, of iconPaths and of a script list form one menu item. The
	 * three-entry lists go together, as do the four-entry lists; the fourth entry adds a favorite.
	 */
	private final static String[] labelsSearch = new String[] { UiStrings.getString(31), UiStrings.getString(32), UiStrings.getString(33) };
	private final static String[] labelsPlain = new String[] { UiStrings.getString(31), UiStrings.getString(32), UiStrings.getString(33), UiStrings.getString(75) };
	private final static String[] iconPaths = new String[] { "i:location_24x24.svg", "i:routeto.svg", "i:routefrom.svg", "s:layers/favorites/favorites_24x24.svg" };
    private final static String[] routeScripts = new String[] {
            "layer.showCurrentObject()",
            "app.route.routeTo({name:layer.currentName, x:layer.currentX, y:layer.currentY})",
            "app.route.routeFrom({name:layer.currentName, x:layer.currentX, y:layer.currentY})"
    };
    private final static String[] favoriteScripts = new String[] {
            "layer.showCurrentObject()",
            "app.route.routeTo({name:layer.currentName, x:layer.currentX, y:layer.currentY})",
            "app.route.routeFrom({name:layer.currentName, x:layer.currentX, y:layer.currentY})",
            "app.requireSignedIn(); layer.favName=layer.currentName;layer.favX=layer.currentX;layer.favY=layer.currentY;doc.link('s:layers/favorites/form_add.idoc')"
    };
    private final Renderer infoRenderer;
    
	public MapMode(ServerClient p_serverClient, StatusBar p_statusBar, PageBar p_pageList, 
			MapHost p_mapHost, EventHandler p_listener) {
		super(p_serverClient, p_statusBar);
		listener = p_listener;
		pageList = p_pageList;
        layerInfo = p_pageList.layers;
		mapHost = p_mapHost;
		mapHost.getMap().addListener(this);
		infoBar = new InfoBar(p_mapHost);
		infoBar.setBottom(GuiCanvas.getCanvasInstance().getHeight() - p_statusBar.height);
		infoBar.setVisible(false);
		// Null on canvases without pointer events; show() registers the handler only when it
		// exists.
		pointerHandler = GuiCanvas.getCanvasInstance().hasPointerEvents() ? (new SelectionGestureHandler(p_mapHost, layerInfo, this)) : null;
        infoRenderer = new FavoriteActions(p_serverClient.connection);
	}

	public final Page getPage() {
		return null;
	}

	public void showInfo(String message, String title) {
        // Tracked only when the bar becomes visible, not on every text change.
        if (!infoBar.isVisible()) {
            Tracker.track("showing info bar", "layer",
                    layerInfo.current.getName());
        }
		infoBar.setText(message, title);
		infoBar.setVisible(true);
        GuiCanvas.getInstance().repaint();
	}


	public void showObject(String name, String location, Image icon, double anX,
            double anY, boolean panToIcon) {
        if (!infoBar.isVisible()) {
            Tracker.track("showing info bar", "layer",
                    layerInfo.current.getName());
        }
		infoBar.setObject(name, location, icon, anX, anY);
		infoBar.setVisible(true);
		if (panToIcon) {
			mapHost.getMap().controller.viewport.setCenterX(anX);
			mapHost.getMap().controller.viewport.setCenterY(anY);
		}
        GuiCanvas.getInstance().repaint();
	}
	
	protected int leftLabel() {
		return infoBar.isVisible() ? 17 : 88;
	}
	
	protected int contextLabel() {
        if (layerInfo.current.layer.hasFocus()) {
            return 77;
        }
		return -1;
	}
	
	protected int acceptLabel() {
		if (!layerInfo.current.layer.hasFocus()) {
			return -1;
		}
        if (infoBar.isVisible() && infoBar.hasDetails()) {
        	return 78;
        }
        return -1;
	}

	protected int cancelLabel() {
        if (layerInfo.current.layer.hasFocus()) {
            return 76;
        }
		return -1;
	}

	protected boolean clipsContent() {
		return false;
	}
	
	/**
	 * Back first closes the info bar; only a second back leaves the map.
	 */
	protected void onBack() {
		if (infoBar.isVisible()) {
			infoBar.setVisible(false);
            redraw();
		} else {
            listener.event("MapMode left action event", this, null, null);
		}
	}
	
	/**
	 * Key code 0 matches no digit case, so these reach the game-action branch (6 down, 1 up).
	 */
	protected void onDownKey() {
		onKey("key pressed event", 0, 6);
	}
	
	protected void onUpKey() {
		onKey("key pressed event", 0, 1);
	}
	
	/**
	 * Order decides the action: open details when the bar has them, else activate the focused
	 * layer, else leave.
	 */
	protected void onSelect() {
        Layer layer = layerInfo.current.layer;
		if (infoBar.isVisible() && infoBar.hasDetails()) {
			showSelectedObject();
		} else if (layer.hasFocus()) {
            layer.activate();
        } else {
			listener.event("MapMode left action event", this, null, null);
		}
	}

	protected void onKey(String type, int aKeyCode, int aGameAction) {
		// Types are compared by identity, so callers must pass these same string literals; an
		// equal string built at runtime matches nothing.
		if (type == "key pressed event") {
			switch (aKeyCode) {
			// Digit keys other than 0 and 5 pan or zoom the map. 5 and all other keys fall through
			// to the game actions.
			case '1':
			case '2':
			case '3':
			case '4':
			case '6':
			case '7':
			case '8':
			case '9':
			    client.lastInputTime = System.currentTimeMillis();
				mapHost.getMap().controller.keyPressed(aKeyCode);
				break;
			default:
				// MIDP game actions: 1 up, 2 left, 5 right, 6 down
				switch (aGameAction) {
				case 1:
                    layerInfo.current.layer.deactivate();
    				redraw();
					break;
				case 2:
					slide(1);
					break;
				case 5:
					slide(-1);
					break;
				case 6:
                    if (infoBar.isVisible() && infoBar.hasDetails()) {
                        layerInfo.current.layer.expand();
                    } else {
                        layerInfo.current.layer.activate();
                    }
					redraw();
					break;
				default:
					// Any other game action leaves the screen as it is, with no redraw.
					return;
				}
			}
		} else if (type == "key released event")	{
			mapHost.getMap().controller.keyReleased(aKeyCode);
		}
	}

	/**
	 * If a slide is still running, its target page is committed first, so repeated presses step on
	 * from the page being shown.
	 */
	private void slide(int direction) {
		if (!slideAnimation.isDone()) {
			layerInfo.setCurrent(lastPage);
		}
		infoBar.setVisible(false);
		// Left (direction 1) steps one page back; right (-1) steps one page forward.
		lastPage = layerInfo.step(direction == 1 ? -1 : +1);
		slideAnimation = Animation.create("horizontal slide", direction);
	}
	
	public void onPointer(String type, int x, int y) {
		// When the bar is hidden, the page list strip goes first to dispatchPointer and then to
		// the page list. When the bar is shown, a release on it opens the object. Anything below
		// the page list goes to the map.
		if (!infoBar.isVisible() && y < pageList.getHeight()) {
			if (!dispatchPointer(type, x, y)) {
                pageList.onPointer(type, x);
            }
		} else if (infoBar.isVisible() && y < infoBar.getHeight()) {
			if (type == "pointer released event") {
				showSelectedObject();
			}			
		} else if (y > pageList.getHeight()) {
			mapHost.getMap().onPointer(GuiCanvas.toMapEvent(type), x, y);
		}
	}

	private void showSelectedObject() {
		// Null means nothing is focused, and nothing opens. Otherwise entry 0 is the title and
		// entry 1 the content.
		String[] hit = layerInfo.current.layer.getFocusedText();
        if (hit != null) {
        	String title = hit[0];
        	String content = hit[1];
            Tracker.track("showing object info", "layer",
                    layerInfo.current.getName());

            if (content.startsWith("redirect:")) {
                // Drops the 9-character "redirect:" prefix. The rest is resolved against the
                // directory of the layer's document.
                String url = content.substring(9);
                String path = Document.resolve(Document.directoryOf(layerInfo.current.layer.getDocument().url), url);
                DocumentView view = new DocumentView(ServerClient.instance, path, infoRenderer);
                GuiCanvas.getInstance().pushScreen(view);
                return;
            }

            Document doc = DocumentBuilder.build(new Renderer(client.loader), title, content, DocumentBuilder.defaultTemplate, labelsPlain, favoriteScripts, iconPaths, GuiCanvas.getInstance().getSettings(), GuiCanvas.getCanvasInstance().getWidth());
            GuiCanvas.getInstance().pushScreen(new DocumentView(client, doc, true));
        }
	}

	protected void paintContent(Graphics aGraphics, int top, int bottom) {
		// The state is taken before step() so that the single frame in which the slide ends is
		// seen, and the target page is committed then.
		boolean done = slideAnimation.isDone();
		slideAnimation.step();
		if (!done && slideAnimation.isDone()) {
			if (lastPage != layerInfo.current) {
				layerInfo.setCurrent(lastPage);
				redraw();
			}
		}
		
		// fit the map to the canvas and clear it when the size changed
        MapComponent map = mapHost.getMap();
        int width = GuiCanvas.getCanvasInstance().getWidth();
        int height = GuiCanvas.getCanvasInstance().getHeight();
        boolean resized;
        // The map is resized and cleared only when the canvas size changes. The first frame after
        // that also clears stale pixels.
        if (map.width == width && map.height == height) {
            resized = false;
        } else {
            map.y = 0;
            map.setWidth(width);
            map.setHeight(height);
            resized = true;
        }
        if (resized) {
            aGraphics.setColor(map.controller.viewport.backgroundColor);
            aGraphics.fillRect(map.x, map.y, map.width, map.height);
        }

        ScriptObject sel = layerInfo.current.layer;
        // Undone after the crosshair so the page list is painted in canvas coordinates.
        aGraphics.translate(0, map.y);
        map.paint(aGraphics);

        // paint a crosshair
        if (sel != null && sel.getFlag("crosshair", false)) {
            int cx = map.controller.viewport.width / 2;
            int cy = map.controller.viewport.height / 2;
			// For a 240x320 viewport: centre (120,160), size min(8,10)=8. Each arm runs 2 to 8
			// pixels from the centre, leaving three blank pixels across the middle.
			int size = Math.min(map.controller.viewport.width / 30, map.controller.viewport.height / 30);
            aGraphics.setColor(0x0);
			aGraphics.drawLine(cx - size, cy, cx - 2, cy);
			aGraphics.drawLine(cx + 2, cy, cx + size, cy);
			aGraphics.drawLine(cx, cy - size, cx, cy - 2);
			aGraphics.drawLine(cx, cy + 2, cx, cy + size);
        }
        aGraphics.translate(0, -map.y);

		// During a slide the page list is painted even when the info bar is visible.
		if (!slideAnimation.isDone() || !infoBar.isVisible()) {
            pageList.paint(aGraphics, top, slideAnimation, true);
        }
        
		// Without a new frame the slide would stop until something else repaints.
		if (!slideAnimation.isDone()) {
            scheduleFrame();
        }
	}
	
	/**
	 * Uses lastPage, so during a slide the bar already shows the target page.
	 */
	protected void paintScrollBar(Graphics aGraphics, int offset, int menuBase) {
        Mode.drawScrollBar(aGraphics, layerInfo.pages.size(), layerInfo.indexOf(lastPage), offset, menuBase);
	}

	public void event(Object type, Object source, Object data, Object extra) {
		if (type == SelectionGestureHandler.SHOW_SELECTED_EVENT) {
			showSelectedObject();
			return;
		} 
		// The info bar follows new map buffers only when no slide is running and the bar is shown.
		if (type == "MapRenderThread after buffer switch event id") {
			if (!slideAnimation.isDone()) {
				return;
			}
			if (!infoBar.isVisible()) {
				return;
			}
			RenderContext context = (RenderContext) data;
			GeoMap currentMap = (GeoMap) extra;
			infoBar.update(context.buffer, currentMap);
		}
	}

	public void error(Object type, Object source, Object data, String msg) {
	}

	/**
	 * Commits any pending page before the animation is dropped, so current never stays on the page
	 * being left.
	 */
	public void hide() {
		if (!slideAnimation.isDone()) {
			layerInfo.setCurrent(lastPage);
		}
		slideAnimation = Animation.none();
		infoBar.setVisible(false);
	}

	public void show()  {
		super.show();

        if (pointerHandler != null) {
		    mapHost.getMap().controller.addGestureHandler(pointerHandler);
        }

        Tracker.track("showing map", (String) null,
                (String) null);
        // Gives slide() and paintScrollBar() a page to work from before the first slide.
        lastPage = layerInfo.current;
	}
	
	public String toString() {
		return "Map mode";
	}

	/**
	 * Returns the four-entry labels, matching favoriteScripts; plainLabels returns the three that
	 * match routeScripts.
	 */
	static String[] searchLabels() {
		return labelsPlain;
	}

	static String[] plainLabels() {
		return labelsSearch;
	}

	static String[] favoriteScriptsList() {
		return favoriteScripts;
	}

	static String[] routeScriptsList() {
		return routeScripts;
	}

	static String[] iconPathsList() {
		return iconPaths;
	}

}
