package de.renvifen.guideme.routing.osm;

import android.util.Log;

import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.PointOfInterest;
import de.renvifen.guideme.util.WebRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Searches places with OpenStreetMap's Nominatim service.
 */
public class OSMGeoCoding
{
	/**
	 * Base URL of the Nominatim service.
	 */
	public static String server = "https://nominatim.openstreetmap.org";

	/**
	 * @return the places matching search within maxDist metres of center; empty when none is
	 *         found or the service fails
	 */
	public PointOfInterest[] findNear(String search, GeoCoordinate center, int maxDist)
	{
		double dLat = maxDist / GeoCoordinate.EARTH_RADIUS * GeoCoordinate.RAD_TO_DEG;
		double dLon = dLat / Math.cos(center.getLatitude() * GeoCoordinate.DEG_TO_RAD);
		try
		{
			String url = server + "/search?format=json&bounded=1&viewbox="
					+ (center.getLongitude() - dLon) + "," + (center.getLatitude() + dLat) + ","
					+ (center.getLongitude() + dLon) + "," + (center.getLatitude() - dLat)
					+ "&q=" + URLEncoder.encode(search, "UTF-8");
			JSONArray hits = new JSONArray(WebRequest.get(url));
			PointOfInterest[] places = new PointOfInterest[hits.length()];
			for (int i = 0; i < places.length; i++)
			{
				JSONObject hit = hits.getJSONObject(i);
				places[i] = new PointOfInterest(hit.getDouble("lat"), hit.getDouble("lon"), hit.getString("display_name"));
			}
			return places;
		} catch (Exception e)
		{
			Log.i("GuideMe", "OSMGeoCoding failed: " + e);
			return new PointOfInterest[0];
		}
	}
}
