/*
 * Stacks a camera view, a map view and a route arrow in one absolute layout and drives them from
 * sensor and position updates. The third orientation angle is read as pitch: it switches between
 * camera and map, and it slides the map up from the bottom as the device tilts. Heading changes go
 * to the visible views and to the arrow, while positions and routes go to map, camera view and
 * arrow. onStart adds the map and arrow views that onStop removes, and the camera view is added
 * once in the constructor.
 */
package de.renvifen.guideme.view;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;

import de.renvifen.guideme.main.OrientationChangeListener;
import de.renvifen.guideme.main.PositionChangeListener;
import de.renvifen.guideme.main.RoutingListener;
import de.renvifen.guideme.map.MapWrapper;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.RoutePoint;

public class CombinationView extends AbsoluteLayout implements 
			OrientationChangeListener, PositionChangeListener, RoutingListener
{
	private RealityView cam;
	private MapWrapper map;
	private FlatArrow flatArrow;
	private View mapView;
	
	
	private boolean isCamShowing;
	private boolean isMapShowing;
	private boolean mapActivated;
	private boolean camActivated;
	
	private float headingAngle, pitchAngle;
	
	/**
	 * Pitch limits in degrees: below CAM_THRESHOLD the camera may hide, above MAP_THRESHOLD the
	 * map may hide, and between them both show.
	 */
	public final static int CAM_THRESHOLD = 25;
	public final static int MAP_THRESHOLD = 70;
	
	/**
	 * Minimum change in degrees of pitch or heading before anything is updated, which damps sensor
	 * jitter.
	 */
	private final static float E = 2;
	
	public CombinationView(Activity context)
	{
		super(context);
		map = NutiteqWrapper.getInstance(context); 		
		cam = new RealityView(context);
		mapView = map.getView();
		flatArrow = FlatArrow.getInstance(context);
		
		addView(cam, new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
		isCamShowing = true;
		isMapShowing = true;
		mapActivated = true;
		camActivated = true;
	}

	
	/**
	 * angles[0] is read as heading and angles[2] as pitch; each one is handled only when it moves
	 * more than E away from the last handled value.
	 */
	public void stateChanged(float angles [] )
	{
		float newAngle = angles[2];
		if (Math.abs(pitchAngle - newAngle) > E) 
		{
			pitchAngle = newAngle;
			// CAM
			if ((newAngle < CAM_THRESHOLD && isCamShowing && mapActivated) || !camActivated)
			{
				// Reached when the device is pitched low and the map is allowed, or whenever the
				// camera is switched off; the map then fills the screen.
				cam.setVisibility(INVISIBLE);
				isCamShowing = false;
				map.setFullScreen(true);
			}
			
			// Shows the camera again once pitch reaches CAM_THRESHOLD, but only while the camera
			// is switched on.
			if (newAngle >= CAM_THRESHOLD && !isCamShowing && camActivated)
			{
				cam.setVisibility(VISIBLE);
				isCamShowing = true;
				map.setFullScreen(false);
			}
			
			// MAP
			if ((newAngle > MAP_THRESHOLD && isMapShowing && camActivated) || !mapActivated)
			{
				// The map hides and stops drawing when pitched high with the camera allowed, or
				// whenever the map is switched off.
				mapView.setVisibility(INVISIBLE);
				isMapShowing = false;
				map.setDrawing(false);
			}
			
			if (newAngle <= MAP_THRESHOLD && mapActivated)
			{
				if (!isMapShowing) 
				{
					mapView.setVisibility(VISIBLE);
					isMapShowing = true;
					map.setDrawing(true);
				}
				// Turns pitch into the share of the height the map covers: 25 gives 1, 70 gives 0,
				// and 47.5 gives (45 - 22.5) / 45 = 0.5.
				newAngle = (MAP_THRESHOLD - CAM_THRESHOLD - (newAngle - CAM_THRESHOLD)) /
						(MAP_THRESHOLD - CAM_THRESHOLD);
				
				int h = getHeight();
				int myH = h;
				
				// Below CAM_THRESHOLD, or with the camera off, myH stays the full height, so the
				// map's top offset is 0.
				if (!(angles[2] < CombinationView.CAM_THRESHOLD) && camActivated)
				{
					myH = (int) (h * newAngle);
				}
				
				// With a height of 400 and a share of 0.5, myH is 200 and the map starts at y 200,
				// covering the lower half.
				AbsoluteLayout.LayoutParams mapp = new AbsoluteLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, h - myH);
				
				mapView.setLayoutParams(mapp);
				map.onOrientationChanged(angles);
			}
			invalidate();
		}
		
		if (Math.abs(headingAngle - angles[0]) > E)
		{
			headingAngle = angles[0];
			// Only the visible views get the heading, while the arrow is always updated.
			if (isMapShowing)
				map.onOrientationChanged(angles);
			if (isCamShowing)
				cam.onOrientationChanged(angles);
			flatArrow.setOrientation(angles[0]);
		}
	}


	public void stateChanged(GeoCoordinate location, POI[] pois)
	{
		map.onPositionChanged(location, pois);
		cam.onPositionChanged(location, pois);
		flatArrow.setLocation(location);
	}


	/**
	 * Both flags act only on the next pitch change larger than E, because they are read inside
	 * stateChanged.
	 */
	public void setMapActivated(boolean enabled)
	{
		this.mapActivated = enabled;
	}
	
	public boolean isMapActivated()
	{
		return mapActivated;
	}

	public void setCamActivated(boolean enabled)
	{
		this.camActivated = enabled;
	}

	public boolean isCamActivated()
	{
		return camActivated;
	}

	/**
	 * Removes the map and arrow that onStart adds, so the two calls must come in pairs; adding a
	 * view that already has a parent throws.
	 */
	public void onStop()
	{
		cam.onStop();
		removeView(mapView);
		removeView(flatArrow);
	}

	public void onStart()
	{
		LayoutParams par = new AbsoluteLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0);
		addView(mapView, par);
		// Fixed 120 by 120 pixel box at x 190, y 170.
		addView(flatArrow, new AbsoluteLayout.LayoutParams(120, 120 ,190 , 170));
		map.setScrollable(false);
		map.showViewDirection(true);
		map.positionZoomControls(11, 10);
		cam.onStart();
	}

	public void removeRoute()
	{
		map.removeRoute();
		flatArrow.removeRoute();
	}

	public void routingDone (RoutePoint[] points)
	{
		// A null or empty routing result is ignored, which leaves any earlier route in place.
		if (points != null && points.length > 0)
		{
			map.setRoute(points);
			flatArrow.setRoute(points);
		}
	}
	
}
