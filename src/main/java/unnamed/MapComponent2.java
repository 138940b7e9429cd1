package unnamed;

import java.util.Vector;

/**
 * Base class for map components that draw the buffers of an
 * asynchronous map rendering thread. A map component requires a map that
 * keeps the map state.
 */

public abstract class MapComponent2 {

    /**
     * The map that is rendered.
     */
    public final GeoMap map;

    private final ResultListener eventListener;

    protected boolean painting = false;

    protected final Vector listeners;
    public volatile MapRenderThread renderThread = null;
    public final Object renderLock = new Object();
    private volatile boolean running = false;

    public MapComponent2(GeoMap aMap, ResultListener listener) {
        // check arguments
        Preconditions.checkNotNull(aMap, "map");
        this.eventListener = listener;
        this.map = aMap;
        this.listeners = new Vector();
    }



    public final void setPainting(boolean b) {
        painting = b;
    }

    public final void requestRepaint() {
        if (eventListener != null) {
            eventListener.event("Component Repaint Request", this, null, null);
        }
    }

    /**
     * Draws the render thread's current buffer, then the extra layers, then starts a new frame if
     * the map is dirty.
     */
    public final void renderTo(GraphicsPainter g) {
        MapRenderThread rt;
        synchronized (this.renderLock) {
            // The thread is created under renderLock here, so concurrent renderTo calls start only
            // one.
            rt = ensureRenderThread();
        }

        // At 90 degrees of tilt and when not painting, the last buffer is shifted to the pending
        // center and scaled if the zoom changed. Otherwise it is drawn at the origin.
        if (!this.painting && this.map.tiltAngle == 90.0) {

            // Draw the rendered buffer at the position of the pending center,
            // scaled when the geo height has changed.
            final MapRenderThread renderer2 = rt;
            synchronized (renderer2.bufferLock) {

                int[] coords = new int[2];
                renderer2.renderParams.geoToPixel(renderer2.pendingParams.centerX, renderer2.pendingParams.centerY, coords);
                if (renderer2.renderParams.geoHeight == renderer2.pendingParams.geoHeight) {
                    MapDrawing.drawBuffer(renderer2.displayBuffer, g, coords[0], coords[1], renderer2.renderParams.background);
                } else {
                    // special case for very small geoHeight is:
                    // switch from scale-factor to zoom
                    double rh = renderer2.renderParams.geoHeight;
                    double sh = renderer2.pendingParams.geoHeight;
                    // Both heights are multiplied by 1000 when either is below 10, so the int
                    // casts keep their ratio. For example 2.5 and 5.0 become 2500 and 5000 rather
                    // than 2 and 5.
                    if (rh < 10 || sh < 10) {
                        rh *= 1000;
                        sh *= 1000;
                    }
                    MapDrawing.drawBuffer(renderer2.displayBuffer,
                            g, coords[0], coords[1], (int) (rh),
                            (int) (sh), renderer2.renderParams.background);
                }
                renderer2.ready = renderer2.scheduler.drawAll(renderer2.renderParams, g);
            }
            // Listeners are notified after bufferLock is released.
            renderer2.notifyListeners("MapRenderThread after buffer switch event id",
                    g, renderer2.renderParams);
        } else {

            // Draw the buffer at 0,0 for the pending state.
            final MapRenderThread renderer2 = rt;
            synchronized (renderer2.bufferLock) {
                g.drawImage(renderer2.displayBuffer, 0, 0, 20);
                renderer2.ready = renderer2.scheduler.drawAll(renderer2.pendingParams, g);
            }
            renderer2.notifyListeners("MapRenderThread after buffer switch event id",
                    g, renderer2.pendingParams);
        }

        // Paint the extra layers over the map.
        for (int i = 0; i < this.listeners.size(); i++) {
            ((MapHandler) this.listeners.elementAt(i)).onRender(g);
        }

        // Start a new rendering only when the map state has changed.
        if (!this.map.dirty) {
            // An unchanged map starts no new rendering.
            return;
        }

        onFrameComplete();
    }

    /**
     * A frame has been completed. This method triggers the rendering
     * of a new image for the new state.
     */
    public final void onFrameComplete() {

        // clip the map navigation scale to the limits
        final int eventId = this.map.transform.getResolution();
        // The resolution is clipped to the range minScale to maxScale. If the limits cross, the
        // minimum is applied last and wins.
        if (eventId > this.map.maxScale) {
            this.map.setGeoWidthInPixels(this.map.maxScale);
        }
        if (eventId < this.map.minScale) {
            this.map.setGeoWidthInPixels(this.map.minScale);
        }

        map.setDirty(false);
        // Let the renderer start a new rendering.
        final MapRenderThread rt;
        // Clearing renderReady and notifying under stateLock wakes the render thread waiting on
        // that monitor.
        synchronized ((rt = ensureRenderThread()).stateLock) {
            rt.renderReady = false;
            rt.stateLock.notifyAll();
        }
    }

    /**
     * Creates and starts the thread on first use; later calls return the same thread.
     */
    final MapRenderThread ensureRenderThread() {
        // An existing thread is returned without renderLock: the render thread's own listeners
        // call this while releaseResources may hold that lock and join the thread.
        final MapRenderThread existing = this.renderThread;
        if (existing != null) {
            return existing;
        }
        synchronized (this.renderLock) {
            if (this.renderThread == null) {
                // Start a rendering thread, since none exists yet.
                this.renderThread = new MapRenderThread(map, this.eventListener);
                this.renderThread.start();
            }
            return this.renderThread;
        }
    }

    /**
     * Adds a listener to the rendering thread's listeners.
     */
    public final void addOverlayListener(ResultListener aListener) {
        MapRenderThread thread;
        thread = ensureRenderThread();
        synchronized (thread.listenerLock) {
            thread.listeners.addElement(aListener);
        }
    }

    /**
     * Sets the force-update flag of the rendering thread.
     */
    public final void pauseRendering() {
        MapRenderThread thread;
        synchronized ((thread = ensureRenderThread()).stateLock) {
            // This only sets the flag; resumeRendering clears it and triggers the next rendering.
            thread.forceUpdateFlag = true;
        }
    }

    /**
     * Clears the force-update flag and wakes up the rendering
     * thread to process the current state, if the forceUpdateFlag was set.
     * Does nothing if forceUpdateFlag was not set.
     */
    public final void resumeRendering() {
        final MapRenderThread rt;
        synchronized ((rt = ensureRenderThread()).stateLock) {
            if (rt.forceUpdateFlag) {
                rt.forceUpdateFlag = false;
                rt.renderReady = false;
                rt.stateLock.notifyAll();
            }
        }
    }

    /**
     * Adds a listener to the rendering thread's pending requests.
     */
    public final void addBackdropListener(ResultListener aListener) {
        MapRenderThread thread;

        thread = ensureRenderThread();

        synchronized (thread.listenerLock) {
            thread.pendingRequests.addElement(aListener);
        }
    }


}
