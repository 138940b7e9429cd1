/*
 * Fetches one route segment's bytes when run and hands them to the segment's route through
 * onSegmentData; the address comes from RC4Cipher.getRoute with the route handle's target, the
 * part id and the segment index, and a read failure is only logged with that index.
 */
package unnamed;

import java.io.IOException;

final class RoutePartLoader implements Runnable
{
	private final String partId;
	private final RoutePart segment;
	private final ObjectHandle route;

	RoutePartLoader(
		String partId,
		RoutePart segment,
		ObjectHandle route
	)
	{
		this.partId = partId;
		this.segment = segment;
		this.route = route;
	}

	public final void run()
	{
		try {
			this.segment.route.onSegmentData(this.segment, ByteResource.fromUri(RC4Cipher.getRoute(
				this.route.target,
				this.partId,
				this.segment.partIndex
			)).readBytes());
		}
		catch (IOException e) {
			RoutePartTask.getLog().log("Problem loading route part " + this.segment.partIndex, e);
		}
	}
}
