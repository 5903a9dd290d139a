/*
 * A described route position with a non-negative distance value that is fixed at construction and
 * only read afterwards.
 */
package de.renvifen.guideme.util;

public class RoutePoint extends PointOfInterest
{
	private static final long serialVersionUID = 3391237934695587639L;

	private double distance;

	public RoutePoint(double lat, double lon, String descr, double dist)
	{
		super(lat, lon, descr);
		
		// Runs after super, so a bad coordinate throws first; zero is allowed.
		if (dist < 0d)
			throw new IllegalArgumentException("RoutePoint: dist < 0.");

		this.distance = dist;
	}
	
	public RoutePoint(GeoCoordinate gc, String descr, double dist)
	{
		this(gc.getLatitude(), gc.getLongitude(), descr, dist);
	}
	
	
	public double getDistance()
	{
		return distance;
	}
	

}
