/*
 * Serializable place that reports its coordinates, its location as a coordinate, a description and
 * an Android view.
 */
package de.renvifen.guideme.util;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface POI extends Serializable
{
	public View getView(Context context);
	
	public double getLatitude();
	
	public double getLongitude();
	
	public GeoCoordinate getLocation();
	
	public String getDescription();

}
