package unnamed;

/** Receives events and errors reported by loaders. */
public interface ResultListener {
	/**
	 * ImageItem handles only events whose sender is DataLoader.IMAGE_EVENT.
	 */
	void event(Object sender, Object tag, Object eventId, Object info);
	void error(Object sender, Object tag, Object errorId, String message);
}
