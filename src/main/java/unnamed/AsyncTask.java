/*
 * Stores the arguments of one TileLoader.openDynamic call so the call can run later as a Runnable.
 * run hands every stored field over unchanged, with the owning loader first.
 */
package unnamed;

final class AsyncTask implements Runnable {
	private final TileLoader owner;
	private final Object payload;
	private final String[] names;
	private final String[] values;
	private final String label;
	private final ResultListener callback;
	private final FontRef sink;

	/**
	 * The label comes before names and values here, but openDynamic receives it right after the
	 * owner.
	 */
	AsyncTask(TileLoader owner, Object payload,
	                  String label, String[] names, String[] values,
	                  ResultListener callback, FontRef sink) {
		this.owner = owner;
		this.payload = payload;
		this.names = names;
		this.values = values;
		this.label = label;
		this.callback = callback;
		this.sink = sink;
	}

    public final void run() {
        TileLoader.openDynamic(owner, label, payload, names, values, callback, sink);
    }
}
