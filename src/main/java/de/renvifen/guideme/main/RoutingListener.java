package de.renvifen.guideme.main;

import de.renvifen.guideme.util.RoutePoint;

/**
 * Also called on every refresh, so it may receive an unchanged route.
 */
public interface RoutingListener
{

	/**
	 * Is called when a new route was calculated or retrieved.
	 * 
	 * @param route
	 *        The new route. A null reference indicates, that no route is available.
	 */
	public void routingDone(RoutePoint[] route);

}
