/*
 * Animates a map view toward a target center, scale and rotation across frames. startRender clamps
 * the scale, queues a single TileRequest and subscribes to the view's render thread. Each before
 * or after buffer-switch event then calls drawNext, which interpolates the map state by elapsed
 * time. When the job finishes, the view's painting flag is restored and the renderer unsubscribes.
 * Map coordinates are divided by a unit-dependent factor so that the animation works on ints.
 */
package unnamed;

import java.util.Stack;

public final class MapRenderer implements ResultListener {
    public final MapComponent2 view;
    private final Stack jobs;
    private final boolean emulated;
    public final double scale;
    int mode = 0;
    int stepMs = 500;
    private boolean dirty = false;

    public MapRenderer(MapComponent2 component) {
        this.emulated = detectEmulator();
        this.view = component;
        this.dirty = component.painting;
        double factor = 1.0D;
        // coordinate scale depends on the map's unit code
        switch (component.map.unitCode) {
            case 305:
                factor = 0.819672131147541D;
                break;
            case 914:
                factor = 0.2735229759299781D;
                break;
            case 1000:
                factor = 0.25D;
                break;
            case 111111111:
                factor = 2.2522522522522524E-6D;
        }

        this.scale = factor;
        this.jobs = new Stack();
    }

    private static boolean detectEmulator() {
        try {
            String s;
            // True when the platform property equals "microemulator" ignoring case, or when the
            // runtime name contains "SE Runtime" or "Standard Edition" past its first character. A
            // SecurityException or other error while reading properties counts as not emulated.
            return (s = System.getProperty("microedition.platform")) != null && s.equalsIgnoreCase("microemulator") ? true : (s = System.getProperty("java.runtime.name")) != null && s.indexOf("SE Runtime") > 0 ? true : s != null && s.indexOf("Standard Edition") > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    public final void renderAt(double x, double y, int scale) {
        this.startRender(x, y, scale, -this.view.map.rotation);
    }

    public final void startRender(double centerX, double centerY, int scale, int rotation) {
        synchronized(this) {
            // The painting state is saved only when no animation is running, so a restart during
            // an animation keeps the state from before the first one.
            if(this.jobs.isEmpty()) {
                this.dirty = this.view.painting;
            }

            // Pending jobs are dropped, so a new target replaces the running animation instead of
            // queueing behind it.
            this.jobs.removeAllElements();
            GeoMap map = this.view.map;

            scale = Math.min(Math.max(scale, map.minScale), map.maxScale);
            int[] target = new int[]{(int)(centerX / this.scale), (int)(centerY / this.scale), scale, rotation};

            this.jobs.push(new TileRequest(this, this.view, target, this.stepMs, (byte)0));
        }

        // Painting is turned on and rendering paused before the first frame; drawNext restores
        // both once the job ends.
        this.view.setPainting(true);
        this.view.addOverlayListener(this);
        this.view.pauseRendering();
        this.drawNext();
    }

    public final synchronized TileRequest peekJob() {
        return this.jobs.empty()?null:(TileRequest)this.jobs.peek();
    }

    public final boolean hasJobs() {
        return !this.jobs.empty();
    }

    private synchronized void drawNext() {
        TileRequest request;
        if((request = this.peekJob()) == null) {
            return;
        }

        int currentMode = this.mode;
        if(request.lastUsed == -1L) {
            // The start time is set 100 ms in the past, so the first frame already shows some
            // progress.
            request.lastUsed = System.currentTimeMillis() - 100L;
            GeoMap geoMap = request.spec.map;
            request.previous[0] = (int)(geoMap.centerX / request.owner.scale);
            request.previous[1] = (int)(geoMap.centerY / request.owner.scale);
            request.previous[2] = geoMap.transform.getResolution();
            request.previous[3] = TileRequest.normalizeDegrees(-geoMap.rotation % 360);
            // Makes the rotation take the shorter way: with previous 350 and target 10, the
            // difference of 340 exceeds 180, so previous becomes 350 - 360 = -10 and the rotation
            // moves from -10 to 10.
            if(Math.abs(request.previous[3] - request.current[3]) > 180) {
                request.previous[3] += request.previous[3] < 180?360:-360;
            }

            if(request.isChanged(2)) {
                // Scale is animated from FixedPoint.log2 of the target-to-previous resolution
                // ratio. Each frame multiplies the previous resolution by FixedPoint.exp of an
                // interpolated fraction of that value, starting from 0.
                request.lastChecked = FixedPoint.log2(FixedPoint.fromInt(2), FixedPoint.divide(FixedPoint.fromInt(request.current[2]), FixedPoint.fromInt(request.previous[2])));
            }
        }

        long progress = FixedPoint.divide(FixedPoint.fromLong(System.currentTimeMillis() - request.lastUsed), request.timestamp);
        GeoMap map = request.spec.map;
        int[] values = new int[4];
        int finished;
        // Once progress reaches 16777216 (1 << 24, the shift used for the fixed-point
        // coordinates), the exact targets are copied, so rounding cannot leave the map short of
        // them.
        if(progress >= 16777216L) {
            System.arraycopy(request.current, 0, values, 0, request.current.length);
            finished = 1;
        } else {
            if(currentMode == 1) {
                values[0] = FixedPoint.toInt(FixedPoint.blendSine(progress, (long)request.previous[0] << 24, (long)request.current[0] << 24));
                values[1] = FixedPoint.toInt(FixedPoint.blendSine(progress, (long)request.previous[1] << 24, (long)request.current[1] << 24));
                if(request.isChanged(2)) {
                    values[2] = FixedPoint.toInt((long)request.previous[2] * FixedPoint.exp(FixedPoint.blendSine(progress, 0L, request.lastChecked)));
                }

                values[3] = FixedPoint.toInt(FixedPoint.blendSine(progress, (long)request.previous[3] << 24, (long)request.current[3] << 24));
            } else if(currentMode == 2) {
                // Mode 2 uses bounds as the outer control points for x and y, and repeats the
                // endpoints for scale and rotation.
                values[0] = FixedPoint.toInt(FixedPoint.cubicInterpolate(progress, (long)request.bounds[0] << 24, (long)request.previous[0] << 24, (long)request.current[0] << 24, (long)request.bounds[2] << 24));
                values[1] = FixedPoint.toInt(FixedPoint.cubicInterpolate(progress, (long)request.bounds[1] << 24, (long)request.previous[1] << 24, (long)request.current[1] << 24, (long)request.bounds[3] << 24));
                if(request.isChanged(2)) {
                    values[2] = FixedPoint.toInt((long)request.previous[2] * FixedPoint.exp(FixedPoint.cubicInterpolate(progress, 0L, 0L, request.lastChecked, request.lastChecked)));
                }

                values[3] = FixedPoint.toInt(FixedPoint.cubicInterpolate(progress, (long)request.previous[3] << 24, (long)request.previous[3] << 24, (long)request.current[3] << 24, (long)request.current[3] << 24));
            } else {
                values[0] = FixedPoint.toInt(FixedPoint.blend(progress, (long)request.previous[0] << 24, (long)request.current[0] << 24));
                values[1] = FixedPoint.toInt(FixedPoint.blend(progress, (long)request.previous[1] << 24, (long)request.current[1] << 24));
                if(request.isChanged(2)) {
                    values[2] = FixedPoint.toInt((long)request.previous[2] * FixedPoint.exp(FixedPoint.blend(progress, 0L, request.lastChecked)));
                }

                values[3] = FixedPoint.toInt(FixedPoint.blend(progress, (long)request.previous[3] << 24, (long)request.current[3] << 24));
            }

            finished = 0;
        }

        // Only components the request marks as changed are written back, converted from ints to
        // map units by multiplying by scale.
        if(request.isChanged(0)) {
            map.setCenterX((double)values[0] * request.owner.scale);
        }

        if(request.isChanged(1)) {
            map.setCenterY((double)values[1] * request.owner.scale);
        }

        if(request.isChanged(2)) {
            map.setGeoWidthInPixels(values[2]);
        }

        if(request.isChanged(3)) {
            map.setRotation(values[3]);
        }

        map.setDirty(true);
        this.view.requestRepaint();
        if(finished != 0) {
            this.jobs.pop();
        }

        // The renderer unsubscribes under the render thread's listener lock so the thread's
        // iteration over its listeners is not disturbed.
        if(this.jobs.empty()) {
            this.view.setPainting(this.dirty);
            MapRenderThread renderThread = this.view.ensureRenderThread();
            synchronized(renderThread.listenerLock) {
                renderThread.listeners.removeElement(this);
            }

            this.view.resumeRendering();
        }
    }

    public final void event(Object eventId, Object source, Object data, Object extra) {
        if(eventId == "MapRenderThread before buffer switch event id") {
            // Frames advance before the buffer switch on devices and after it under an emulator,
            // never on both events.
            if(!this.emulated) {
                this.drawNext();
            }
        } else if(eventId == "MapRenderThread after buffer switch event id" && this.emulated) {
            this.drawNext();
        }

    }

    public final void error(Object eventId, Object source, Object data, String message) {
    }

    /**
     * Converts a map coordinate to the renderer's int coordinates with the same division that
     * startRender uses.
     */
    static int scaleCoord(MapRenderer renderer, double value) {
        return (int)(value / renderer.scale);
    }
}
