package de.renvifen.guideme.routing.nutiteq;

import android.util.Log;

import de.renvifen.guideme.routing.RoutingComponent;
import de.renvifen.guideme.routing.RoutingListener;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.RoutePoint;
import de.renvifen.guideme.util.WebRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks an OSRM route service for a walking route, on a thread of its own. Each step of the route
 * gives one {@link RoutePoint}.
 */
public class NutiteqRouting implements RoutingComponent
{
	/**
	 * Base URL of the route service.
	 */
	public static String server = "https://router.project-osrm.org";

	/**
	 * Error codes: the service could not be asked or read, or it found no route.
	 */
	public static final int ERROR_CONNECTION = 1;
	public static final int ERROR_NO_ROUTE = 2;

	public void calculateRoute(final RoutingListener listener, final GeoCoordinate from, final GeoCoordinate to)
	{
		new Thread(new Runnable() {
			public void run()
			{
				RoutePoint[] route;
				try
				{
					route = request(from, to);
				} catch (Exception e)
				{
					Log.i("GuideMe", "NutiteqRouting failed: " + e);
					listener.onError(ERROR_CONNECTION);
					return;
				}
				if (route == null)
					listener.onError(ERROR_NO_ROUTE);
				else
					listener.onRouteCalculated(route);
			}
		}).start();
	}

	/**
	 * @return the route's points, or null when the service found none
	 */
	private RoutePoint[] request(GeoCoordinate from, GeoCoordinate to) throws Exception
	{
		String url = server + "/route/v1/foot/" + from.getLongitude() + "," + from.getLatitude() + ";"
				+ to.getLongitude() + "," + to.getLatitude() + "?steps=true&overview=false";
		JSONObject answer = new JSONObject(WebRequest.get(url));
		if (!"Ok".equals(answer.getString("code")) || answer.getJSONArray("routes").length() == 0)
			return null;
		List<RoutePoint> points = new ArrayList<RoutePoint>();
		JSONArray legs = answer.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		for (int i = 0; i < legs.length(); i++)
		{
			JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++)
			{
				JSONObject step = steps.getJSONObject(j);
				JSONObject maneuver = step.getJSONObject("maneuver");
				JSONArray location = maneuver.getJSONArray("location");
				String name = step.optString("name");
				if (name.length() == 0)
					name = maneuver.getString("type");
				points.add(new RoutePoint(location.getDouble(1), location.getDouble(0), name, step.getDouble("distance")));
			}
		}
		return points.toArray(new RoutePoint[0]);
	}
}
