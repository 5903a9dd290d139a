package de.renvifen.guideme.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.renvifen.guideme.R;
import de.renvifen.guideme.pois.POIProvider;
import de.renvifen.guideme.routing.RoutingComponent;
import de.renvifen.guideme.routing.RoutingListener;
import de.renvifen.guideme.routing.nutiteq.NutiteqRouting;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.RoutePoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * represents the personal location data of the user including orientation and
 * position calculates and manages visible POIs
 */
public class PersonalLocation implements Runnable, RoutingListener {

	// some constants

	public static final int ORIENTATION_CHANGED = 1;
	public static final int POSITION_CHANGED = 2;
	public static final int ROUTING_DONE = 4;
	public static final int ROUTING_FAILED = 5;

	/**
	 * Command codes share the message "what" space with the notification codes. The handler built
	 * in run() also accepts ORIENTATION_CHANGED and POSITION_CHANGED as input.
	 */
	public static final int CALCULATE_ROUTE_TO = 32;
	public static final int CALCULATE_ROUTE_FROM_TO = 33;
	public static final int KILL_COMMAND = -100;

	/**
	 * constructs a PersonalLocation attaches a provider to receive pois listen
	 * to movement and direction of the device
	 * 
	 * @param c
	 *            context of the Application for system data
	 */
	public PersonalLocation(Context c) {
		// Must be constructed on a thread with a Looper. poiDelegate binds to the constructing
		// thread, and POI results are delivered there.
		context = c;
		Log.v("GuideMe", "PersonalLocation created");
		// set up poi providers
		String[] poiProviderStrings = c.getResources().getStringArray(
				R.array.poiProviders);
		for (String pr : poiProviderStrings) {
			try {
				// Each entry names a POIProvider class with a public no-argument constructor. A
				// name that fails to load, instantiate or cast is logged and skipped.
				POIProvider p = (POIProvider) Class.forName(pr).newInstance();
				// (0,0) is the provider's last query spot, so the first updatePOIs queries it
				// unless the position lies within 1000 m of that point.
				poiProviders.put(p, new GeoCoordinate(0, 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// set a route provider
		if (routes == null) {
			routes = new NutiteqRouting();
		}

		// position starts at (0,0), so this normally runs and may start provider queries at once.
		if (position != null) {
			updatePOIs();
		}

	}

	@Override
	protected void finalize() {
	}

	/**
	 * reads current orientation
	 * 
	 * @return returns the current orientation as an array according to {@link SensorListener}
	 */
	public float[] getOrientation() {
		return orientation;
	}

	/**
	 * sets up current orientation if change is bigger then a threshold and
	 * notifies the registered {@link Handler}s with
	 * {@link PersonalLocation#ORIENTATION_CHANGED}
	 * 
	 * @param neu
	 *            the new orientation
	 */
	synchronized public void setOrientation(float[] neu) {
		// notify persons if angle has changed significantly
		boolean change = false;
		// Each axis is compared with the last stored value, not the last reading, so slow drift is
		// still reported once it adds up. For example, stored 10 and readings 12, 13, 15 report at
		// 15.
		if (Math.abs(neu[0] - orientation[0]) > MIN_ANGLE) {
			orientation[0] = neu[0];
			change = true;
		}
		if (Math.abs(neu[1] - orientation[1]) > MIN_ANGLE) {
			orientation[1] = neu[1];
			change = true;
		}
		if (Math.abs(neu[2] - orientation[2]) > MIN_ANGLE) {
			orientation[2] = neu[2];
			change = true;
		}
		if (change) {
			notifyHandlers(ORIENTATION_CHANGED);
		}
	}

	/**
	 * reads the routing information
	 * 
	 * @return an array of {@link RoutePoint}
	 */
	public RoutePoint[] getRoute() {
		return route;
	}

	/**
	 * clears the current route
	 */
	public void clearRoute() {
		route = null;
	}

	/**
	 * get the current position.
	 * 
	 * @return {@link GeoCoordinate} of the current position
	 */
	public GeoCoordinate getPosition() {
		return position;
	}

	/**
	 * sets a new position is position has changed significantly and notifies the
	 * registered {@link Handler}s with {@link PersonalLocation#POSITION_CHANGED};
	 * 
	 * @param newPos
	 *            new position
	 */
	synchronized public void setPosition(GeoCoordinate newPos) {
		Log.d("GuideMe", "PersonalLocation new location=" + newPos.toString());
		// A first fix after a null position, which a loaded state may hold, is stored without
		// refreshing POIs or notifying.
		if (position == null) {
			position = new GeoCoordinate(newPos);
		} else {
			// distance scaled by the earth radius in meters
			if (position.distanceTo(newPos) * GeoCoordinate.EARTH_RADIUS > 1) {
				// notify persons if position has changed more than 1m
				position = new GeoCoordinate(newPos);
				// Reached only for moves past 1 m. distanceTo gives an angle, so 1.57E-7 rad times
				// EARTH_RADIUS is about 1 m. POIs are refreshed before handlers are told.
				updatePOIs();
				notifyHandlers(POSITION_CHANGED);
			}
		}
	}

	/**
	 * calculates a route between two points and notifies each {@link RoutingListener}
	 * missing the known current position will be set as starting point
	 * 
	 * @param to
	 */
	public void calculateRoute(GeoCoordinate to) {
		// Uses the stored position, which stays (0,0) until the first fix or load.
		calculateRoute(position, to);
	}

	/**
	 * calculates a route between two points
	 * 
	 * @param to
	 */
	public void calculateRoute(GeoCoordinate from, GeoCoordinate to) {
		Log.d("GuideMe", "PersonalLocation routeTo=" + to.toString());
		// The result arrives later through onRouteCalculated or onError.
		routes.calculateRoute(this, from, to);
	}

	/**
	 * registers a {@link Handler} for receiving {@link PersonalLocation#POSITION_CHANGED}
	 * and {@link PersonalLocation#ORIENTATION_CHANGED} messages
	 * 
	 * @param m
	 *            A handler that will receive the messages
	 * @return true if received handler was new
	 */
	synchronized public boolean addMovementHandler(Handler m) {
		return movementHandlerList.add(m);
	}

	/**
	 * removes a {@link Handler} from the list of receiving handlers
	 * 
	 * @param m
	 * @return true if received handler was known
	 */
	synchronized public boolean removeMovementHandler(Handler m) {
		return movementHandlerList.remove(m);
	}

	/**
	 * registers a {@link Handler} for receiving {@link PersonalLocation#ROUTING_DONE}
	 * and {@link PersonalLocation#ROUTING_FAILED} messages
	 * 
	 * @param m
	 *            A handler that will receive the messages
	 * @return true if received handler was new
	 */
	synchronized public boolean addRoutingHandler(Handler m) {
		return routingHandlerList.add(m);
	}

	/**
	 * removes a {@link Handler} from the list of receiving handlers
	 * 
	 * @param m
	 * @return true if received handler was known
	 */
	synchronized public boolean removeRoutingHandler(Handler m) {
		return routingHandlerList.remove(m);
	}

	/*
	 * notifies an registered {@link Handler}
	 */
	@SuppressWarnings("incomplete-switch")
	private void notifyHandlers(int message) {
		Set<Handler> l;
		// The handler set is copied under the lock; sending happens outside it.
		synchronized (this) {
			switch (message) {
			case ORIENTATION_CHANGED:
			case POSITION_CHANGED: {
				l = new HashSet<Handler>(movementHandlerList);
				break;
			}
			case ROUTING_DONE:
			case ROUTING_FAILED: {
				l = new HashSet<Handler>(routingHandlerList);
				break;
			}
			default:
				// Codes without a handler set get an empty set, so nothing is sent.
				l = new HashSet<Handler>();
			}
		}
		// create a message for each handler, as a sent message belongs to its target
		for (Handler h : l) {
			Message m = h.obtainMessage();
			switch (message) {
			case ORIENTATION_CHANGED: {
				m.obj = orientation;
				break;
			}
			case POSITION_CHANGED: {
				m.obj = position;
				break;
			}
			case ROUTING_DONE: {
				m.obj = route;
				break;
			}
			case ROUTING_FAILED: {
				m.obj = null;
				break;
			}

			}
			m.what = message;
			m.sendToTarget();
		}
	}

	/**
	 * registers the position listener with location manager if possible this
	 * will be gps as accurate as possible depending on user settings
	 */
	public void registerPositionListener() {
		// listener exists only after run() has created it; before that this does nothing.
		if (listener != null) {
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// Removing first keeps a repeated call from registering twice. run() and onStart both
			// call this.
			lm.removeUpdates(listener);
			Log.i("GuideMe", "PersonalLocation position updates removed");
			String prov;
			// GPS is preferred; otherwise the best enabled provider with fine accuracy, low power
			// and no cost is used.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				prov = LocationManager.GPS_PROVIDER;
				lm.requestLocationUpdates(prov, MIN_TIME, MIN_DISTANCE,
						listener);
			} else {
				Criteria c = new Criteria();
				c.setAccuracy(Criteria.ACCURACY_FINE);
				c.setCostAllowed(false);
				c.setPowerRequirement(Criteria.POWER_LOW);
				prov = lm.getBestProvider(c, true);
				// With no enabled provider nothing is requested; a later call, as onStart makes,
				// tries again.
				if (prov == null)
					return;
				lm.requestLocationUpdates(prov, MIN_TIME, MIN_DISTANCE,
						listener);
			}
			// Seeds the position from the last known fix, so POIs and handlers need not wait for
			// the first update.
			Location l = lm.getLastKnownLocation(prov);
			if (l != null) {
				setPosition(new GeoCoordinate(l.getLatitude(), l.getLongitude()));
			}
		}
	}

	@Override
	public void onError(int code) {
		Log.i("GuideMe", "PersonalLocation routing failed");
		notifyHandlers(ROUTING_FAILED);

	}

	@Override
	public void onRouteCalculated(RoutePoint[] rpa) {
		Log.d("GuideMe", "PersonalLocation routing succeeded");
		route = rpa;
		notifyHandlers(ROUTING_DONE);

	}

	// update pois on movement
	private void updatePOIs() {
		Set<Map.Entry<POIProvider, GeoCoordinate>> entries = poiProviders
				.entrySet();

		for (final Map.Entry<POIProvider, GeoCoordinate> entry : entries) {
			GeoCoordinate ort = entry.getValue();
			final POIProvider prov = entry.getKey();
			// query a provider again once moved more than 1000m from its last query
			if (ort.distanceTo(position) * GeoCoordinate.EARTH_RADIUS > 1000) {
				// The query runs on its own thread. The result is posted to poiDelegate, so pois
				// is changed only on the thread that built this object. distance is the query
				// radius of 5000 m.
				Runnable r = new Runnable() {

					@Override
					public void run() {
						POI[] erg = prov.receivePOIs(position, distance, null);
						Message m = new Message();
						m.obj = erg;
						poiDelegate.sendMessage(m);
					}
				};
				new Thread(r).start();
				// The spot moves before the query finishes, so further moves start no second query
				// until another 1000 m is covered.
				entry.setValue(new GeoCoordinate(position));
			}
		}
	}

	public POI[] getPOIs() {
		// Returns a new array of all POIs gathered so far.
		return pois.toArray(new POI[] {});
	}

	private class POIHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message m) {
			// POIs accumulate across queries, and the set drops repeats by POI equality.
			// POSITION_CHANGED makes movement handlers redraw with them.
			POI[] poiData = (POI[]) m.obj;
			for (int i = 0; i < poiData.length; i++) {
				pois.add(poiData[i]);
			}
			notifyHandlers(POSITION_CHANGED);
			return true;
		}
	}

	@Override
	public void run() {
		// Runs on its own thread. prepare binds a Looper here, so the handler below and every
		// state change it dispatches run on this thread.
		Looper.prepare();
		// create Handler for messages
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
				// command
				case KILL_COMMAND: {
					kill();
					break;
				}
				case ORIENTATION_CHANGED: {
					float[] neu = (float[]) m.obj;
					setOrientation(neu);
					break;
				}
				case POSITION_CHANGED: {
					GeoCoordinate ort = (GeoCoordinate) m.obj;
					setPosition(ort);
					break;
				}
				case CALCULATE_ROUTE_TO: {
					GeoCoordinate goal = (GeoCoordinate) m.obj;
					calculateRoute(goal);
					break;
				}
				case CALCULATE_ROUTE_FROM_TO: {
					// Expects both points as Serializable extras "from" and "to" in the message
					// data.
					GeoCoordinate from = (GeoCoordinate) m.getData().getSerializable("from");
					GeoCoordinate goal = (GeoCoordinate) m.getData().getSerializable("to");
					calculateRoute(from,goal);
					break;
				}

				}
			}
		};
		// listener delegation
		listener = new PositionListener(this);
		// listener is created only after handler, because its callbacks post to handler.
		registerPositionListener();
		onStart();
		// Blocks until kill() quits the looper.
		Looper.loop();
		Log.v("GuideMe", "PersonalLocation end run");
	}

	/**
	 * Stops all activities and saves state
	 */
	public void onStop() {
		Log.v("GuideMe", "PersonalLocation stopped");
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Needs listener, so this is only valid after run().
		lm.removeUpdates(listener);

		SensorManager sm = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(listener);

		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		// State is written only when the persistence preference is on, which is off by default.
		boolean save = p.getBoolean(
				context.getResources().getString(R.string.pref_key_pers), false);
		if (save) {
			save();
		}
	}

	/**
	 * Starts all activities
	 */
	public void onStart() {
		Log.v("GuideMe", "PersonalLocation started");
		if (listener != null) {
			registerPositionListener();
		}

		SensorManager sm = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sm.registerListener(listener, s, SensorManager.SENSOR_DELAY_UI);

		// load language
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		// preferred_language is static, so the last started instance sets it for all.
		preferred_language = p.getString(context.getResources().getString(R.string.pref_key_lang), "de");
		
		boolean save = p.getBoolean(
				context.getResources().getString(R.string.pref_key_pers), false);
		if (save) {
			load();
		}
	}

	private void save() {
		try {
			FileOutputStream fo = context.openFileOutput(SAVE_FILE,
					Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fo);
			Log.d("GuideMe", "PersonalLocation save");
			// The write order must match the read order in load().
			out.writeObject(position);
			out.writeObject(orientation);
			out.writeObject(route);
			out.writeObject(pois);
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.i("GuideMe", "PersonalLocation save failed");
			e.printStackTrace();
			Toast t = Toast.makeText(
					context,
					context.getResources().getString(R.string.pl_save_fail),
					Toast.LENGTH_SHORT);
			t.show();
		}
	}

	@SuppressWarnings("unchecked")
	private void load() {
		try {
			FileInputStream fi = context.openFileInput(SAVE_FILE);
			ObjectInputStream in = new ObjectInputStream(fi);
			Log.d("GuideMe", "PersonalLocation load");
			// A failure partway leaves the fields read so far in place. Any exception is reported
			// with a toast.
			position = (GeoCoordinate) in.readObject();
			Log.v("GuideMe", "PersonalLocation load position=" + position);
			orientation = (float[]) in.readObject();
			Log.v("GuideMe", "PersonalLocation load orientation="
					+ orientation);
			route = (RoutePoint[]) in.readObject();
			Log.v("GuideMe", "PersonalLocation load route=" + route);
			pois = (Set<POI>) in.readObject();
			Log.v("GuideMe", "PersonalLocation load pois=" + pois);
			in.close();
			// Handlers learn of the loaded state; ROUTING_DONE is sent only when a route was
			// saved.
			notifyHandlers(POSITION_CHANGED);
			notifyHandlers(ORIENTATION_CHANGED);
			if (route != null) {
				notifyHandlers(ROUTING_DONE);
			}
		} catch (Exception e) {
			Log.i("GuideMe", "PersonalLocation load failed");
			e.printStackTrace();
			Toast t = Toast.makeText(
					context,
					context.getResources().getString(R.string.pl_load_fail),
					Toast.LENGTH_SHORT);
			t.show();
		}

	}

	private void kill() {
		Log.v("GuideMe", "PersonalLocation deleted");
		// Reached through KILL_COMMAND on the looper thread, so myLooper is the loop started in
		// run().
		onStop();
		movementHandlerList.clear();
		// routingHandlerList is static, so this clears the routing handlers of every instance.
		routingHandlerList.clear();
		Looper.myLooper().quit();
	}

	// members
	public Handler handler;
	private Set<Handler> movementHandlerList = new HashSet<Handler>();
	private static Set<Handler> routingHandlerList = new HashSet<Handler>();
	private float[] orientation = { 0.0f, 0.0f, 0.0f };
	private GeoCoordinate position = new GeoCoordinate(0, 0);
	// change in angle of more than MIN_ANGLE degrees will be reported
	protected static final float MIN_ANGLE = 4.0f;
	// change in position of more than MIN_DISTANCE meters will be reported
	protected static final int MIN_DISTANCE = 5;
	// calculate stuff only every MIN_TIME milliseconds
	protected static final int MIN_TIME = 1000;
	private RoutePoint[] route;

	private Map<POIProvider, GeoCoordinate> poiProviders = new HashMap<POIProvider, GeoCoordinate>();
	private static RoutingComponent routes;
	private PositionListener listener;
	public Context context;

	public static String preferred_language="de";
	
	
	// adapter for the received pois
	private Handler poiDelegate = new Handler(new POIHandler());
	private Set<POI> pois = new HashSet<POI>();

	// distance (in meters)for which pois will be calculated (will be net
	// visible distance)
	private int distance = 5000;
	
	private static final String SAVE_FILE = "guideme_data";
}
