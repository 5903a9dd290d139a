package de.renvifen.guideme.main;

import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;

/**
 * Called on each location message and refresh; pois holds every POI collected so far.
 */
public interface PositionChangeListener
{
	/**
	 * Is called when the position is changed.
	 * 
	 * @param position
	 *        The new position of the device.
	 * @param pois
	 *        The known points of interest.
	 */
	public void stateChanged(GeoCoordinate position, POI[] pois);
}
