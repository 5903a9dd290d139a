/*
 * Robolectric tests of how the Nutiteq map view turns touches into routing targets while the
 * routing screen is open. The first test taps the view's middle and expects the routing screen to
 * finish with the map centre as its target, then checks the route shown after returning. The
 * second checks that a drag only moves the map while routing is open, that zooming in halves the
 * ground offset of a tap, and that a paused routing screen gets no new result.
 */
package de.renvifen.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.renvifen.guideme.main.RoutingActivity;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.RoutePoint;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends GuideMeTestCase {

    @Test
    public void tapOnTheMapReturnsThatPointAndRoutesThere() throws Exception {
        NutiteqWrapper map = NutiteqWrapper.getInstance(startMainAt(49.4094, 8.6929));
        ActivityController<RoutingActivity> routing = openRouting();
        View v = map.getView();
        assertTrue(v.getWidth() > 0);

        // Moves the map first, so the target checked below is a point the map was moved to rather
        // than the start position.
        touch(v, 400, 100, -300, 0);
        GeoCoordinate center = map.getCenter();
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f, 0, 0);
        assertTrue(routing.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(routing.get()).getResultCode());
        GeoCoordinate target = (GeoCoordinate) shadowOf(routing.get()).getResultIntent().getSerializableExtra("target");
        // The tolerance 1e-9 is in degrees, so the tapped middle of the view must map to the
        // centre almost exactly.
        assertEquals(center.getLatitude(), target.getLatitude(), 1e-9);
        assertEquals(center.getLongitude(), target.getLongitude(), 1e-9);

        returnFromRouting(routing);
        RoutePoint[] route = routeShown(null);
        assertEquals("Hauptstraße", route[0].getDescription());
        assertEquals("arrive", route[route.length - 1].getDescription());
    }

    @Test
    public void dragZoomAndTapFollowTheMapsRules() throws Exception {
        NutiteqWrapper map = NutiteqWrapper.getInstance(startMainAt(49.4094, 8.6929));
        View v = map.getView();
        GeoCoordinate start = map.getCenter();
        touch(v, 100, 100, 200, 0);
        // With the routing screen not open, this touch must leave the centre equal to the start.
        assertEquals(start, map.getCenter());

        ActivityController<RoutingActivity> routing = openRouting();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, x, y, 200, 0);
        assertTrue(map.getCenter().getLongitude() < start.getLongitude());
        assertEquals(start.getLatitude(), map.getCenter().getLatitude(), 1e-9);
        assertFalse(routing.get().isFinishing());

        GeoCoordinate center = map.getCenter();
        touch(v, x + 100, y, 0, 0);
        double far = center.distanceTo((GeoCoordinate) shadowOf(routing.get()).getResultIntent().getSerializableExtra("target"));
        ViewGroup zoom = (ViewGroup) field(map, "zoomControls");
        zoom.getChildAt(1).performClick();
        touch(v, x + 100, y, 0, 0);
        double near = center.distanceTo((GeoCoordinate) shadowOf(routing.get()).getResultIntent().getSerializableExtra("target"));
        // Clicking the second zoom child must halve the ground distance of the same 100-pixel
        // offset: if far was 200 m, near has to lie between 98 and 102 m.
        assertEquals(0.5, near / far, 0.01);

        routing.pause();
        Intent last = shadowOf(routing.get()).getResultIntent();
        touch(v, x, y, 0, 0);
        // assertSame checks object identity, so a tap after pause must not even replace the result
        // intent with an equal one.
        assertSame(last, shadowOf(routing.get()).getResultIntent());
    }
}
