package de.renvifen.guideme.util;

import java.io.Serializable;

/**
 * tuple (latitude, longitude) with some geographical functions.
 */

public class GeoCoordinate implements Serializable
{
	private static final long serialVersionUID = 897195823616852473L;
	
	private double longitude;
	private double latitude;
	/**
	 * Mean earth radius in metres. distanceTo returns radians, so multiply by this for metres; for
	 * example, 0.001 rad gives about 6371 m.
	 */
	public final static double EARTH_RADIUS = 6371010;
	
	public final static double DEG_TO_RAD = Math.PI / 180;
	public final static double RAD_TO_DEG = 180 / Math.PI;
	
	/**
	 * 
	 * @param lat latitude of geographic position, in decimal degree (between -90 and +90)
	 * @param lon longitude of geographic position, in decimal degree (between -180 and +180)
	 * @throws IllegalArgumentException when geographic coordinates are out of range
	 */

	public GeoCoordinate(double lat, double lon)
	{
		// Both setters validate, so an out-of-range argument makes the constructor throw before
		// the object exists.
		setLatitude(lat);
		setLongitude(lon);
	}

	
	/**
	 * Copy constructor
	 */

	public GeoCoordinate(GeoCoordinate copy)
	{
		this.setLatitude(copy.getLatitude());
		this.setLongitude(copy.getLongitude());
	}

	
	/**
	 * returns longitude
	 * @return longitude in decimal degree (between -180 and +180)
	 */
	
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * sets longitude
	 * @param longitude between -180 and +180
	 */
	
	public void setLongitude(double longitude)
	{
		// Both bounds are inclusive, so exactly -180 and 180 are accepted.
		if ((longitude < -180) ||( longitude > 180))
			throw new IllegalArgumentException ("illegal longitude " +longitude);
		this.longitude = longitude;
	}


	/**
	 * returns latitude
	 * @return latitude in decimal degree (between -90 and +90)
	 */
	
	public double getLatitude()
	{
		return latitude;
	}
	
	/**
	 * sets latitude
	 * @param latitude between -90 and +90
	 */

	public void setLatitude(double latitude)
	{
		if ((latitude < -90) ||( latitude > 90))
			throw new IllegalArgumentException ("illegal latitude " +latitude);
		this.latitude = latitude;
	}

	
	/**
	 * computes the distance between 2 points on a sphere
	 * using the spherical law of cosines
	 * @param another point
	 * @return angle from this to another, in radians
	 */

	public double distanceTo (GeoCoordinate another)
	{
		// The result is the central angle; the same point on both sides gives 0, as rounding
		// above 1 is capped.
		double latthis  = this.latitude * DEG_TO_RAD;
		double lonthis  = this.longitude * DEG_TO_RAD;
		double latother = another.latitude * DEG_TO_RAD;
		double lonother = another.longitude * DEG_TO_RAD;
		double sinpart = Math.sin(latthis) * Math.sin(latother);
		double cospart = (Math.cos(latthis) * Math.cos(latother)) * Math.cos(lonother-lonthis);
		return Math.acos(Math.min(1, sinpart+cospart));
	}
	
	/**
	 * computes the course from this to the other point
	 * 
	 * @param another point
	 * @return angle between 0 (north = north) and 2 pi (360 degree)
	 */
	
	public double trackAngle (GeoCoordinate another)
	{
		double lonthis  = this.longitude * DEG_TO_RAD;
		double lonother = another.longitude * DEG_TO_RAD;
		// This is the Mercator y of each latitude, so the course is the constant-bearing rhumb
		// line, not the great-circle start bearing.
		double ythis  = Math.log(Math.tan(this.latitude * DEG_TO_RAD / 2 + Math.PI / 4));
	    double yother = Math.log(Math.tan(another.latitude * DEG_TO_RAD / 2 + Math.PI / 4));

	    double x = (lonother - lonthis);
	    double y = (yother - ythis);

	    // atan2 counts counter-clockwise from east, and subtracting from PI/2 turns it clockwise
	    // from north. For example, due east (y = 0, x > 0) gives PI/2.
	    double tanxy = Math.atan2(y, x);
	    double angle = Math.PI / 2 - tanxy;
	    
	    if (angle < 0)
	    	angle += 2 * Math.PI;
	    
	    // A longitude gap above PI means the points lie across the ±180 meridian, and the gap is
	    // then taken the short way round.
	    if (Math.abs(lonother - lonthis) > Math.PI)
	    	return (2.5 * Math.PI - Math.atan2(y, x - Math.signum(x) * 2 * Math.PI)) % (2 * Math.PI);
	    else
	    	return angle % (2 * Math.PI);
	}
	
	
	@Override
	public boolean equals (Object o)
	{
		if (o == null)
		{
			return false;
		}

		// This is an exact class match, so a PointOfInterest never equals a plain GeoCoordinate at
		// the same spot.
		if (o.getClass() != getClass())
		{
			return false;
		}

		final GeoCoordinate g = (GeoCoordinate) o;
		return (this.latitude == g.latitude &&
				this.longitude == g.longitude);
	}

	@Override
	public int hashCode()
	{
		return Double.valueOf(this.longitude).hashCode() + Double.valueOf(this.latitude).hashCode();
	}
	
	@Override
	public String toString()
	{
		return "(" + this.latitude + ", " +this.longitude + ")";
	}
}
