/*
 * Turns a search radius into a latitude/longitude box around the centre and asks the platform
 * Geocoder for up to ten matches inside it. Each address becomes a PointOfInterest named by its
 * joined address lines.
 */
package de.renvifen.guideme.routing.android;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.PointOfInterest;

import java.util.List;

/**
 * Searches places with Android's geocoder.
 */
public class AndroidGeoCoding
{
	private static final int MAX_RESULTS = 10;

	private Context context;

	public AndroidGeoCoding(Context context)
	{
		this.context = context;
	}

	/**
	 * @return the places matching search within maxDist metres of center, each described by its
	 *         address lines; empty when none is found or the geocoder fails
	 */
	public PointOfInterest[] findNear(String search, GeoCoordinate center, int maxDist)
	{
		// Converts metres to degrees of latitude through the earth radius. Meridians converge
		// toward the poles, so dLon is dLat divided by cos(latitude): at 60 degrees, dLon is twice
		// dLat.
		double dLat = maxDist / GeoCoordinate.EARTH_RADIUS * GeoCoordinate.RAD_TO_DEG;
		double dLon = dLat / Math.cos(center.getLatitude() * GeoCoordinate.DEG_TO_RAD);
		try
		{
			List<Address> addresses = new Geocoder(context).getFromLocationName(search, MAX_RESULTS,
					center.getLatitude() - dLat, center.getLongitude() - dLon,
					center.getLatitude() + dLat, center.getLongitude() + dLon);
			PointOfInterest[] places = new PointOfInterest[addresses.size()];
			for (int i = 0; i < places.length; i++)
			{
				Address a = addresses.get(i);
				StringBuilder description = new StringBuilder();
				// getMaxAddressLineIndex is -1 for an address without lines, which leaves the
				// description empty.
				for (int l = 0; l <= a.getMaxAddressLineIndex(); l++)
				{
					// The lines are joined with ", " and no separator comes before the first one.
					description.append(l > 0 ? ", " : "").append(a.getAddressLine(l));
				}
				places[i] = new PointOfInterest(a.getLatitude(), a.getLongitude(), description.toString());
			}
			return places;
		} catch (Exception e)
		{
			Log.i("GuideMe", "AndroidGeoCoding failed: " + e);
			return new PointOfInterest[0];
		}
	}
}
