/*
 * Overlays point-of-interest views on a shared camera preview, placing each one horizontally by
 * its bearing relative to the device heading. Position updates drop tracked POIs at MAX_DIST
 * metres or farther and add new nearby ones, each with a description toast on click and a context
 * menu. Both position and orientation updates end in relocate, which lays out the views in the
 * map.
 */
package de.renvifen.guideme.view;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RealityView extends AbsoluteLayout {
	
	private static final int MAX_DIST = 5000;
	private static final int MAX_ANGLE = 45;
	private CameraSurface cs;
	private HashMap<POI, View> pois = new HashMap<POI, View>();
	private Activity context;
	private GeoCoordinate pos;
	private int angle;
	
	public RealityView(Activity context) {
		super(context);
		this.context = context;
		cs = CameraSurface.getInstance(context);
		angle = 0;
	}
	
	public void onOrientationChanged(float[] orientation) {
		// The azimuth is shifted by 90 degrees and wrapped, e.g. 300 becomes 390 % 360 = 30.
		angle= ((int) orientation[0] + 90) % 360;
		relocate();
		
	}
	
	public void onPositionChanged(final GeoCoordinate position, POI[] poi) {
		pos = position;
		updatePOIMap();
		for (int i = 0; i < poi.length; i++) {
			// distanceTo yields an angular distance; scale by the earth radius to get metres
			if (!pois.containsKey(poi[i]) && poi[i].getLocation().distanceTo(pos) * GeoCoordinate.EARTH_RADIUS < MAX_DIST) {
				final POI poi2 = poi[i];
				View view = poi2.getView(context);
				pois.put(poi2, view);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast t = Toast.makeText(context, poi2.getDescription(), Toast.LENGTH_SHORT);
						t.show();
					}
				});
				context.registerForContextMenu(view);
				
			}
		}
		relocate();
	}

	private void updatePOIMap() {
		Set<Map.Entry<POI, View>> poiSet = pois.entrySet();
		Iterator<Map.Entry<POI, View>> it = poiSet.iterator();
		while (it.hasNext()) {
			Map.Entry<POI, View> e = it.next();
			// Entries are removed through the iterator so the map can shrink while it is being
			// walked.
			if (e.getKey().getLocation().distanceTo(pos) * GeoCoordinate.EARTH_RADIUS >= MAX_DIST) {
				removeView(e.getValue());
				context.unregisterForContextMenu(e.getValue());
				it.remove();
			}
		}
		
	}

	private void relocate() {
		Set<Map.Entry<POI, View>> poiSet = pois.entrySet();
		Iterator<Map.Entry<POI, View>> it = poiSet.iterator();	
		int w = getWidth();
		while (it.hasNext()) {
			Map.Entry<POI, View> e = it.next();
			GeoCoordinate p = e.getKey().getLocation();
			double a = pos.trackAngle(p) * GeoCoordinate.RAD_TO_DEG;
			a = (360 + a) % 360;
			// angle relative to the viewing direction, normalised to (-180, 180]
			a = a - angle;
			if (a < -180) {
				a += 360;
			} else if (a > 180) {
				a -= 360;
			}
			// Views outside the 45-degree half field of view are detached but stay in the map.
			if (Math.abs(a) > MAX_ANGLE) {
				removeView(e.getValue());
			} else {
				// Maps the angle linearly onto half the width, e.g. a = 22.5 with w = 800 gives
				// 0.5 * 800 / 2 = 200 px right of centre.
				int b = (int) ((a / MAX_ANGLE) * w  / 2);
				View v = e.getValue();
				// nearer POIs are drawn larger and higher up
				int dim2 = (int) (16 * (3 - 2 * (pos.distanceTo(p) * GeoCoordinate.EARTH_RADIUS / MAX_DIST)));
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(dim2, dim2, w / 2 + b - dim2 / 2, (int) ((dim2 / 16.0) * dim2));
				if (v.getParent() == null) {
					addView(v, lp);
				} else {
					v.setLayoutParams(lp);
				}
				v.bringToFront();
			}

		}
		invalidate();
	}

	public void onStop() {
		removeView(cs);
	}

	public void onStart() {
		// Index 0 keeps the camera surface beneath every POI view.
		addView(cs, 0, new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
	}
}
