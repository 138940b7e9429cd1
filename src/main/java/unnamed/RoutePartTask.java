/*
 * Holds a URL, a ThreadPool and an ObjectHandle. Each RoutePart passed to submit is queued as a
 * RoutePartLoader built from all three.
 */
package unnamed;

final class RoutePartTask {
	private static final Logger LOG = Logger.forName("prirotor.RoutePartLoader");
	
	private final String url;
	private final ThreadPool queue;
	private final ObjectHandle handler;

	public RoutePartTask(String url, ThreadPool jobQueue, ObjectHandle handler) {
		this.url = url;
		this.queue = jobQueue;
		this.handler = handler;
	}

	final void submit(RoutePart page) {
		queue.submit(new RoutePartLoader(url, page, handler));
	}

	static Logger getLog() {
		return LOG;
	}
}
