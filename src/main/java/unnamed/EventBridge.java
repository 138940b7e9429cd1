/*
 * Passes streams and topic strings on to static Dataset2 methods for one fixed Dataset2 instance.
 */
package unnamed;

public final class EventBridge {
    private Dataset2 bus;
	
	public final void subscribe(InputProvider stream) {
	    Dataset2.loadFromStream(bus, stream);
	}

	public final void subscribeTopic(String topic) {
	    Dataset2.setError(bus, topic);
	}

	public EventBridge(Dataset2 bus) {
	    this.bus = bus;
	}
}
