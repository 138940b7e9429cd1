package unnamed;

import java.util.TimerTask;

/**
 * Timer task which forwards its payload to an ResultListener.
 */
public final class EventTask extends TimerTask {
	
	/** The serviced ResultListener */
	private final ResultListener target;
	
	/** The object to pass with the timer call */
	private final Object payload;

	
	/**
	 * Create a new task.
	 * 
	 * @param target	the serviced ResultListener
	 * @param payload	the object to pass with the timer call
	 */
	public EventTask(ResultListener target, Object payload) {
		this.target = target;
		this.payload = payload;
	}
	
	
	/** TimerTask */
	public final void run() {
		// The payload arrives as the source argument with the other three null, so listeners can
		// tell timers apart by identity.
		target.event(payload, null, null, null);
	}
	
	
}
