package unnamed;

/**
 * Background runnable that applies queued zoom steps to the map, repeating
 * every 900 ms while a zoom is held.
 */
final class ZoomTask implements Runnable {

  private final MapPanController panController;
  private boolean dirty;
  private int zoomMode;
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
          // Waits 900 ms while steps are pending or a zoom is held. Otherwise wait(0) blocks until
          // requestZoom calls notifyAll.
          wait(checkPending(false) ? 900 : 0);
        }
        // Consumes one queued step. While dirty is set and the queue is empty, steps keep coming
        // every 900 ms until clearDirty.
        if (!checkPending(true)) {
          continue;
        }
        MapPanController ctrl = this.panController;
        GeoMap currentLayout = this.panController.context.map;
        int mode = this.zoomMode;
        GeoMap map = currentLayout;
        MapPanController ctrl2 = ctrl;
        // Logs only every tenth step.
        if (ctrl.pendingSteps % 10 == 0) {
          DebugCanvas.logWithTag("zoom", "count", Integer.toString(ctrl2.pendingSteps + 1));
        }
        ctrl2.pendingSteps++;
        int zoomIn = mode == 2 ? 1 : 0;
        int baseZoom;
        // Starts from the queued render job when there is one, so quick steps build on the pending
        // target, not the drawn one.
        if (ctrl2.view.hasJobs()) {
          MapRenderer renderer2 = ctrl2.view;
          TileRequest job2 = renderer2.peekJob();
          GeoMap geo2 = renderer2.view.map;
          baseZoom = job2 != null ? job2.current[2] : geo2.transform.getResolution();
        } else {
          baseZoom = map.transform.getResolution();
        }
        int currentZoom = baseZoom;
        // Mode 2 doubles, any other mode halves: 1000 gives 2000 or 500.
        int targetZoomIn = zoomIn != 0 ? currentZoom << 1 : currentZoom / 2;
        // Disabled path uses gentler factors: 1000 gives 1333 or 750, then clamped to [minScale,
        // maxScale].
        int targetZoomOut = zoomIn != 0
          ? (currentZoom << 2) / 3
          : currentZoom * 3 / 4;
        if (!ctrl2.enabled) {
          GeoMap targetMap = map;
          targetMap.setGeoWidthInPixels(
            Math.max(
              Math.min(targetZoomOut, targetMap.maxScale),
              targetMap.minScale));
          HandlerDispatcher controller = ctrl2.context;
          controller.onFrameComplete();
          continue;
        }
        int targetZoom = targetZoomIn;
        GeoMap geo3 = map;
        MapPanController ctrl3 = ctrl2;
        double centerX;
        if (ctrl3.view.hasJobs()) {
          MapRenderer renderer3 = ctrl3.view;
          TileRequest job3 = renderer3.peekJob();
          GeoMap geo4 = renderer3.view.map;
          centerX = job3 != null ? (double) (job3.current[0] * renderer3.scale) : geo4.centerX;
        } else {
          centerX = geo3.centerX;
        }
        double stepX = 0.0 + centerX;
        double centerY;
        if (ctrl3.view.hasJobs()) {
          MapRenderer renderer3 = ctrl3.view;
          TileRequest job3 = renderer3.peekJob();
          GeoMap geo4 = renderer3.view.map;
          centerY = job3 != null ? (double) (job3.current[1] * renderer3.scale) : geo4.centerY;
        } else {
          centerY = geo3.centerY;
        }
        double stepY = 0.0 + centerY;
        ctrl3.view.renderAt(stepX, stepY, targetZoom);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        return;
      } catch (Throwable error) {
        DebugCanvas.logException("zoom step failed", error);
      }
    }
  }

  private synchronized boolean checkPending(boolean consume) {
    // Reports the state before consuming, so the step being taken still counts as pending.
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
    this.notifyAll();
  }

  public final synchronized void clearDirty() {
    this.dirty = false;
  }

  /**
   * synthetic accessor
   */
  ZoomTask(MapPanController panController) {
    this(panController, (byte) 0);
  }
}
