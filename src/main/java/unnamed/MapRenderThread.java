/*
 * Renders the map on its own thread. Each pass draws the layers into an offscreen buffer, copies
 * the result into a display buffer under bufferLock, and asks the parent listener to repaint. A
 * pass starts once the ObjectLayer scheduler reports that every layer is loaded, or once event()
 * clears renderReady. While that does not happen the thread waits on stateLock. Registered
 * listeners are called before drawing and again before the buffer switch. When running is false,
 * the next check throws InterruptedException, which releases both buffers and ends the thread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class MapRenderThread extends Thread implements ResultListener
{
	final Object listenerLock = new Object();
	final Vector listeners = new Vector();
	final Vector pendingRequests = new Vector();

	private final ResultListener parentListener;

	final ObjectLayer scheduler;
	final GeoMap renderParams;
	/**
	 * Holds the parameters of the image now in displayBuffer; it is updated together with the
	 * buffer copy.
	 */
	final GeoMap pendingParams;

	private ImageBuffer offscreenBuffer = null;
	final Object bufferLock = new Object();
	ImageBuffer displayBuffer = null;

	public final Object stateLock = new Object();
	public boolean running = true;
	/**
	 * Cleared by event() to ask for a new pass; run sets it back to true before it draws.
	 */
	boolean renderReady = false;
	boolean ready = false;

	private boolean rendered = false;

	boolean forceUpdateFlag = false;

	MapRenderThread(GeoMap params, ResultListener parent)
	{
		super("MapRenderThread");

		this.renderParams = params;
		this.pendingParams = new GeoMap(this.renderParams);

		parentListener = parent;

		offscreenBuffer = ImageBuffer.create(this.renderParams.width, this.renderParams.height);
		displayBuffer = ImageBuffer.create(this.renderParams.width, this.renderParams.height);
		scheduler = new ObjectLayer(this);
	}

	final boolean isReady()
	{
		synchronized (stateLock) {
			// All three flags must be set; rendered holds the result of the last drawLayer call.
			return renderReady && ready && rendered;
		}
	}

	private void checkRunning() throws InterruptedException
	{
		synchronized (stateLock) {
			if (!running) throw new InterruptedException();
		}
	}

	public void run()
	{
		for (; ; ) {
			try {
				checkRunning();
				if (!scheduler.allLoaded(this.renderParams)) {
					// Before any force update arrives, renderReady starts false, so the first pass
					// draws at once; later passes wait for event() to clear it.
					for (; ;) {
						if (scheduler.allLoaded(this.renderParams)) break;
						synchronized (this.stateLock) {
							if (this.renderReady) this.stateLock.wait();
							if (!this.renderReady) {
								this.renderReady = true;
								break;
							}
						}
					}
				} else {
					synchronized (stateLock) {
						for (; ;) {
							if (!renderReady) break;

							// Before each wait, a snapshot of pendingRequests that is not empty is
							// handed to a new IdleEventThread.
							final Vector pending = copyVector(this.pendingRequests);
							if (!pending.isEmpty()) {
								final String id = "MapRenderThread.Notify";
								new IdleEventThread(this, id, pending).start();
							}
							
							stateLock.wait();
						}
						renderReady = true;
					}
				}

				// Both buffers are recreated when the view size changes, so drawing and copying
				// always match renderParams.
				synchronized (bufferLock) {
					if (displayBuffer.image.getWidth() != renderParams.width
							|| displayBuffer.image.getHeight() != renderParams.height) {
						displayBuffer.release();
						displayBuffer = ImageBuffer.create(renderParams.width, renderParams.height);
					}

					if (offscreenBuffer.image.getWidth() != renderParams.width
							|| offscreenBuffer.image.getHeight() != renderParams.height) {
						offscreenBuffer.release();
						offscreenBuffer = ImageBuffer.create(renderParams.width, renderParams.height);
					}
				}

				// A snapshot of the parameters is used for the whole pass, so changes made while
				// drawing do not mix into one frame.
				final GeoMap pm = new GeoMap(renderParams);
				renderParams.copyTo(pm);

				final GraphicsPainter area = offscreenBuffer.getGraphics();
				final int background = pm.background;
				area.setColor(background);
				area.fillRect(0, 0, offscreenBuffer.image.getWidth(), offscreenBuffer.image.getHeight());

				checkRunning();
				notifyListeners("MapRenderThread before update event id", area, pm);

				rendered = scheduler.drawLayer(pm, area, isForceUpdate());

				checkRunning();

				notifyListeners("MapRenderThread before buffer switch event id", area, pm);

				synchronized (bufferLock) {
					final GraphicsPainter g = displayBuffer.getGraphics();
					// The anchor value 20 is TOP | LEFT in LCDUI Graphics.
					g.drawImage(offscreenBuffer, 0, 0, 20);
					pm.copyTo(pendingParams);
				}
				requestRepaint();
			} catch (InterruptedException e) {
				if (offscreenBuffer != null)
					offscreenBuffer.release();

				if (displayBuffer != null)
					displayBuffer.release();
				return;
			} catch (Throwable e) {
				Logger.forName("prirotor.map.MapRenderThread").log("MapRenderThread run", e);
			}
		}
	}

	final void notifyListeners(Object eventId, GraphicsPainter area, GeoMap copy)
	{
		final Vector pending = copyVector(listeners);
		if (pending.isEmpty()) return;

		Enumeration it = pending.elements();

		try {
			while (it.hasMoreElements()) {
				try {
					final ResultListener listener = (ResultListener) it.nextElement();
					// Listeners are skipped once the thread has been told to stop.
					if (isRunning()) {
						listener.event(eventId, this, area, copy);
					}
				} catch (Throwable e) { /* ignore listener errors */ }
			}
		} catch (NoSuchElementException e) { /* ignore */ }
	}

	private Vector copyVector(final Vector list)
	{
		final Vector copy = new Vector();
		// The copy is taken under listenerLock, so listeners can be added or removed while
		// notification iterates the snapshot.
		synchronized (listenerLock) {
			if (list.size() == 0) return copy;

			for (int i = 0; i < list.size(); i++) {
				copy.addElement(list.elementAt(i));
			}
		}

		return copy;
	}

	public void event(Object eventId, Object sender, Object targetObj, Object value)
	{
		// A null value or Boolean.TRUE forces a full re-render; any other value only asks for a
		// repaint.
		final boolean forceUpdate = value == null || (value instanceof Boolean && ((Boolean) value).booleanValue());

		if (forceUpdate) {
			synchronized (stateLock) {
				this.renderReady = false;
				stateLock.notifyAll();
			}
			return;
		}

		requestRepaint();
	}

	public void error(Object eventId, Object sender, Object target, String error)
	{
	}

	private boolean isForceUpdate()
	{
		synchronized (stateLock) {
			return forceUpdateFlag;
		}
	}

	private void requestRepaint()
	{
		try {
			if (isRunning()) {
				parentListener.event("Component Repaint Request", parentListener, null, null);
			}
		} catch (Throwable e) {
			// ignore
		}
	}

	final boolean isRunning()
	{
		synchronized (stateLock) {
			return running;
		}
	}
}
