package de.renvifen.guideme.map;

import de.renvifen.guideme.util.GeoCoordinate;

/**
 * Receives the point of the map that the user tapped.
 */
public interface TouchDelegate
{
	public void onTouch(GeoCoordinate coordinate);
}
