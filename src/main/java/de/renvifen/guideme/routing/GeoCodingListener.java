package de.renvifen.guideme.routing;

import de.renvifen.guideme.util.PointOfInterest;

/**
 * Receives the places a search found.
 */
public interface GeoCodingListener
{
	public void onPlacesFound(String search, PointOfInterest... places);

	public void onError(int errorCode);
}
