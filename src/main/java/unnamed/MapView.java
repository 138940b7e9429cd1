package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MapView is the View used for displaying map data.
 */

public final class MapView extends Widget2 {

	/**
	 * These labels mirror the renderer's event ids.
	 */
	public static String primaryLabel   = MapRenderer.UPDATE_EVENT_ID;
	public static String secondaryLabel = MapRenderer.BUFFER_SWITCH_EVENT_ID;
	public static String tertiaryLabel  = MapRenderer.AFTER_SWITCH_EVENT_ID;

	private final GeoMap model;
	private final Vector overlays;
	private MapRenderer painter = null;

	private boolean altMode = false;

	/**
	 * Create a MapView.
	 * 
	 * @param model The MapModel that backs this view.
	 * @param parentListener - A register event listener for this view.
	 */

	public MapView(GeoMap model, ResultListener parentListener) {
		super(parentListener);
		this.model = model;
		this.overlays  = new Vector();
	}

	/**
	 * Add an overlay that is drawn on top of the map and receives pointer input.
	 * 
	 * @param m the overlay to add.
	 */

	public final void addOverlay(Interactive m) {
		// An overlay is added at most once.
		if (!overlays.contains(m)) {
			overlays.addElement(m);
		}
	}

	/**
	 * Select the painting routine used for the map.
	 * 
	 * @param altMode <b>true</b> paints the map with the alternative routine
	 */

	public final void setAltMode(boolean altMode) {
		this.altMode = altMode;
	}

	/** Stop the painter and refresh all overlays */

	public final void refresh() {
		if (painter != null) { 
			painter.stop(); 
		}
		// getOverlay is called for each model overlay and its result is discarded.
		for (int i = 0; i < model.overlays.size(); i++) {
			model.getOverlay(i);
		}
	}

	public final GeoMap getModel() { return model; }

	public final void drawContent(Graphics r) {
		if (altMode) {
			getPainter().paintTo(r);
		} else {
			getPainter().paintMap(r);
		}

		// Overlays are drawn after the map in insertion order, so later ones are on top.
		for (int i = 0; i < overlays.size(); i++) {
			((Interactive) overlays.elementAt(i)).isVisibleIn(r);
		}

		// The viewport is recomputed only while the model is flagged as changed.
		if (! model.changed) {
			return;
		}
		updateViewport();
	}

	public final void updateViewport() {
		// The zoom is clamped to [minZoom, maxZoom]. Both checks compare the value read once here.
		int s = model.getZoomPercent();
		if (s > model.maxZoom)      { model.setZoomPercent(model.maxZoom); }
		if (s < model.minZoom)      { model.setZoomPercent(model.minZoom); }

		// The redraw is requested before the changed flag is cleared.
		getPainter().requestRedraw();

		model.setChanged(false);
	}

	public final MapRenderer getPainter() {
		// The painter is created on first use and its thread started exactly once. Every method
		// reaches it through here.
		if (painter == null) {
			painter = new MapRenderer(this,model);
			(new Thread(painter)).start();
		}
		return painter;
	}

	/**
	 * The preferred size comes from the model's zoom factors.
	 */
	public final int getPreferredWidth() {
		return model.zoomFactorX;
	}

	public final int getPreferredHeight() {
		return model.zoomFactorY;
	}

	public final void addListener(ResultListener l) { getPainter().addListener(l); }

	public final void removeListener(ResultListener l) {
		getPainter().removeListener(l);
	}

	/** Start painting the View. */

	public final void startPainting() {
		getPainter().markDirty();
	}

	/** Stop painting */

	public final void stopPainting() {
		getPainter().flushDirty();
	}

	public final void onPointerPressed(int x, int y) {
		// Pointer events go to overlays newest first, and the first one that returns true consumes
		// the event.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((Interactive) overlays.elementAt(i)).isFocusable(x)) return;
		}
	}

	public final void onPointerReleased(int x, int y) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((Interactive) overlays.elementAt(i)).isHit(x, y)) return;
		}
	}

	public final void onPointerDragged(int x, int y) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (((Interactive) overlays.elementAt(i)).isInside(x, y)) return;
		}
	}


}
