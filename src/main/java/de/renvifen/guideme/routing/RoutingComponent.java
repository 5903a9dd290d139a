package de.renvifen.guideme.routing;

import de.renvifen.guideme.util.GeoCoordinate;

/**
 * Computes routes; the result arrives later through the listener.
 */
public interface RoutingComponent
{
	public void calculateRoute(RoutingListener listener, GeoCoordinate from, GeoCoordinate to);
}
