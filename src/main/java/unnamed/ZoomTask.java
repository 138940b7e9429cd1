/*
 * Runs a worker loop that sleeps on its own monitor until requestZoom queues a step, then consumes
 * one step per pass. Each step rerenders the map at double or half the resolution around the
 * current centre, or around the pending render job when one is queued. While a request is active,
 * the wait has a 900 ms timeout, so steps keep repeating until clearDirty runs and the pending
 * count reaches 0. When the pan controller is disabled, the step instead sets the map scale
 * directly and signals a finished frame. An interrupt ends the loop; any other error is logged and
 * the loop continues.
 */
package unnamed;

/**
 * Background runnable that applies queued zoom steps to the map, repeating
 * every 900 ms while a zoom is held.
 */
final class ZoomTask implements Runnable {

  private final MapPanController panController;
  private boolean dirty;
  private int zoomMode;
  /**
   * Number of requestZoom calls not yet consumed by a step.
   */
  private int pendingCount;

  private ZoomTask(MapPanController panController, byte marker) {
    this.panController = panController;
    this.dirty = false;
    this.zoomMode = 0;
    this.pendingCount = 0;
  }

  public final void run() {
    while (true) {
      try {
        synchronized (this) {
          // A timeout of 0 waits until requestZoom's notifyAll; with a step active, the loop also
          // wakes after 900 ms.
          wait(checkPending(false) ? 900 : 0);
        }
        // Consumes one pending request. While dirty is set, the result stays true even at count 0,
        // which produces the repeating steps.
        if (!checkPending(true)) {
          continue;
        }
        GeoMap map = this.panController.context.map;
        int mode = this.zoomMode;
        // Logs at step counts 0, 10, 20 and so on, printing 1, 11, 21.
        if (panController.pendingSteps % 10 == 0) {
          DebugCanvas.logWithTag("zoom", "count", Integer.toString(panController.pendingSteps + 1));
        }
        panController.pendingSteps++;
        // Mode 2 zooms in; any other mode zooms out.
        int zoomIn = mode == 2 ? 1 : 0;
        int baseZoom;
        if (panController.view.hasJobs()) {
          MapRenderer renderer2 = panController.view;
          TileRequest job2 = renderer2.peekJob();
          GeoMap geo2 = renderer2.view.map;
          // With a render job queued, its target resolution is the base, so rapid steps build on
          // the latest request rather than on the map currently shown.
          baseZoom = job2 != null ? job2.current[2] : geo2.transform.getResolution();
        } else {
          baseZoom = map.transform.getResolution();
        }
        // Example: base 8 gives 16 for zoom in and 4 otherwise; the disabled-path value is
        // (8<<2)/3 = 10 for zoom in and 8*3/4 = 6 otherwise.
        int targetZoomIn = zoomIn != 0 ? baseZoom << 1 : baseZoom / 2;
        int targetZoomOut = zoomIn != 0
          ? (baseZoom << 2) / 3
          : baseZoom * 3 / 4;
        if (!panController.enabled) {
          // Clamped between minScale and maxScale; if minScale exceeds maxScale, minScale wins.
          map.setGeoWidthInPixels(
            Math.max(
              Math.min(targetZoomOut, map.maxScale),
              map.minScale));
          panController.context.onFrameComplete();
          continue;
        }
        double centerX;
        if (panController.view.hasJobs()) {
          MapRenderer renderer3 = panController.view;
          TileRequest job3 = renderer3.peekJob();
          GeoMap geo4 = renderer3.view.map;
          // The queued job's centre is multiplied by the renderer's scale before use.
          centerX = job3 != null ? job3.current[0] * renderer3.scale : geo4.centerX;
        } else {
          centerX = map.centerX;
        }
        double stepX = 0.0 + centerX;
        double centerY;
        if (panController.view.hasJobs()) {
          MapRenderer renderer3 = panController.view;
          TileRequest job3 = renderer3.peekJob();
          GeoMap geo4 = renderer3.view.map;
          centerY = job3 != null ? job3.current[1] * renderer3.scale : geo4.centerY;
        } else {
          centerY = map.centerY;
        }
        double stepY = 0.0 + centerY;
        panController.view.renderAt(stepX, stepY, targetZoomIn);
      } catch (InterruptedException interrupted) {
        // Restores the interrupt flag before ending the thread.
        Thread.currentThread().interrupt();
        return;
      } catch (Throwable error) {
        DebugCanvas.logException("zoom step failed", error);
      }
    }
  }

  private synchronized boolean checkPending(boolean consume) {
    // Active while dirty is set or requests are pending; with consume set, one pending request is
    // used up.
    boolean active = this.dirty || this.pendingCount > 0;
    if (consume && this.pendingCount > 0) {
      this.pendingCount--;
    }
    return active;
  }

  public final synchronized void requestZoom(int mode) {
    this.zoomMode = mode;
    this.dirty = true;
    this.pendingCount++;
    // Wakes the worker loop waiting in run.
    this.notifyAll();
  }

  public final synchronized void clearDirty() {
    // Stops the 900 ms repetition once the pending requests are used up.
    this.dirty = false;
  }

  /**
   * synthetic accessor
   */
  ZoomTask(MapPanController panController) {
    // The byte argument is not used by the two-argument constructor.
    this(panController, (byte) 0);
  }
}
