/*
 * Animates a small busy indicator from a sprite strip. start schedules a repeating timer task, and
 * stop cancels it either for now or for good. draw paints the current 16-pixel frame and moves to
 * the next frame only when dirty has been set since the last draw.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusyIndicator {
	private final int period;
	private final int leadFrame;
	private final Timer timer;
	
	private boolean cancelled;
	
	public TimerTask task;
	
	private Image image;
	
	private int frameIndex = 0;
	
	boolean dirty = false;
	
	public BusyIndicator(int period) {
		this.leadFrame = -1;
		this.period = period;
		this.cancelled = false;
		
		this.timer = new Timer();
		
		this.image = PlatformUtils.loadImage("/res/busy.png");
	}
	
	public final synchronized void start() {
		if(cancelled)
			return;
		if (image != null && task == null) {
			task = new TimerFlagTask(this);
			timer.schedule(task, period, period);
		}
	}
	
	/**
	 * A permanent stop cancels the Timer itself, so later start calls return early and never
	 * schedule again.
	 */
	public final synchronized void stop(boolean permanent) {
		if(permanent) {
			cancelled = true;
			timer.cancel();
		}
		else if(task != null) {
			task.cancel();
			task = null;
		}
	}
	
	public final void draw(Graphics g, int x, int y, int anchor) {
		if(image == null)
			return;
		if(leadFrame != -1) 
			g.drawRegion(image, leadFrame << 4, 0, 16, 16, 0, x, y, anchor);
		// Frames start at the third tile, so frameIndex 0..7 maps to x offsets 32..144.
		g.drawRegion(image, (frameIndex + 2) << 4, 0, 16, 16, 0, x, y, anchor);
		if (dirty) {
			frameIndex = (frameIndex + 1) % 8;
		}
		dirty = false;
	}
}
