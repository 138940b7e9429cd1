package unnamed;

/**
 * The MapPanController -- class responsible for handling working with 
 * the map via specified input means. Also it draws controls on the right 
 * border of the map which are needed for map interaction.
 */
public final class MapPanController implements ResultListener, MapHandler {

    final HandlerDispatcher context;
    final MapRenderer view;
    /** Defines whether we are working with keyboard or with pointing device. */
    private final boolean hasZoom;
    private final ZoomTask keyHandler;

    // We paint the keyboard control hints on top of all layers;
    // painting them is done on the GUI thread: these are created once
    // and dynamically resized.
    private final Tile guideSprite;

    private final Tile zoomOutButton;

    private final Tile zoomInButton;

    boolean enabled;
    public boolean showGuide;
    private long lastPressTime = 0;
    private double panSpeed;
    int pendingSteps = 0;
    private boolean touchHintShown = false;
    private int lastDragX = -1;
    private int lastDragY = -1;
    private boolean horizontalPan = false;
    private boolean verticalPan = true;

    /**
     * Create a new pan and zoom controller for a map.
     * 
     * @param context The registry for event handlers; this will be used 
     * to communicate events.
     * @param map The map that will be modified by pan and zoom 
     * operations.
     * @param hasZoom <tt>true</tt> if zoom controls should be shown.
     * @param enabled The initial state of the handler.
     * @param platformName The platform name.
     */
    public MapPanController(HandlerDispatcher context, MapRenderer map, boolean hasZoom, boolean enabled, String platformName) {
        // The emulator pans at 0.3 of the normal speed.
        if (platformName.startsWith("MicroEmulator")) {
            panSpeed = 0.3;
        } else {
            panSpeed = 1.0;
        }
        this.context = context;
        this.view = map;

        TiledImage guideImage = new TiledImage("i:guide.svg", "/res/keyboardguide.png", 1);
        guideSprite = new Tile(guideImage, 2, 0, (byte) 0);

        // Without zoom controls a placeholder image is used; the buttons still exist but are never
        // painted.
        TiledImage zoomImage
            = hasZoom? new TiledImage("i:zoom.svg", "/res/zoom.png", 2)
            : new TiledImage(TiledImage.placeholder);

        zoomInButton = new Tile(zoomImage, 5, 0, (byte) 0);
        zoomOutButton = new Tile(zoomImage, 5, 1, (byte) 0);

        // The keyboard guide is shown only when there are no zoom controls.
        showGuide = !hasZoom;
        this.hasZoom = hasZoom;

        this.context.addHandler(this);
        this.context.addOverlayListener(this);

        setEnabled(enabled);
        // ZoomTask runs on its own thread from construction on; requestZoom and clearDirty drive it
        // from key and pointer events.
        keyHandler = new ZoomTask(this);
        Thread myThread = new Thread(keyHandler);
        myThread.start();
    }

    /**
     * Check if a pointer position is over a button.
     * 
     * @param x The horizontal coordinate of the pointer position.
     * @param y The vertical coordinate of the pointer position.
     */
    public final boolean hitsZoomButton(int x, int y) {
        if ((zoomInButton.contains(x, y)) || (zoomOutButton.contains(x, y))) {
            return true;
        }
        return false;
    }

    /**
     * Enable/disables the handler.
     * 
     * @param flag <tt>true</tt> to enable the handler.
     */
    public final void setEnabled(boolean flag) {
        enabled = flag;
        context.setPainting(enabled);
    }

    /**
     * Paint the controller on the canvas.
     * 
     * @param painter The position of each control is relative to the 
     * painter offset.
     */
    public final void onRender(GraphicsPainter painter) {
        MapPanController self = this;
        // Buttons are 60 px square on maps wider than 300 px, else 40 px; the guide is a fifth of
        // the map size.
        int i = context.map.width > 300 ? 60 : 40;
        self.zoomInButton.setTileSize(i, i);
        self.zoomOutButton.setTileSize(i, i);

        if (self.showGuide) {
            int width = self.context.map.width / 5;
            int height = self.context.map.height / 5;
            self.guideSprite.setTileSize(width, height);
        }
        painter.setColor(0);
        if (showGuide) {
            guideSprite.setTop(context.map.height - GuiCanvas.getInstance().getViewport().height);
            Tile h1;
            (h1 = guideSprite).x = 0 + h1.inset;
            h1.anchorX = 4;
            guideSprite.paint(painter.graphics);
        }
        if (hasZoom) {
            zoomInButton.setLeft(context.map.width);
            zoomInButton.setTop(context.map.height / 2);
            zoomInButton.paint(painter.graphics);
            zoomOutButton.setLeft(context.map.width);
            Tile zoomOut = zoomOutButton;
            int half = context.map.height / 2;
            Tile t = zoomOut;
            zoomOut.y = half + t.inset;
            t.anchorY = 16;
            zoomOutButton.paint(painter.graphics);
        }
    }

    private void panBy(GeoMap map, double dx, double dy) {
        if (dx != 0.0) {
            map.setCenterX(map.centerX + dx);
        }
        if (dy != 0.0) {
            map.setCenterY(map.centerY + dy);
        }
        // The first non-zero pan is logged once per controller.
        if ((dx != 0 || dy != 0) && !touchHintShown) {
            DebugCanvas.logWithTag("pan", "ui", hasZoom ? "touch" : "keys");
            touchHintShown = true;
        }
        context.requestRepaint();
    }

    private boolean panStep(GeoMap map, boolean horizontal, boolean vertical) {
        this.context.pauseRendering();
        this.horizontalPan = horizontal;
        this.verticalPan = vertical;
        map.setRotation(0);
        // The vertical flag picks the sign for both axes; the horizontal flag picks which axis
        // moves.
        int dir = verticalPan ? 1 : -1;
        long elapsed = System.currentTimeMillis() - this.lastPressTime;
        // Distance in pixels grows with how long the key has been held, at least 10: held 1000 ms
        // gives 1000 / 50 = 20, times panSpeed. It is capped at three quarters of the map size,
        // then scaled to geo units; 20 px on a 240 px map with geoWidth 0.024 moves 0.002.
        double distance = panSpeed * Math.max(elapsed / 50, 10);
        double dx = dir * Math.min(distance, 3 * map.width / 4) * map.geoWidth / map.width;
        double dy = dir * Math.min(distance, 3 * map.height / 4) * map.geoHeight / map.height;
        dx = horizontal ?  dx : 0;
        dy = horizontal ? 0 : dy;
        this.panBy(map, dx, dy);
        return true;
    }

    public final boolean onKeyPress(int key) {
        GeoMap map = context.map;
        switch(key) {
            case 54:
            case 102:
                lastPressTime = System.currentTimeMillis();
                return panStep(map, true, true);
            case 52:
            case 100:
                lastPressTime = System.currentTimeMillis();
                return panStep(map, true, false);
            case 56:
            case 104:
                lastPressTime = System.currentTimeMillis();
                return panStep(map, false, false);
            case 50:
            case 98:
                lastPressTime = System.currentTimeMillis();
                return panStep(map, false, true);
            //Зум
            case 55:
            case 103:
            case -37:
                keyHandler.requestZoom(1);
                return true;
            case 49:
            case 97:
            case -36:
                keyHandler.requestZoom(2);
                return true;
        }
        return false;
    }

    public final boolean onKeyRelease(int key) {
        switch(key) {
            case 54:
            case 102:
            case 56:
            case 104:
            case 50:
            case 98:
            case 52:
            case 100:
                // Releasing a pan key zeroes lastPressTime, which ends the repeat driven by
                // event().
                resetPan();
                return true;
            case -37:
            case 55:
            case 103:
            case -36:
            case 49:
            case 97:
                keyHandler.clearDirty();
                return true;
        }
        return false;
    }

    private void resetPan() {
        lastPressTime = 0;
        context.resumeRendering();
        context.onFrameComplete();
    }

    /**
     * Handle mouse dragging by panning the map view.
     * 
     * @param x The current pointer coordinate in the <i>x</i> axis.
     * @param y The current pointer coordinate in the <i>y</i> axis.
     */
    public final boolean onPointerDrag(int x, int y) {
        // The Guide (drawn when we don't support the pointer)
        if (showGuide && guideSprite.contains(x, y)) {
            return true;
        }
        // -1 means no drag origin, as after a press on a zoom button; such drags pan nothing.
        if (!((lastDragX == -1) || (lastDragY == -1))) {
            double dy = y - lastDragY;
            double dx;
            if ((dx = (x - lastDragX)) == 0 && dy == 0) {
                return true;
            }

            context.setPainting(false);
            // Pixel deltas become geo deltas as a fraction of the map size; x is negated, y keeps
            // its sign.
            dx = -dx / context.map.width;
            dy = dy / context.map.height;
            GeoMap map;
            dx *= (map = context.map).geoWidth;
            dy *= map.geoHeight;
            panBy(map, dx, dy);
            // The origin moves only when the pointer actually moved.
            lastDragX = x;
            lastDragY = y;
        }
        return true;
    }

    /**
     * Handles mouse pressing by storing state for future dragging.
     * 
     * @param x The current pointer coordinate in the <i>x</i> axis.
     * @param y The current pointer coordinate in the <i>y</i> axis.
     */
    public final boolean onPointerPress(int x, int y) {
        if (zoomInButton.contains(x, y)) {
            keyHandler.requestZoom(1);
            lastDragX = -1;
            lastDragY = -1;
            return true;
        } else if (zoomOutButton.contains(x, y)) {
            keyHandler.requestZoom(2);
            lastDragX = -1;
            lastDragY = -1;
            return true;
        } else {
            lastDragX = x;
            lastDragY = y;
            context.map.setRotation(0);
            context.pauseRendering();
            return true;
        }
    }

    /**
     * Handles mouse release by clearing state for future dragging.
     * 
     * @param x The current pointer coordinate in the <i>x</i> axis.
     * @param y The current pointer coordinate in the <i>y</i> axis.
     */
    public final boolean onPointerRelease(int x, int y) {
        keyHandler.clearDirty();
        resetPan();
        context.map.setDirty(true);
        context.resumeRendering();
        // The result is false when the pointer moved less than 20 px on both axes since the last
        // drag point.
        int dx = x - lastDragX;
        int dy = y - lastDragY;
        if (Math.abs(dx) < 20) {
            dx = 0;   // Avoid panning for a small movement (accidental shake)
        }
        if (Math.abs(dy) < 20) {
            dy = 0;   // Avoid panning for a small movement (accidental shake)
        }
        context.requestRepaint(); // Let map render notice this
        if (dx == 0 && dy == 0) {
            return false;
        }
        return true;
    }

    public final void event(Object id, Object arg0, Object arg1, Object arg2) {
        // Ids are compared by reference, so callers must pass these same string constants; string
        // literals are interned, so equal literals match.
        if (id == "MapRenderThread before buffer switch event id") {
            // While a pan key is held, each buffer switch posts "key released", which pans one
            // more step; after release it only repaints.
            if (lastPressTime > 0) {
                DelayedEventCall.postSerially(this, "key released", null, null, null);
            }
        } else if (id == "key released") {
            if (lastPressTime > 0) {
                this.panStep(context.map, horizontalPan, verticalPan);
            } else {
                context.requestRepaint();
            }
        }
    }

    /**
     * Errors are ignored.
     */
    public final void error(Object arg0, Object arg1, Object arg2, String arg3) {}
}
