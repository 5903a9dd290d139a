package de.renvifen.guideme.map;

import android.view.View;

import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.RoutePoint;

/**
 * A map component with its view, shared by the combined view and the routing screen.
 */
public interface MapWrapper
{
	public View getView();

	public GeoCoordinate getCenter();

	/**
	 * @param fullScreen false while the map shares the screen with the camera; hides the zoom
	 *        controls
	 */
	public void setFullScreen(boolean fullScreen);

	/**
	 * @param drawing false makes a hidden map skip its drawing
	 */
	public void setDrawing(boolean drawing);

	public void onOrientationChanged(float[] angles);

	public void onPositionChanged(GeoCoordinate position, POI[] pois);

	/**
	 * @param scrollable true lets a drag move the centre; false keeps it on the position
	 */
	public void setScrollable(boolean scrollable);

	public void showViewDirection(boolean show);

	/**
	 * Places the zoom controls at x/16 of the width and y/16 of the height, and shows them.
	 */
	public void positionZoomControls(int x, int y);

	public void setRoute(RoutePoint[] route);

	public void removeRoute();

	public void setTouchDelegate(TouchDelegate delegate);

	public void clearTouchDelegate();
}
