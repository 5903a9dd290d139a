package de.renvifen.guideme.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import de.renvifen.guideme.util.GeoCoordinate;

/**
 * implements the {@link LocationListener} and the {@link SensorListener}
 * interfaces as they should be implemented in one class
 * 
 *
 */
public class PositionListener implements SensorEventListener, LocationListener {

	/**
	 * A listener delegate.
	 * 
	 * @param p
	 *            the {@link PersonalLocation} that receives orientation and
	 *            {@link GeoCoordinate} messages
	 */
	public PositionListener(PersonalLocation p) {
		// Callbacks post to pl.handler, so pl's run() must have created it before registration.
		// All state changes then happen on that looper thread.
		if (p == null) {
			throw new NullPointerException(
					"PositionListener: paramater must not be null");
		} else {
			pl = p;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor s, int v) {
		// do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		pl.handler.obtainMessage(PersonalLocation.ORIENTATION_CHANGED,
				event.values).sendToTarget();
	}

	@Override
	public void onLocationChanged(Location location) {
		GeoCoordinate ort = new GeoCoordinate(location.getLatitude(),
				location.getLongitude());
		pl.handler.obtainMessage(PersonalLocation.POSITION_CHANGED, ort)
				.sendToTarget();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// reboot location service
		LocationManager lm = (LocationManager) pl.context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
		// Re-registering picks GPS if it is still enabled, else the best other enabled provider.
		pl.registerPositionListener();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// do nothing

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only OUT_OF_SERVICE forces a switch; other statuses keep the current provider.
		if (status==LocationProvider.OUT_OF_SERVICE) {
			LocationManager lm = (LocationManager) pl.context
			.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(this);
			pl.registerPositionListener();
		}

	}

	private PersonalLocation pl;
}
