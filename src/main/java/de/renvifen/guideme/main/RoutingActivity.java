/*
 * Lets the user pick a route target, either by tapping the map or by a text search near the map
 * centre. A tap is returned at once; a search asks two geocoders on a background thread, and their
 * joined results are listed in a single-choice dialog. The picked place goes back to the caller as
 * the "target" extra with RESULT_OK, and a confirm without a pick gives RESULT_CANCELED. The map
 * view is attached below the search bar in onResume and detached in onPause.
 */
package de.renvifen.guideme.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.renvifen.guideme.R;
import de.renvifen.guideme.map.MapWrapper;
import de.renvifen.guideme.map.TouchDelegate;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.routing.GeoCodingListener;
import de.renvifen.guideme.routing.android.AndroidGeoCoding;
import de.renvifen.guideme.routing.osm.OSMGeoCoding;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.PointOfInterest;

public class RoutingActivity extends Activity implements GeoCodingListener {
	private LinearLayout layout;
	private MapWrapper map;
	private View mapView;
	private TouchDelegate delegate;
	private int selectedItem;
	/**
	 * Distance limit passed to both geocoders' findNear.
	 */
	private static final int MAX_DIST = 20000;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout container = new RelativeLayout(this);

		// The map comes from getInstance, and its view is attached in onResume and removed in
		// onPause.
		map = NutiteqWrapper.getInstance(this);
		mapView = map.getView();

		// Map taps go through this delegate, which is installed in onResume and cleared in
		// onPause.
		delegate = new ClickDelegate();

		View.inflate(this, R.layout.search, container);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(container,0,p);
		
		this.setContentView(layout);

		ImageButton im = (ImageButton)findViewById(R.id.search_button);
		im.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText e = (EditText) findViewById(R.id.search_text);
				final String search = e.getText().toString();
				final GeoCoordinate center = map.getCenter();
				// Both geocoders are queried in turn on a thread of their own, and their results
				// are joined, Android results first, and shown on the UI thread. Each must return
				// an array, not null, for concat.
				new Thread(new Runnable() {
					public void run() {
						PointOfInterest[] pois = (new AndroidGeoCoding(RoutingActivity.this)).findNear(search, center, MAX_DIST);
						PointOfInterest[] pois2 = (new OSMGeoCoding()).findNear(search, center, MAX_DIST);
						final PointOfInterest[] places = concat(pois, pois2);
						runOnUiThread(new Runnable() {
							public void run() {
								// Skips the dialog if the activity is already finishing when the
								// search ends.
								if (!isFinishing())
									onPlacesFound(search, places);
							}
						});
					}
				}).start();
			}
		});
	}

	public void onResume(){
		super.onResume();
		Log.d("GuideMe","RoutingActivity onResume");
		map.setScrollable(true);
		map.positionZoomControls(14, 12);
		map.showViewDirection(false);
		map.setTouchDelegate(delegate);
		mapView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Index 1 places the map below the search bar at index 0. onPause removes the view again;
		// a view that still has a parent cannot be added a second time.
		layout.addView(mapView, 1, par);
		layout.setVisibility(View.VISIBLE);
		layout.invalidate();
	}

	public void onPause(){
		super.onPause();
		layout.setVisibility(View.INVISIBLE);
		layout.removeView(mapView);
		map.clearTouchDelegate();
	}
	
	@Override
	protected void onDestroy(){
		Log.d("GuideMe","RoutingActivity onDestroy");
		super.onDestroy();
		if(mapView!=null)
			mapView = null;
		if(map!=null)
			map = null;
	}

	/**
	 * Called on the UI thread with the joined search results. With none, an info dialog is shown
	 * and the activity stays open for another search; otherwise each place's description becomes
	 * one choice.
	 */
	public void onPlacesFound(String search, final PointOfInterest... places){
		if(places.length==0){
			String title = this.getResources().getString(R.string.geo_choose_title);
			String message = this.getResources().getString(R.string.geo_choose_message);
			String button = this.getResources().getString(R.string.geo_choose_info);
			AlertDialog dialog = (new AlertDialog.Builder(this)).setMessage(message).setTitle(title).create();
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}
		String[] strings = new String[places.length];
		Log.v("GuideMe", "RoutingActivity places: "+places.length);
		for(int i = 0; i< places.length; i++){
			strings[i] = places[i].getDescription();
			Log.v("GuideMe", "RoutingActivity place["+i+"]: "+strings[i]);
		}
		// -1 means no item is preselected, and none is selected until the user picks one.
		selectedItem = -1;
		AlertDialog dialog = (new AlertDialog.Builder(this)).setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				//the user selected item which
				selectedItem = which;
			}
		}).create();
		String atext, btext;
		atext = this.getResources().getString(R.string.geo_choose_title);
		dialog.setTitle(atext);
		btext = this.getResources().getString(R.string.geo_choose_positive);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, btext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent answer = new Intent();
				// The bounds check covers a confirm with no choice (-1): the result is then
				// RESULT_CANCELED, and either way the activity finishes.
				if(selectedItem>=0 && selectedItem<places.length){
					// A PointOfInterest is stored as a GeoCoordinate, which is what MainActivity
					// reads from "target".
					GeoCoordinate place = places[selectedItem];
					answer.putExtra("target", place);
					setResult(Activity.RESULT_OK, answer);
				} else {
					setResult(Activity.RESULT_CANCELED, answer);
				}
				dialog.dismiss();
				finish();
			}
		});
		btext = this.getResources().getString(R.string.geo_choose_negative);
		// Cancel only closes the dialog; the activity stays open and sets no result.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
		});
		dialog.show();

	}

	public void onError(int errorCode){
	}

	private class ClickDelegate implements TouchDelegate {

		/**
		 * A tap on the map ends the activity at once with the tapped coordinate as target.
		 */
		public void onTouch(GeoCoordinate coordinate) {
			Intent answer = new Intent();
			answer.putExtra("target", coordinate);
			setResult(Activity.RESULT_OK, answer);
			finish();
		}
	}

	/**
	 * Sums the lengths first to size the result, then copies the arrays in argument order.
	 * Example: arrays of 2 and 3 give 5 entries, the second array at indices 2 to 4. A null array
	 * would fail at .length.
	 */
	private PointOfInterest[] concat(PointOfInterest[]... interests) {
		int numbers = 0;
		for(int i = 0; i< interests.length; i++){
			numbers+=interests[i].length;
		}
		PointOfInterest[] result = new PointOfInterest[numbers];
		numbers = 0;
		for(int i = 0; i <interests.length; i++){
			for(int j = 0; j<interests[i].length; j++){
				result[numbers] = interests[i][j];
				numbers++;
			}
		}
		return result;
	}
}
