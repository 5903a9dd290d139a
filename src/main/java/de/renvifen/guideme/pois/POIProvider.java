package de.renvifen.guideme.pois;

import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;

/**
 * A source of points of interest.
 */
public interface POIProvider
{
	/**
	 * @param position centre of the query
	 * @param radius in metres
	 * @param language null for the preferred language of the preferences
	 * @return the POIs within radius of position, never null: empty when the service fails
	 */
	public POI[] receivePOIs(GeoCoordinate position, int radius, String language);
}
