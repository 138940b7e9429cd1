package unnamed;

/**
 * Holds a listener call to be made later, along with its sender, user data, code and label.
 */
public final class PendingCall {
	
	/**
	 * Listener of this call
	 */
    ResultListener listener;

    /**
     * Sender passed with the call
     */
    Object sender;

    /**
     * User data passed with the call
     */
    Object data;

    /**
     * Call code
     */
    short code;
    String label;

    PendingCall(final Object sender, final ResultListener listener, final Object userdata) {
        this.listener = listener;
        this.sender = sender;
        this.data = userdata;
    }

    public PendingCall() {
    }
}
