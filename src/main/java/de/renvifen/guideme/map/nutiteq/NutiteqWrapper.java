/*
 * Draws a tile-less map on a FrameLayout by converting coordinates to Web-Mercator world pixels at
 * the current zoom, offset so that the centre coordinate sits in the middle of the view. Callers
 * push state through the MapWrapper setters: position and POIs, heading, route and flags. Each
 * setter stores its value in a field of the one shared instance and invalidates the view, and
 * onDraw reads those fields back. Touches go the other way: a drag rewrites center while the map
 * is scrollable, and a tap is turned back into a coordinate for the touch delegate. The zoom
 * buttons only change zoom, which is clamped to 2..18.
 */
package de.renvifen.guideme.map.nutiteq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import de.renvifen.guideme.R;
import de.renvifen.guideme.map.MapWrapper;
import de.renvifen.guideme.map.TouchDelegate;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.RoutePoint;

/**
 * Stands in for Nutiteq's map component, which no registry serves: a plain map view drawn with
 * android.graphics in Web-Mercator around its centre, with no tiles and no network. It shows the
 * route, the POIs, the own position and the view direction, and holds Android's zoom controls.
 */
public class NutiteqWrapper implements MapWrapper
{
	/**
	 * One tile is this many pixels wide, so the world at zoom z is TILE_SIZE << z pixels wide: at
	 * the start zoom 15 that is 256 << 15 = 8388608.
	 */
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 2;
	/**
	 * At the top zoom the world is 256 << 18 = 67108864 pixels wide, well inside int range.
	 */
	private static final int MAX_ZOOM = 18;
	/**
	 * worldY grows without bound toward ±90, so toCoordinate clamps latitudes from drags and taps
	 * to this band.
	 */
	private static final double MAX_LATITUDE = 85.05;

	/**
	 * Lives as long as the class; GuideMeTestCase clears it by reflection to mimic a new process.
	 */
	private static NutiteqWrapper instance;

	private MapView view;
	private ZoomControls zoomControls;
	private int zoom = 15;
	/**
	 * Point drawn in the middle of the view; onPositionChanged reassigns it to the caller's object
	 * and drags replace it with a new one from toCoordinate.
	 */
	private GeoCoordinate center = new GeoCoordinate(0, 0);
	private GeoCoordinate position;
	/**
	 * onDraw iterates this without a null check, so onPositionChanged must not be passed null
	 * POIs.
	 */
	private POI[] pois = new POI[0];
	private RoutePoint[] route;
	/**
	 * Heading in degrees: 0 draws the direction line straight up and 90 draws it to the right.
	 */
	private float heading;
	private boolean viewDirection;
	private boolean scrollable;
	private boolean drawing = true;
	private TouchDelegate delegate;
	/**
	 * Position of the zoom controls in sixteenths of the view's width and height, applied in
	 * onLayout.
	 */
	private int zoomX, zoomY;

	private NutiteqWrapper(Context context)
	{
		view = new MapView(context);
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// setZoom clamps the new level, so pressing past 18 or below 2 only redraws.
				setZoom(zoom + 1);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				setZoom(zoom - 1);
			}
		});
		// As a child of the map view, the controls draw over the map and are placed by
		// MapView.onLayout.
		view.addView(zoomControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * One shared map. The Context of the first call is kept, and later contexts are ignored.
	 */
	public static NutiteqWrapper getInstance(Context context)
	{
		if (instance == null)
			instance = new NutiteqWrapper(context);
		return instance;
	}

	public View getView()
	{
		return view;
	}

	public GeoCoordinate getCenter()
	{
		return center;
	}

	public void setFullScreen(boolean fullScreen)
	{
		// INVISIBLE rather than GONE keeps the controls measured, and onLayout needs that size to
		// place them.
		zoomControls.setVisibility(fullScreen ? View.VISIBLE : View.INVISIBLE);
	}

	public void setDrawing(boolean drawing)
	{
		this.drawing = drawing;
		// Invalidates so that onDraw either resumes drawing or leaves only the background.
		view.invalidate();
	}

	public void onOrientationChanged(float[] angles)
	{
		// Only angles[0] is used; pitch and roll are ignored here.
		heading = angles[0];
		view.invalidate();
	}

	public void onPositionChanged(GeoCoordinate position, POI[] pois)
	{
		this.position = position;
		this.pois = pois;
		// While scrollable, a new position moves the own marker but leaves the centre where the
		// user dragged it; a null position keeps the old centre and hides the marker.
		if (!scrollable && position != null)
			center = position;
		view.invalidate();
	}

	public void setScrollable(boolean scrollable)
	{
		// No redraw is needed, since the flag only affects later positions and drags.
		this.scrollable = scrollable;
	}

	public void showViewDirection(boolean show)
	{
		viewDirection = show;
		view.invalidate();
	}

	public void positionZoomControls(int x, int y)
	{
		zoomX = x;
		zoomY = y;
		zoomControls.setVisibility(View.VISIBLE);
		// Calls requestLayout rather than invalidate, because the new x and y take effect only in
		// onLayout.
		view.requestLayout();
	}

	public void setRoute(RoutePoint[] route)
	{
		this.route = route;
		view.invalidate();
	}

	public void removeRoute()
	{
		// A null route and an empty array both make onDraw skip the line and the target marker.
		route = null;
		view.invalidate();
	}

	public void setTouchDelegate(TouchDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void clearTouchDelegate()
	{
		delegate = null;
	}

	private void setZoom(int z)
	{
		// Example: zoom 18 plus one gives min(18, 19) = 18, so the level stays at 18.
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		view.invalidate();
	}

	/**
	 * Web-Mercator pixel of a longitude at the current zoom level.
	 */
	private double worldX(double lon)
	{
		// Linear in longitude: at zoom 15, longitude 0 maps to 0.5 * 8388608 = 4194304, the middle
		// of the world.
		return (lon + 180) / 360 * (TILE_SIZE << zoom);
	}

	private double worldY(double lat)
	{
		double sin = Math.sin(lat * GeoCoordinate.DEG_TO_RAD);
		// Mercator y from the sine of the latitude: latitude 0 gives 0.5 of the world height, and
		// the value falls toward 0 at the top as latitude rises.
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (TILE_SIZE << zoom);
	}

	/**
	 * The coordinate at world pixel (x, y); longitude wraps and latitude stops at Mercator's
	 * limit.
	 */
	private GeoCoordinate toCoordinate(double x, double y)
	{
		double size = TILE_SIZE << zoom;
		// The double modulo keeps longitude in [-180, 180) for any x. For x = -size/4, -90 % 360 =
		// -90, plus 360 gives 270, % 360 gives 270, and minus 180 gives 90.
		double lon = ((x / size * 360) % 360 + 360) % 360 - 180;
		// Inverse of worldY: y = size/2 gives atan(sinh 0) = 0 degrees.
		double lat = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))) * GeoCoordinate.RAD_TO_DEG;
		return new GeoCoordinate(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat)), lon);
	}

	/**
	 * The coordinate under the view's pixel (x, y).
	 */
	private GeoCoordinate atScreen(float x, float y)
	{
		// Inverse of screenX and screenY: the centre's world pixel minus half the view size is
		// added to the screen pixel.
		return toCoordinate(worldX(center.getLongitude()) + x - view.getWidth() / 2.0,
				worldY(center.getLatitude()) + y - view.getHeight() / 2.0);
	}

	private class MapView extends FrameLayout
	{
		private Bitmap poiMarker, positionMarker, targetMarker;
		private Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint directionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int touchSlop;
		private float downX, downY, lastX, lastY;
		private boolean dragged;

		MapView(Context context)
		{
			super(context);
			// FrameLayout skips onDraw by default, so the map would not be painted without this
			// call.
			setWillNotDraw(false);
			setBackgroundColor(Color.rgb(236, 232, 220));
			poiMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_dot);
			positionMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_dot);
			targetMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.black_dot);
			routePaint.setColor(Color.rgb(0, 90, 220));
			routePaint.setStyle(Paint.Style.STROKE);
			routePaint.setStrokeWidth(5);
			directionPaint.setColor(Color.rgb(0, 64, 255));
			directionPaint.setStrokeWidth(3);
			// A finger that stays within this many pixels of the down point still counts as a tap.
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// super places the children first, and the zoom controls are then moved over that
			// placement.
			super.onLayout(changed, l, t, r, b);
			// Integer division: zoomX 12 on a 480-pixel-wide view gives 12 * 480 / 16 = 360.
			int x = zoomX * (r - l) / 16;
			int y = zoomY * (b - t) / 16;
			zoomControls.layout(x, y, x + zoomControls.getMeasuredWidth(), y + zoomControls.getMeasuredHeight());
		}

		/**
		 * The view's pixel of a coordinate.
		 */
		private float screenX(GeoCoordinate g)
		{
			// The coordinate's world-pixel distance from the centre, shifted by half the view
			// width.
			return (float) (worldX(g.getLongitude()) - worldX(center.getLongitude()) + getWidth() / 2.0);
		}

		private float screenY(GeoCoordinate g)
		{
			return (float) (worldY(g.getLatitude()) - worldY(center.getLatitude()) + getHeight() / 2.0);
		}

		private void drawMarker(Canvas c, Bitmap marker, GeoCoordinate g)
		{
			// Subtracting half the bitmap's size centres the marker on the coordinate's pixel.
			c.drawBitmap(marker, screenX(g) - marker.getWidth() / 2f, screenY(g) - marker.getHeight() / 2f, null);
		}

		@Override
		protected void onDraw(Canvas c)
		{
			// Returning here leaves only the background, which View.draw paints before calling
			// onDraw.
			if (!drawing)
				return;
			if (route != null && route.length > 0)
			{
				Path p = new Path();
				// The loop adds route[0] again as a zero-length segment, so a route of a single
				// point still makes a valid path.
				p.moveTo(screenX(route[0]), screenY(route[0]));
				for (RoutePoint r : route)
				{
					p.lineTo(screenX(r), screenY(r));
				}
				c.drawPath(p, routePaint);
				drawMarker(c, targetMarker, route[route.length - 1]);
			}
			// Drawing order is route, POIs, direction line and own position, so the own marker
			// lies on top of everything else.
			for (POI poi : pois)
			{
				drawMarker(c, poiMarker, poi.getLocation());
			}
			if (position != null)
			{
				if (viewDirection)
				{
					float x = screenX(position), y = screenY(position);
					double a = heading * GeoCoordinate.DEG_TO_RAD;
					// The line is long enough to cross the view when the position is at the
					// centre.
					float length = Math.max(getWidth(), getHeight());
					// Screen y grows downward, hence the minus before cos: heading 0 points up and
					// 90 points right.
					c.drawLine(x, y, x + (float) Math.sin(a) * length, y - (float) Math.cos(a) * length, directionPaint);
				}
				drawMarker(c, positionMarker, position);
			}
		}

		/**
		 * A drag moves the centre while the map is scrollable; a tap without a drag hands the
		 * coordinate under the finger to the touch delegate.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			switch (e.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// downX and downY stay fixed for the slop test, while lastX and lastY follow each
				// move for incremental scrolling.
				downX = lastX = e.getX();
				downY = lastY = e.getY();
				dragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Once past the slop, dragged stays true until the next ACTION_DOWN, even if the
				// finger comes back.
				if (Math.abs(e.getX() - downX) > touchSlop || Math.abs(e.getY() - downY) > touchSlop)
					dragged = true;
				if (dragged && scrollable)
				{
					// Subtracting the finger's movement makes the map follow the finger: a
					// 10-pixel drag to the right moves the centre 10 world pixels west.
					center = toCoordinate(worldX(center.getLongitude()) - (e.getX() - lastX),
							worldY(center.getLatitude()) - (e.getY() - lastY));
					lastX = e.getX();
					lastY = e.getY();
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A drag on a map that is not scrollable still suppresses the tap.
				if (!dragged && delegate != null)
					delegate.onTouch(atScreen(e.getX(), e.getY()));
				break;
			}
			// The view consumes every event, including ACTION_DOWN; without that it would not get
			// the MOVE and UP events that follow.
			return true;
		}
	}
}
