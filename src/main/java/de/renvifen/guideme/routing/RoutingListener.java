package de.renvifen.guideme.routing;

import de.renvifen.guideme.util.RoutePoint;

/**
 * Receives the result of a {@link RoutingComponent}.
 */
public interface RoutingListener
{
	public void onRouteCalculated(RoutePoint[] route);

	public void onError(int code);
}
