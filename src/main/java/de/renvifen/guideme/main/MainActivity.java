/*
 * Shows the combined camera/map view with two corner toggle icons and keeps it fed with
 * orientation, position, points of interest and route data. A PersonalLocation runs on its own
 * thread. The inner InformationHandler caches what the locator reports and passes it to registered
 * listeners, and CombinationView is registered between onResume and onPause. Route requests come
 * from the options menu, the POI context menu or the result of RoutingActivity, and are all sent
 * to the locator's handler through InformationHandler.findRoute. Camera and map toggles are stored
 * in the default shared preferences, which are read again on each resume.
 */
package de.renvifen.guideme.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import de.renvifen.guideme.R;
import de.renvifen.guideme.data.PersonalLocation;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.RoutePoint;
import de.renvifen.guideme.util.WebPOI;
import de.renvifen.guideme.view.CombinationView;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends Activity {
	/**
	 * Request code that onActivityResult matches to recognise the answer from RoutingActivity.
	 */
	protected final static int ROUTING_REQUEST = 4096;

	private PersonalLocation persloc;
	private InformationHandler sc;
	private CombinationView cv;
	private ImageView cam;
	private ImageView map;
	private SharedPreferences preferences;
	private PowerManager.WakeLock wl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Writes the XML defaults once, so the getBoolean calls below find stored values; their
		// own true defaults only apply if a key is missing.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout rl = new RelativeLayout(this);

		cv = new CombinationView(this);
		LayoutParams cvp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rl.addView(cv, cvp);

		cam = new ImageView(this);
		cam.setImageResource(R.drawable.camera);
		boolean camOn = preferences.getBoolean(this.getResources().getString(R.string.pref_key_cam), true);
		LayoutParams camp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		camp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		camp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addView(cam, camp);
		// The listener starts from the stored state; after super.onClick has flipped the tint and
		// `on`, the new value is saved and passed to the view. Example: stored true, click gives
		// off tint, on=false, false saved, setCamActivated(false).
		cam.setOnClickListener(new ActivationListener(cam, camOn) {
			public void onClick(View v) {
				super.onClick(v);
				SharedPreferences.Editor e = preferences.edit();
				e.putBoolean(getResources().getString(R.string.pref_key_cam), on);
				e.commit();
				cv.setCamActivated(on);
			}
		});

		map = new ImageView(this);
		map.setImageResource(R.drawable.world_globe);
		// Read only to seed the listener; onResume reads the preference again and sets the tint
		// and view state from it.
		final boolean mapOn = preferences.getBoolean(this.getResources().getString(R.string.pref_key_map), true);
		LayoutParams mapp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mapp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(map, mapp);
		map.setOnClickListener(new ActivationListener(map, mapOn) {
			public void onClick(View v) {
				super.onClick(v);
				SharedPreferences.Editor e = preferences.edit();
				e.putBoolean(getResources().getString(R.string.pref_key_map), on);
				e.commit();
				cv.setMapActivated(on);
			}
		});

		setContentView(rl);

		persloc = new PersonalLocation(this);
		// The locator runs as a Runnable on its own thread; onDestroy ends it with KILL_COMMAND.
		new Thread(persloc).start();
		// Yields so the locator thread gets a chance to run before the handler below reads its
		// position, orientation, route and POIs; it does not wait for it.
		Thread.yield();
		// Created on the UI thread, so this Handler's messages are handled there.
		sc = new InformationHandler(persloc);

		Log.d("GuideMe", "MainActivity onCreate");
	}

	@Override
	public void onRestart() {
		Log.d("GuideMe", "MainActivity onRestart");
		super.onRestart();
	}

	public void onResume() {
		Log.d("GuideMe", "MainActivity onResume");
		super.onResume();

		persloc.onStart();
		// The listener sets are HashSets, so repeated resumes do not register cv twice; onPause
		// removes it again.
		sc.addOrientationChangeListener(cv);
		sc.addPositionChangeListener(cv);
		sc.addRoutingListener(cv);
		// Pushes the cached state at once, so the view shows something before the next locator
		// message.
		sc.refreshData();
		cv.onStart();
		boolean mapOn = preferences.getBoolean(this.getResources().getString(R.string.pref_key_map), true);
		if (mapOn) {
			map.setColorFilter(this.getResources().getColor(R.color.on_tint), PorterDuff.Mode.SRC_ATOP);
		} else {
			map.setColorFilter(this.getResources().getColor(R.color.off_tint), PorterDuff.Mode.SRC_ATOP);
		}
		boolean camOn = preferences.getBoolean(this.getResources().getString(R.string.pref_key_cam), true);
		if (camOn) {
			cam.setColorFilter(this.getResources().getColor(R.color.on_tint), PorterDuff.Mode.SRC_ATOP);
		} else {
			cam.setColorFilter(this.getResources().getColor(R.color.off_tint), PorterDuff.Mode.SRC_ATOP);
		}
		cv.setMapActivated(mapOn);
		cv.setCamActivated(camOn);
		// A new screen-bright wake lock is made on each resume and acquired only when the screen
		// preference is set (default true); onPause releases it only if held, which also covers
		// the case where it was never acquired.
		wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		if (preferences.getBoolean(this.getResources().getString(R.string.pref_key_screen), true))
			wl.acquire();
	}

	public void onPause() {
		super.onPause();
		if (this.wl.isHeld())
			wl.release();
		persloc.onStop();
		sc.removeOrientationChangeListener(cv);
		sc.removePositionChangeListener(cv);
		sc.removeRoutingListener(cv);

		cv.onStop();
		Log.d("GuideMe", "MainActivity onPause");
	}

	public void onStop() {
		super.onStop();
		Log.d("GuideMe", "MainActivity onStop");
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d("GuideMe", "MainActivity destroyed");
		// Tells the locator thread to end through its handler; onPause has already stopped it and
		// removed cv's listeners.
		Message.obtain(persloc.handler, PersonalLocation.KILL_COMMAND).sendToTarget();
		cv.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater cmi = new MenuInflater(this.getApplication());
		cmi.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent routeSearch;
		switch (item.getItemId()) {
		case R.id.start_routing:
			routeSearch = new Intent(this, RoutingActivity.class);
			startActivityForResult(routeSearch, ROUTING_REQUEST);
			break;

		case R.id.restart_routing:
			// Recomputes the route to its last point; without a route there is nothing to redo.
			if (sc.route != null)
				sc.findRoute(sc.route[sc.route.length - 1]);
			break;

		case R.id.stop_routing:
			// The route is cleared in three places: the handler's cache, the view and the locator.
			// If the locator keeps its route, refreshData or the next handler would show it again.
			sc.route = null;
			cv.removeRoute();
			persloc.clearRoute();
			break;

		case R.id.preferences:
			Intent preferenceScreen = new Intent(this, PreferenceActivity.class);
			startActivity(preferenceScreen);
			break;

		default:
			Log.i("GuideMe", "MainMenu: no such element");
		break;

		}
		// Always returns false, whichever item was handled.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.poi_context_menu, menu);
		menu.setHeaderTitle(R.string.poi_context_menu_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context item's menu info is used as the POI itself; only a WebPOI has a URL to open.
		POI w = (POI) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.item_web:
			if (w instanceof WebPOI) {
				URL url = ((WebPOI) w).getUrl();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
				startActivity(i);
			}
			break;

		case R.id.item_route:
			sc.findRoute(w.getLocation());
			break;

		}
		return super.onContextItemSelected(item);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ROUTING_REQUEST)
		{
			switch (resultCode) {
			case Activity.RESULT_OK:
				// RoutingActivity puts the chosen coordinate under "target", both from a map tap
				// and from the search dialog.
				GeoCoordinate newTarget = (GeoCoordinate) data.getExtras().get("target");
				sc.findRoute(newTarget);
			break;

			case Activity.RESULT_CANCELED:
				// do nothing
			break;

			default:
				Log.i("GuideMe","ROUTING_REQUEST: illegal result");
			break;
			}
		}

	}

	/**
	 * Caches the last orientation, position, route and the POIs seen so far, updates them from the
	 * locator's messages and hands them to three listener sets. The POI set only ever grows: each
	 * position change adds the locator's current POIs, and duplicates are merged by the set.
	 */
	class InformationHandler extends Handler {
		protected GeoCoordinate position = new GeoCoordinate(0.0, 0.0);
		protected float[] orientation;
		protected RoutePoint[] route;
		protected Set<POI> pois;
		protected PersonalLocation locator;

		protected Set<OrientationChangeListener> orientationListenerList;
		protected Set<PositionChangeListener> positionListenerList;
		protected Set<RoutingListener> routingListenerList;

		public InformationHandler(PersonalLocation locator) {
			this.locator = locator;
			orientationListenerList = new HashSet<OrientationChangeListener>();
			positionListenerList = new HashSet<PositionChangeListener>();
			routingListenerList = new HashSet<RoutingListener>();
			pois = new HashSet<POI>();
			locator.addMovementHandler(this);
			locator.addRoutingHandler(this);
			// These values overwrite the 0,0 start position; position or orientation may still be
			// null, which refreshData checks.
			position = locator.getPosition();
			orientation = locator.getOrientation();
			route = locator.getRoute();
			POI[] poiArray = locator.getPOIs();
			for (int i = 0; i < poiArray.length; i++) {
				pois.add(poiArray[i]);
			}
			this.refreshData();
			Log.d("GuideMe", "InformationHandler initialized");
		}

		public void handleMessage(Message m) {
			// ORIENTATION_CHANGED carries a float[]; POSITION_CHANGED a location, where a null obj
			// keeps the last position; ROUTING_DONE a new route; ROUTING_FAILED keeps the last route.
			if (m.what == PersonalLocation.ORIENTATION_CHANGED) {
				orientation = (float[]) m.obj;
				callOrientationListeners();
			}
			if (m.what == PersonalLocation.POSITION_CHANGED) {
				if (m.obj != null) {
					position = (GeoCoordinate) m.obj;
				}
				POI[] pois = locator.getPOIs();
				for (POI p : pois) {
					this.pois.add(p);
				}
				callPositionListeners();
			}
			if (m.what == PersonalLocation.ROUTING_FAILED || m.what == PersonalLocation.ROUTING_DONE) {
				if (m.what == PersonalLocation.ROUTING_DONE)
					route = (RoutePoint[]) m.obj;
				callRoutingListeners();
			}
		}

		/**
		 * Position and orientation listeners are skipped while their value is null, but routing
		 * listeners are always called, and a null route tells them that no route exists.
		 */
		public void refreshData() {
			Log.d("GuideMe", "InformationHandler: refresh");
			if (position != null) {
				callPositionListeners();
				Log.v("GuideMe", "InformationHandler: refresh position");
			}
			if (orientation != null) {
				callOrientationListeners();
				Log.v("GuideMe", "InformationHandler: refresh orientation");
			}
			callRoutingListeners();
			Log.v("GuideMe", "InformationHandler: refresh routing");
		}

		private void callOrientationListeners() {
			OrientationChangeListener[] listener;
			// The set is copied to an array under the handler's lock and the listeners are called
			// outside it, so a listener that adds or removes listeners does not disturb the loop.
			synchronized (this) {
				listener = orientationListenerList.toArray(new OrientationChangeListener[0]);
			}
			for (OrientationChangeListener o : listener) {
				o.stateChanged(orientation);
			}
		}

		private void callRoutingListeners() {
			RoutingListener[] listener;
			synchronized (this) {
				listener = routingListenerList.toArray(new RoutingListener[0]);
			}
			for (RoutingListener o : listener) {
				o.routingDone(route);
			}
		}

		private void callPositionListeners() {
			PositionChangeListener[] listener;
			POI[] pois;
			// The listener set and the POIs are copied under the same lock, and every listener
			// gets the same POI array for this call.
			synchronized (this) {
				listener = positionListenerList.toArray(new PositionChangeListener[0]);
				pois = this.pois.toArray(new POI[0]);
			}
			for (PositionChangeListener o : listener) {
				o.stateChanged(position, pois);
			}
		}

		public void findRoute(GeoCoordinate g) {
			// Sends the target to the locator's handler as CALCULATE_ROUTE_TO and returns before any
			// route exists.
			locator.handler.obtainMessage(PersonalLocation.CALCULATE_ROUTE_TO, g).sendToTarget();
		}

		public void addOrientationChangeListener(OrientationChangeListener o) {
			orientationListenerList.add(o);
		}

		public void removeOrientationChangeListener(OrientationChangeListener o) {
			orientationListenerList.remove(o);
		}

		public void addPositionChangeListener(PositionChangeListener o) {
			positionListenerList.add(o);
		}

		public void removePositionChangeListener(PositionChangeListener o) {
			positionListenerList.remove(o);
		}

		public void addRoutingListener(RoutingListener o) {
			routingListenerList.add(o);
		}

		public void removeRoutingListener(RoutingListener o) {
			routingListenerList.remove(o);
		}

	}

	/**
	 * Toggles an icon's tint between on and off on each click and keeps the resulting state in
	 * `on` for subclasses to read after super.onClick.
	 */
	private class ActivationListener implements View.OnClickListener {

		protected boolean on = true;
		private ImageView source;

		ActivationListener(ImageView src, boolean activated) {
			super();
			source = src;
			on = activated;
		}

		public void onClick(View v) {
			// The old filter is cleared first, so only one tint is applied; the tint shows the
			// state after the click, so a true `on` gets the off tint.
			source.clearColorFilter();
			if (on) {
				source.setColorFilter(v.getResources().getColor(R.color.off_tint), PorterDuff.Mode.SRC_ATOP);
			} else {
				source.setColorFilter(v.getResources().getColor(R.color.on_tint), PorterDuff.Mode.SRC_ATOP);
			}
			on = !on;
			source.invalidate();
		}

	}

}
