/*
 * A geographic point with a fixed description that serves both as a POI and as context menu info.
 * Range checks on latitude and longitude come from the coordinate superclass, so out-of-range
 * values throw in the constructor.
 */
package de.renvifen.guideme.util;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;

public class PointOfInterest extends GeoCoordinate implements POI, ContextMenu.ContextMenuInfo
{
	
	private final String description;

	private static final long serialVersionUID = 4239881782795611864L;
	
	public PointOfInterest(double lat, double lon, String descr)
	{
		super(lat, lon);
		this.description = descr;
	}

	public PointOfInterest(GeoCoordinate g, String descr)
	{
		this(g.getLatitude(), g.getLongitude(), descr);
	}


	public String getDescription()
	{
		return description;
	}

	public GeoCoordinate getLocation()
	{
		// Returns a new plain coordinate built from this point, so callers changing it leave this
		// point unchanged.
		return new GeoCoordinate(this);
	}

	
	public View getView(Context context)
	{
		return null;
	}
	
	
	@Override
	public boolean equals (Object o)
	{
		if (o == null)
		{
			return false;
		}

		if (o.getClass() != getClass())
		{
			return false;
		}
		
		final PointOfInterest p = (PointOfInterest) o;
		// Both sides are compared as plain coordinates, so the superclass class check passes and
		// only latitude and longitude decide.
		if (! (this.getLocation().equals(p.getLocation())))
		{
			return false;
		}
		
		return (this.getDescription().equals(p.getDescription()));
	}

	@Override
	public int hashCode()
	{
		// Sums the coordinate hash and the description hash, the same two parts that equals
		// compares.
		return this.getLocation().hashCode() + this.description.hashCode();
	}
	
}
