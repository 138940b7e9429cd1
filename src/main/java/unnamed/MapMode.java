/*
 * Shows the map with a page bar of layers and a speech-bubble info bar for the object selected in
 * the active layer's source. Keys, soft keys and pointer input select objects, slide to a
 * neighbouring layer, or open the selection as a new PageModeScreen. A slide keeps its target in
 * lastPage and its progress in slideAnimation. slide, drawContent, hide and drawOverlay all read
 * this state, and the target layer is only activated when the timer ends. The static label, script
 * and icon arrays build the option menus here and in FavoriteActions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the map together with a page bar and an info bar for the
 * currently selected object.
 */
public final class MapMode extends MenuPanel implements ResultListener {

	private final MapProvider mapHost;
	private final LayerTabBar pageList;
	private final LayerManager layerInfo;
	private final ResultListener listener;
	private final SelectionGestureHandler pointerHandler;
	/**
	 * This is replaced on each slide and reset by hide. While it runs, drawContent keeps animating
	 * and paints the page bar.
	 */
	private EasedTimer slideAnimation = EasedTimer.createEmpty();
	/**
	 * This is the layer a slide moves to. show sets it to the active layer, and it gives the
	 * scroll bar position.
	 */
	private LazyImage lastPage = null;
	private final SpeechBubble infoBar;
	private final static String[] routeLabels = new String[] { UiStrings.getString(31), UiStrings.getString(32), UiStrings.getString(33) };
	/**
	 * Both label lists share their first three entries. The favorite list adds a fourth, in the
	 * same order as favoriteScripts.
	 */
	private final static String[] favoriteLabels = new String[] { UiStrings.getString(31), UiStrings.getString(32), UiStrings.getString(33), UiStrings.getString(75) };
	/**
	 * The entries are in the same order as favoriteLabels and favoriteScripts.
	 */
	private final static String[] iconPaths = new String[] { "i:location_24x24.svg", "i:routeto.svg", "i:routefrom.svg", "s:layers/favorites/favorites_24x24.svg" };
    private final static String[] routeScripts = new String[] {
            "layer.showCurrentObject()",
            "app.route.routeTo({name:layer.currentName, x:layer.currentX, y:layer.currentY})",
            "app.route.routeFrom({name:layer.currentName, x:layer.currentX, y:layer.currentY})"
    };
    /**
     * The fourth script requires sign-in, copies the current object's name and coordinates into
     * layer.favName, favX and favY, then opens the add-favorite form.
     */
    private final static String[] favoriteScripts = new String[] {
            "layer.showCurrentObject()",
            "app.route.routeTo({name:layer.currentName, x:layer.currentX, y:layer.currentY})",
            "app.route.routeFrom({name:layer.currentName, x:layer.currentX, y:layer.currentY})",
            "app.requireSignedIn(); layer.favName=layer.currentName;layer.favX=layer.currentX;layer.favY=layer.currentY;doc.link('s:layers/favorites/form_add.idoc')"
    };
    /**
     * This handler gives the option menu for pages opened through a redirect: in
     * showSelectedObject.
     */
    private final PageEventHandler infoRenderer;
    
	public MapMode(ServerClient p_serverClient, StatusBar p_statusBar, LayerTabBar p_pageList, 
			MapProvider p_mapHost, ResultListener p_listener) {
		super(p_serverClient, p_statusBar);
		listener = p_listener;
		pageList = p_pageList;
        layerInfo = p_pageList.layers;
		mapHost = p_mapHost;
		// This mode is attached to the map as its listener; event handles the buffer-switch event
		// that paints the info bar.
		mapHost.getMap().attach(this);
		infoBar = new SpeechBubble(p_mapHost);
		// The bubble's bottom edge sits just above the status bar. For example, a 320-pixel canvas
		// with a 20-pixel status bar gives 300.
		infoBar.setBottom(GuiCanvas.getCanvasInstance().getHeight() - p_statusBar.height);
		infoBar.setVisible(false);
		// Gesture selection exists only on canvases with pointer events. show adds it to the map's
		// handlers only when it is non-null.
		pointerHandler = GuiCanvas.getCanvasInstance().hasPointerEvents() ? (new SelectionGestureHandler(p_mapHost, layerInfo, this)) : null;
        infoRenderer = new FavoriteActions(p_serverClient.pageLoader);
	}

	public final PageView getPage() {
		return null;
	}

	public void showInfo(String message, String title) {
        if (!infoBar.isVisible()) {
            // The log entry is written only when the bar goes from hidden to shown, not on each
            // text change.
            DebugCanvas.logWithTag("showing info bar", "layer",
                    layerInfo.activeLayer.getCaption());
        }
		infoBar.setText(message, title);
		infoBar.setVisible(true);
        redraw();
	}


	public void showObject(String name, String location, Image icon, double anX,
            double anY, boolean panToIcon) {
        if (!infoBar.isVisible()) {
            DebugCanvas.logWithTag("showing info bar", "layer",
                    layerInfo.activeLayer.getCaption());
        }
		infoBar.setTextAndIcon(name, location, icon, anX, anY);
		infoBar.setVisible(true);
		// Panning sets the map centre to the object's coordinates before the repaint.
		if (panToIcon) {
			mapHost.getMap().layers.map.setCenterX(anX);
			mapHost.getMap().layers.map.setCenterY(anY);
		}
        redraw();
	}
	
	protected int getLayoutHeight() {
		// redraw calls relayout, so the layout height changes whenever the bar is shown or hidden.
		return infoBar.isVisible() ? 17 : 88;
	}
	
	protected int getPointerLeftPadding() {
        // The pointer paddings are given only while the active layer has visible objects;
        // otherwise -1 is returned.
        if (layerInfo.activeLayer.source.hasVisibleObjects()) {
            return 77;
        }
		return -1;
	}
	
	protected int getPointerBottomPadding() {
		if (!layerInfo.activeLayer.source.hasVisibleObjects()) {
			return -1;
		}
        if (infoBar.isVisible() && infoBar.isPointerShown()) {
        	return 78;
        }
        return -1;
	}

	protected int getPointerTopPadding() {
        if (layerInfo.activeLayer.source.hasVisibleObjects()) {
            return 76;
        }
		return -1;
	}

	protected boolean showsHeader() {
		return false;
	}
	
	protected void onBack() {
		// Back first closes the info bar. Only a back press with the bar hidden tells the listener
		// to leave the mode.
		if (infoBar.isVisible()) {
			infoBar.setVisible(false);
            redraw();
		} else {
            listener.event("MapMode left action event", this, null, null);
		}
	}
	
	protected void onOptionThree() {
		// Key code 0 matches no digit, so this runs the down game action (6): select next or
		// select current.
		onKeyPressed("key pressed event", 0, 6);
	}
	
	protected void onOptionOne() {
		// Key code 0 skips the digit cases, so this runs the up game action (1), which selects the
		// previous object.
		onKeyPressed("key pressed event", 0, 1);
	}
	
	protected void onOptionTwo() {
        MapLayer layer = layerInfo.activeLayer.source;
		// The selection opens only when the bar shows its pointer. Otherwise the current object is
		// selected, and with nothing visible the mode is left.
		if (infoBar.isVisible() && infoBar.isPointerShown()) {
			showSelectedObject();
		} else if (layer.hasVisibleObjects()) {
            layer.selectCurrent();
        } else {
			listener.event("MapMode left action event", this, null, null);
		}
	}

	protected void onKeyPressed(String type, int aKeyCode, int aGameAction) {
		// Types are compared by reference, so callers must pass these same string literals.
		if (type == "key pressed event") {
			switch (aKeyCode) {
			// Digit keys other than 0 and 5 go to the map controls and record the input time in
			// app.lastTimestamp.
			case '1':
			case '2':
			case '3':
			case '4':
			case '6':
			case '7':
			case '8':
			case '9':
			    app.lastTimestamp = System.currentTimeMillis();
				mapHost.getMap().controls.onKeyPress(aKeyCode);
				break;
			default:
				// MIDP game actions: 1 up, 2 left, 5 right, 6 down
				switch (aGameAction) {
				case 1:
                    layerInfo.activeLayer.source.selectPrevious();
    				redraw();
					break;
				case 2:
					// Left slides with direction 1 and right with direction -1.
					slide(1);
					break;
				case 5:
					slide(-1);
					break;
				case 6:
                    if (infoBar.isVisible() && infoBar.isPointerShown()) {
                        layerInfo.activeLayer.source.selectNext();
                    } else {
                        layerInfo.activeLayer.source.selectCurrent();
                    }
					redraw();
					break;
				default:
					// Other game actions return without a redraw.
					return;
				}
			}
		} else if (type == "key released event")	{
			// Releases go to the map controls for every key code, including keys whose press was
			// handled as a game action.
			mapHost.getMap().controls.onKeyRelease(aKeyCode);
		}
	}

	private void slide(int direction) {
		// A slide still running is completed by activating its target before the next slide
		// starts.
		if (!slideAnimation.isFinished()) {
			layerInfo.activate(lastPage);
		}
		infoBar.setVisible(false);
		// Direction 1 targets the layer at offset -1, and direction -1 the one at +1. drawContent
		// activates it when the timer ends.
		lastPage = layerInfo.layerAtOffset(direction == 1 ? -1 : +1);
		slideAnimation = EasedTimer.create("horizontal slide", direction);
	}
	
	public void onPointerPressed(String type, int x, int y) {
		// When the bar is hidden, the page list strip goes first to dispatchPointer and then to
		// the page list. When the bar is shown, a release on it opens the object. Anything below
		// the page list goes to the map. A drag and its release go where their press went.
		if (!infoBar.isVisible() && pressY < pageList.getBarHeight()) {
			// handleDrag gets the event first; the page list only sees it when handleDrag returns
			// false.
			if (!handleDrag(type, x, y)) {
                pageList.onPointerReleased(type, x);
            }
		} else if (infoBar.isVisible() && pressY < infoBar.getHeight()) {
			if (type == "pointer released event") {
				showSelectedObject();
			}			
		} else if (pressY > pageList.getBarHeight()) {
			mapHost.getMap().onPointer(GuiCanvas.toMapEvent(type), x, y);
		}
	}

	private void showSelectedObject() {
		// A null result opens nothing. Otherwise index 0 is the title and index 1 the content.
		String[] hit = layerInfo.activeLayer.source.getCurrentInfo();
        if (hit != null) {
        	String title = hit[0];
        	String content = hit[1];
            DebugCanvas.logWithTag("showing object info", "layer",
                    layerInfo.activeLayer.getCaption());

            if (content.startsWith("redirect:")) {
                // substring(9) drops the nine characters of "redirect:". The rest is resolved
                // against the parent path of the layer page's url.
                String url = content.substring(9);
                String path = MapLayerController.resolveUrl(MapLayerController.parentPath(layerInfo.activeLayer.source.getLayerPage().url), url);
                PageModeScreen view = new PageModeScreen(ServerClient.instance, path, infoRenderer);
                GuiCanvas.getInstance().pushScreen(view);
                return;
            }

            // Other content becomes a page with the four favorite options, laid out to the canvas
            // width and pushed as a new screen.
            MapLayerController doc = ComponentFactory.parseTokens(new PageEventHandler(app.pageLoader), title, content, ComponentFactory.LINK_PREFIXES, favoriteLabels, favoriteScripts, iconPaths, GuiCanvas.getInstance().getSettings(), GuiCanvas.getCanvasInstance().getWidth());
            GuiCanvas.getInstance().pushScreen(new PageModeScreen(app, doc, true));
        }
	}

	protected void drawContent(Graphics aGraphics, int top, int bottom) {
		// The finished state is read before update, so the frame on which the timer ends is seen
		// once. Only on that frame is the target layer activated.
		boolean done = slideAnimation.isFinished();
		slideAnimation.update();
		if (!done && slideAnimation.isFinished()) {
			if (lastPage != layerInfo.activeLayer) {
				layerInfo.activate(lastPage);
				redraw();
			}
		}
		
		// fit the map to the canvas and clear it when the size changed
        MapComponent map = mapHost.getMap();
        int width = GuiCanvas.getCanvasInstance().getWidth();
        int height = GuiCanvas.getCanvasInstance().getHeight();
        boolean resized;
        // The map is resized and cleared only when the canvas size differs from the map's, for
        // example after turning 240x320 into 320x240.
        if (map.width == width && map.height == height) {
            resized = false;
        } else {
            map.y = 0;
            map.setWidth(width);
            map.setHeight(height);
            resized = true;
        }
        if (resized) {
            aGraphics.setColor(map.layers.map.background);
            aGraphics.fillRect(map.x, map.y, map.width, map.height);
        }

        ISObject sel = layerInfo.activeLayer.source;
        // Painting is shifted by map.y and shifted back after the crosshair, so the page bar is
        // drawn in canvas coordinates.
        aGraphics.translate(0, map.y);
        map.paint(aGraphics);

        // paint a crosshair
        if (sel != null && sel.getBool("crosshair", false)) {
            int cx = map.layers.map.width / 2;
            int cy = map.layers.map.height / 2;
			// Each arm is a thirtieth of the smaller map side, with a 2-pixel gap at the centre. A
			// 240x300 map gives size 8, so each line runs from 8 to 2 pixels off centre.
			int size = Math.min(map.layers.map.width / 30, map.layers.map.height / 30);
            aGraphics.setColor(0x0);
			aGraphics.drawLine(cx - size, cy, cx - 2, cy);
			aGraphics.drawLine(cx + 2, cy, cx + size, cy);
			aGraphics.drawLine(cx, cy - size, cx, cy - 2);
			aGraphics.drawLine(cx, cy + 2, cx, cy + size);
        }
        aGraphics.translate(0, -map.y);

		// The page bar is drawn while a slide runs or while the info bar is hidden.
		if (!slideAnimation.isFinished() || !infoBar.isVisible()) {
            pageList.paint(aGraphics, top, slideAnimation, true);
        }
        
		if (!slideAnimation.isFinished()) {
            // This is called on every frame until the slide timer finishes.
            startAnimation();
        }
	}
	
	protected void drawOverlay(Graphics aGraphics, int offset, int menuBase) {
        // The scroll bar marks lastPage, so during a slide it already shows the target layer.
        MenuPanel.drawScrollBar(aGraphics, layerInfo.layers.size(), layerInfo.indexOfLayer(lastPage), offset, menuBase);
	}

	public void event(Object type, Object source, Object data, Object extra) {
		// Event types are compared by identity.
		if (type == SelectionGestureHandler.SHOW_SELECTED_EVENT) {
			showSelectedObject();
			return;
		} 
		if (type == "MapRenderThread after buffer switch event id") {
			// The info bar is painted onto the map's new buffer only when no slide runs and the
			// bar is visible. Here data is the painter and extra is the map.
			if (!slideAnimation.isFinished()) {
				return;
			}
			if (!infoBar.isVisible()) {
				return;
			}
			GraphicsPainter context = (GraphicsPainter) data;
			GeoMap currentMap = (GeoMap) extra;
			infoBar.paint(context.graphics, currentMap);
		}
	}

	public void error(Object type, Object source, Object data, String msg) {
	}

	public void hide() {
		// Any running slide is completed, and the timer is reset, so a later show starts without
		// animation.
		if (!slideAnimation.isFinished()) {
			layerInfo.activate(lastPage);
		}
		slideAnimation = EasedTimer.createEmpty();
		infoBar.setVisible(false);
	}

	public void show()  {
		super.show();

        if (pointerHandler != null) {
		    // The gesture handler is added on each show when pointer events exist.
		    mapHost.getMap().layers.addHandler(pointerHandler);
        }

        DebugCanvas.logWithTag("showing map", (String) null,
                (String) null);
        // lastPage starts at the active layer, so the scroll bar and the next slide begin there.
        lastPage = layerInfo.activeLayer;
	}

	/**
	 * The soft-key labels follow the info bar and the selection, so they are laid out again before
	 * each repaint.
	 */
	private void redraw() {
		relayout();
		GuiCanvas.getInstance().requestRepaint();
	}
	
	public String toString() {
		return "Map mode";
	}

	/**
	 * Returns the four-entry labels, matching favoriteScripts; routeLabelsList returns the three that
	 * match routeScripts.
	 */
	static String[] favoriteLabelsList() {
		return favoriteLabels;
	}

	static String[] routeLabelsList() {
		return routeLabels;
	}

	static String[] favoriteScriptsList() {
		return favoriteScripts;
	}

	static String[] routeScriptsList() {
		return routeScripts;
	}

	/**
	 * Each accessor returns the shared static array itself, so callers that change it change every
	 * menu built from it.
	 */
	static String[] iconPathsList() {
		return iconPaths;
	}

}
