/*
 * Builds a MediaWiki geosearch query for a position and radius, fetches it with WebRequest and
 * turns each hit into a WikipediaPOI that carries its article URL. Any failure in fetching or
 * parsing yields an empty array.
 */
package de.renvifen.guideme.pois.wikipedia;

import android.util.Log;

import de.renvifen.guideme.data.PersonalLocation;
import de.renvifen.guideme.pois.POIProvider;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.WebRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Finds Wikipedia articles near a position with the MediaWiki geo search.
 */
public class WikipediaPOIProvider implements POIProvider
{
	/**
	 * Base URL of a Wikipedia; the language fills %s.
	 */
	public static String server = "https://%s.wikipedia.org";

	private static final int MAX_RESULTS = 50;

	public POI[] receivePOIs(GeoCoordinate position, int radius, String language)
	{
		// server must hold exactly one %s. A null language falls back to the shared preferred
		// language as it stands at call time.
		String base = String.format(server, language != null ? language : PersonalLocation.preferred_language);
		try
		{
			// %7C is the URL-encoded '|' between latitude and longitude.
			String url = base + "/w/api.php?action=query&list=geosearch&format=json&gscoord="
					+ position.getLatitude() + "%7C" + position.getLongitude()
					+ "&gsradius=" + radius + "&gslimit=" + MAX_RESULTS;
			JSONArray hits = new JSONObject(WebRequest.get(url)).getJSONObject("query").getJSONArray("geosearch");
			POI[] pois = new POI[hits.length()];
			for (int i = 0; i < pois.length; i++)
			{
				JSONObject hit = hits.getJSONObject(i);
				String title = hit.getString("title");
				// Spaces become underscores before encoding: "Old Town" gives /wiki/Old_Town.
				URL article = new URL(base + "/wiki/" + URLEncoder.encode(title.replace(' ', '_'), "UTF-8"));
				pois[i] = new WikipediaPOI(hit.getDouble("lat"), hit.getDouble("lon"), title, article);
			}
			return pois;
		} catch (Exception e)
		{
			Log.i("GuideMe", "WikipediaPOIProvider failed: " + e);
			return new POI[0];
		}
	}
}
