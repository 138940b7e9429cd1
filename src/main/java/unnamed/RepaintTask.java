package unnamed;

import java.util.TimerTask;

/**
 * A timer task that marks the busy indicator as dirty and requests its owner
 * and its canvas to repaint.
 * 
 */
final class RepaintTask extends TimerTask {
	private final BusyIndicator owner;

	RepaintTask(BusyIndicator owner) {
		this.owner = owner;
	}

	public final void run() {
		// The indicator is marked dirty first, so the repaints requested below draw its new state.
		owner.dirty = true;

		if (owner.owner != null) {
			owner.owner.refresh();
		}

		if (owner.canvas != null) {
			owner.canvas.repaint();
		}
	}
}
