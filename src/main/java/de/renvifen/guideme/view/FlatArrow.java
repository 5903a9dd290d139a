/*
 * Draws an arrow that points from the current location along a route toward its last point, and
 * switches to a flag once the end is near. setRoute and setLocation recompute the route index, the
 * track angle and both paint colours, and setOrientation stores the view heading. onDraw then
 * rotates the arrow by the track angle minus that heading. The paints and the flag bitmap are
 * static, so a colour change is shared by every instance, and nothing is drawn until a route with
 * at least one point is set.
 */
package de.renvifen.guideme.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import de.renvifen.guideme.R;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.RoutePoint;

/**
 * A single arrow, made anew for each new screen, that points along a route. Fill colour follows
 * the remaining route length, and stroke colour follows the distance to the next route point.
 */
public class FlatArrow extends View
{
	/**
	 * Course to the next route point in degrees from north, taken from trackAngle.
	 */
	private float trackAngle;
	/**
	 * Heading plus 90 degrees, modulo 360, as set by setOrientation.
	 */
	private float viewAngle;
	private GeoCoordinate location;
	private GeoCoordinate target;
	private RoutePoint[] route;
	/**
	 * Index of the route point being headed for, or -1 when no route is set.
	 */
	private int next;
	
	private static Bitmap flag;
	
	/**
	 * Minimum heading change in degrees before the arrow is redrawn.
	 */
	private static final int E = 9;
	/**
	 * Metres: the distance for reaching a point, snapping to a segment and showing the end flag,
	 * and the distance from which the colours start turning away from green.
	 */
	private static final int MIN_DIST = 20;
	private static final int SHORT_MAX_DIST = 100;
	/**
	 * Metre scales for stroke and fill. Below the midpoint of each scale with MIN_DIST the colour
	 * is green with red rising, and above it the colour is red with green falling.
	 */
	private static final int LONG_MAX_DIST = 783;
	
	private static Paint fillPaint = new Paint();
	static
	{
		fillPaint.setAntiAlias(true);
		fillPaint.setARGB(192, 64, 255, 0);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setPathEffect(new CornerPathEffect(3));
	}
	private static Paint strokePaint = new Paint();
	static
	{
		strokePaint.setAntiAlias(true);
		strokePaint.setARGB(255, 255, 64, 0);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setPathEffect(new CornerPathEffect(1));
		strokePaint.setStrokeWidth(4);
	}

	/**
	 * Kept per context and replaced when getInstance sees a different context.
	 */
	private static FlatArrow instance; 
	
	private FlatArrow (Context context)
	{
		super(context);
		// Decoded once and shared by all instances.
		if (flag == null)
			flag = BitmapFactory.decodeResource(context.getResources(), R.drawable.target);
	}
	
	
	public static FlatArrow getInstance(Context context)
	{
		if (instance == null || instance.getContext() != context)
			instance = new FlatArrow(context);
		return instance;
	}
	
		
	public void onDraw(Canvas c)
	{
			
		if (target != null)
		{
			// Save and restore keep the rotation from carrying over into later drawing on the
			// canvas.
			c.save();
			int w = getWidth();
			int h = getHeight();
			Path p = new Path();
			// route end, switch to flag
			if (next == route.length - 1 &&
					( location.distanceTo(target) * GeoCoordinate.EARTH_RADIUS < MIN_DIST))
			{
				// The flag is scaled to the layout size, not the measured view size, and tinted
				// green.
				Rect dst = new Rect(0, 0, getLayoutParams().width, getLayoutParams().height);
				Paint col = new Paint();
				col.setColorFilter(new PorterDuffColorFilter(0xff00ff00, 
					PorterDuff.Mode.SRC_ATOP));
				c.drawBitmap(flag, null, dst, col);
			}
			else
			{
				
				// A relative angle between 90 and 270 degrees means the target is behind, so a
				// shorter arrow with a notched base is drawn. Adding 720 keeps the sum positive
				// before the modulo.
				if( (720 - viewAngle + trackAngle) % 360 > 90 && (720 - viewAngle + trackAngle) % 360 < 270)
				{
					// Points are integer twelfths of width and height, so the shape scales with
					// the view.
					p.moveTo(w * 6/12, h * 3/12);
					p.rLineTo(-w * 4/12, h * 5/12);
					p.rLineTo(w * 2/12, 0);
					p.rLineTo(w * 1/12, h * 1/12);
					p.rLineTo(w * 2/12, 0);
					p.rLineTo(w * 1/12, -h * 1/12);
					p.rLineTo(w * 2/12, 0);
					p.close();
				}
				else
				{
					// Taller arrow with its tip at two twelfths of the height, used when the
					// target lies roughly ahead.
					p.moveTo(w/2, h * 2/12);
					p.rLineTo(-w * 4/12, h * 2/12);
					p.rLineTo(w * 2/12, 0);
					p.rLineTo(-w * 3/12, h * 4/12);
					p.rLineTo(w * 10/12, 0);
					p.rLineTo(-w * 3/12, -h * 4/12);
					p.rLineTo(w * 2/12, 0);
					p.close();
				}
				// Pivots at the view centre, so the arrow turns against the device heading and
				// keeps pointing along the track.
				c.rotate(360 - viewAngle + trackAngle, w/2, h * 6/12);
				c.drawPath(p, fillPaint);
				c.drawPath(p, strokePaint);
			
			}
			c.restore();
		}
	}
	
	
	public GeoCoordinate getLocation()
	{
		return location;
	}

	public void setLocation(GeoCoordinate location)
	{
		this.location = location;
		// Without a route the location is only stored, and the index, angle and colours are left
		// unchanged.
		if (target != null)
		{
			setNextRoutePoint();
			setFillColor();
			setStrokeColor();
			invalidate();
		}
	}

	public void setRoute(RoutePoint[] way)
	{
		this.route = way;
		this.next = -1;
		// The target is the last route point; a null or empty route clears it.
		this.target = way != null && way.length > 0 ? way[way.length - 1] : null;
		if (target != null)
		{
			// Starts at index 0 and uses the first route point as the location if none is known
			// yet, so the colour methods have a position to measure from.
			next = 0;
			if (location == null)
				location = route[0];
			setNextRoutePoint();
			setFillColor();
			setStrokeColor();
		}
		invalidate();
	}

	public void removeRoute() 
	{
		route = null;
		target = null;
		next = -1;
		invalidate();
	}
	
	
	public void setOrientation(float angle)
	{
		// Heading 10 gives 100; a change of E degrees or less is dropped to limit redraws.
		if (Math.abs(viewAngle - ((angle) + 90) % 360) > E)
		{
			viewAngle = ((angle) + 90) % 360;
			invalidate();
		}
	}
	
	private void setFillColor()
	{
        // calculate length to target
        double dist = location.distanceTo(route[next]) * GeoCoordinate.EARTH_RADIUS;
        // Fill distance is the remaining route length: from the location to route[next], then each
        // later segment to the end.
        for (int i = next; i < route.length - 1; i++)
        {
        	dist +=  route[i].distanceTo(route[i+1]) * GeoCoordinate.EARTH_RADIUS;
        }
        // recalc color
        int red = 0;
        int green = 0;
        // The midpoint is 401.5 m. At 200 m red is 255 * 180 / 401.5 = 114; at 600 m green is 255
        // - 255 * 198.5 / 401.5 = 128; from 803 m on green is 0.
        if ( dist < (LONG_MAX_DIST + MIN_DIST) / 2.0)
        {
            green = 255;
            red = (int) Math.max(0, 255 * (Math.max(dist - MIN_DIST, 0) / ((LONG_MAX_DIST + MIN_DIST) / 2.0) ));
        }
        else
        {
            red = 255;
            green = (int) Math.max(0, 255 - 255 * ( Math.min((LONG_MAX_DIST + MIN_DIST) / 2.0, dist - (LONG_MAX_DIST + MIN_DIST) / 2.0) / ((LONG_MAX_DIST + MIN_DIST) / 2.0)));
        }
        Log.v("GuideMe", "FlatArrow fillColor: r="+red+",g="+green+",d="+dist);
        fillPaint.setARGB(192, red, green, 0);
	}
	
	private void setStrokeColor()
	{
        // calculate length to next route point
        double dist = location.distanceTo(route[next]) * GeoCoordinate.EARTH_RADIUS;
        // recalc color
        int red = 0;
        int green = 0;
        // Stroke distance is only to the next point, with a midpoint of 60 m. At 40 m red is 255 *
        // 20 / 60 = 85; at 90 m green is 255 - 127.5, giving 127; from 120 m on green is 0.
        if ( dist < (SHORT_MAX_DIST + MIN_DIST) / 2.0)
        {
            green = 255;
            red = (int) Math.max(0, 255 * (Math.max(dist - MIN_DIST, 0) / ((SHORT_MAX_DIST + MIN_DIST) / 2.0) ));
        }
        else
        {
            red = 255;
            green = (int) Math.max(0, 255 - 255 * ( Math.min((SHORT_MAX_DIST + MIN_DIST) / 2.0, dist - (SHORT_MAX_DIST + MIN_DIST) / 2.0) / ((SHORT_MAX_DIST + MIN_DIST) / 2.0)));
        }
        Log.v("GuideMe", "FlatArrow strokeColor: r="+red+",g="+green+",d="+dist);
        // After recolouring, the stroke uses alpha 192 instead of the initial 255.
        strokePaint.setARGB(192, red, green, 0);
	}
	
	/**
	 * next becomes the end index of the nearest segment. It moves one further if that point is
	 * within 20 m and is not the last. A route of one point gives 0.
	 */
	private void setNextRoutePoint()
	{
		if (route == null || route.length == 0)
		{
			next = -1;
			return;
		}
		double minDist = Double.POSITIVE_INFINITY;
		// Default for a one-point route, where the loop does not run. bestIntersect then stays
		// null and minDist infinite, so the straight branch below is taken.
		int minDistAt = Math.min(1, route.length - 1);
		GeoCoordinate bestIntersect = null;
		for (int i = 0; i < route.length - 1; i++)
		{
			GeoCoordinate intersect = getNearestIntersectWithLine(route[i], route[i + 1], location);
			// Distances are arc angles in radians; the snap test below multiplies by EARTH_RADIUS
			// to get metres.
			double dist = location.distanceTo(intersect);
			if (dist < minDist)
			{
				bestIntersect = intersect;
				minDist = dist;
				// Takes the far end of the nearest segment, so the arrow heads forward along it.
				minDistAt = i + 1;
			}
		}
		next = minDistAt;
		if ((location.distanceTo(route[next]) * GeoCoordinate.EARTH_RADIUS < MIN_DIST) && (next < route.length - 1))
			next++;
		
		// close to the route: follow its direction, otherwise head straight to the next point
		if (minDist * GeoCoordinate.EARTH_RADIUS < MIN_DIST)
			trackAngle = (float) (bestIntersect.trackAngle(route[next]) * GeoCoordinate.RAD_TO_DEG);
		else
		{	
			trackAngle = (float) (location.trackAngle(route[next]) * GeoCoordinate.RAD_TO_DEG);
		}
	}
	
	/**
	 * Projects p onto the segment l1 to l2, with longitude as x and latitude as y on a flat plane,
	 * then clamps the result to the segment ends.
	 */
	private GeoCoordinate getNearestIntersectWithLine(GeoCoordinate l1, GeoCoordinate l2, GeoCoordinate p)
	{
		// Degree tolerance: segments within it of vertical or horizontal take the axis-aligned
		// branches, which avoid dividing by a near-zero difference.
		final double E = 0.0001;
		double x1 = l1.getLongitude();
		double y1 = l1.getLatitude();
		double x2 = l2.getLongitude();
		double y2 = l2.getLatitude();
		double xp = p.getLongitude();
		double yp = p.getLatitude();
		double ml, mp, xs, ys;
		// special case for a vertical line
		if (Math.abs(x1 - x2) < E)
		{
			// Keeps p's latitude clamped between the end latitudes; if the ends also share a
			// latitude, it is kept as is.
			double y = p.getLatitude();
			if (y1 > y2)
			{
				if (y > y1)
					y = y1;
				if (y < y2)
					y = y2;
			} else if (y1 < y2)
			{
				if (y < y1)
					y = y1;
				if (y > y2)
					y = y2;
			}
			return new GeoCoordinate(y, x1);
		}
		// special case for a horizontal line
		else if (Math.abs(y1 - y2) < E)
		{
			// Keeps p's longitude clamped between the end longitudes, placed at latitude y1.
			double x = p.getLongitude();
			if (x1 > x2)
			{
				if (x > x1)
					x = x1;
				if (x < x2)
					x = x2;
			}
			if (x1 < x2)
			{
				if (x < x1)
					x = x1;
				if (x > x2)
					x = x2;
			}
			return new GeoCoordinate(y1, x);
		}
		else
		{
			// ml is the segment slope and mp the normal slope, and xs solves the two line
			// equations. For l1 (0,0), l2 (2,2) and p at x 2, y 0, this gives ml 1, mp -1, xs 1
			// and ys 1.
			ml = (y2 - y1) / (x2 - x1);
			mp = -1 / ml;
			xs = (mp * xp - ml * x1 + y1 - yp) / (mp - ml);
			ys = (xs - xp) * mp + yp;
			// Flat slopes clamp by x and steep ones by y, so the check uses the coordinate that
			// changes more. A point beyond either end snaps to that whole endpoint.
			if (Math.abs(ml) <= 1)
			{
				if (x1 > x2)
				{ 
					if (xs > x1)
					{
						xs = x1;
						ys = y1;
					}
					if (xs < x2)
					{
						xs = x2;
						ys = y2;
					}
				}
				if (x1 < x2)
				{
					if (xs < x1)
					{
						xs = x1;
						ys = y1;
					}
					if (xs > x2)
					{
						xs = x2;
						ys = y2;
					}
				}
			}
			if (Math.abs(ml) >= 1)
			{
				if (y1 > y2)
				{ 
					if (ys > y1)
					{
						xs = x1;
						ys = y1;
					}
					if (ys < y2)
					{
						xs = x2;
						ys = y2;
					}
				}
				if (y1 < y2)
				{
					if (ys < y1)
					{
						xs = x1;
						ys = y1;
					}
					if (ys > y2)
					{
						xs = x2;
						ys = y2;
					}
				}
			}
		}
		return new GeoCoordinate(ys, xs);
	}
	
	
}
