/*
 * Robolectric tests of choosing a routing target and of what happens when routing or its services
 * fail. The search helper drives the routing screen's search field and waits for the chooser
 * dialog; the first two tests pick, confirm or cancel in it and read the activity result. Other
 * tests feed FlatArrow routes of zero and one points, let the main activity reroute against a
 * server that refuses connections and stop routing, and call the routing, geocoding and Wikipedia
 * classes directly against that dead address.
 */
package de.renvifen.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import de.renvifen.guideme.data.PersonalLocation;
import de.renvifen.guideme.main.RoutingActivity;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.pois.wikipedia.WikipediaPOIProvider;
import de.renvifen.guideme.routing.RoutingListener;
import de.renvifen.guideme.routing.nutiteq.NutiteqRouting;
import de.renvifen.guideme.routing.osm.OSMGeoCoding;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.PointOfInterest;
import de.renvifen.guideme.util.RoutePoint;
import de.renvifen.guideme.view.FlatArrow;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

public class RoutingTest extends GuideMeTestCase {

    /** Searches as the button does, which leaves the screen free until the places arrive. */
    private AlertDialog search(RoutingActivity r, String text) throws Exception {
        // Resetting first makes getLatestAlertDialog report only a dialog opened by this search,
        // not one left from an earlier call.
        ShadowAlertDialog.reset();
        ((EditText) r.findViewById(R.id.search_text)).setText(text);
        r.findViewById(R.id.search_button).performClick();
        // No dialog may exist right after the click, so the places arrive only after the click
        // returns; the wait then polls until their dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void searchedPlaceIsChosenAndRoutedTo() throws Exception {
        startMainAt(49.4036, 8.6757);
        ActivityController<RoutingActivity> routing = openRouting();

        AlertDialog info = search(routing.get(), "xyz");
        // A query matching no place still opens a dialog, but with a message only, and the routing
        // screen stays open.
        assertEquals(routing.get().getString(R.string.geo_choose_message), shadowOf(info).getMessage());
        assertFalse(routing.get().isFinishing());

        AlertDialog choice = search(routing.get(), "schloss");
        CharSequence[] items = shadowOf(choice).getItems();
        assertEquals(2, items.length);
        assertEquals("Heidelberger Schloss, Heidelberg", items[0].toString());
        // Two places share one label, so the target asserted below shows the pick is kept by
        // position, not by text.
        assertEquals(items[0].toString(), items[1].toString());
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued on the main looper so the result is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(routing.get()).getResultCode());
        GeoCoordinate target = (GeoCoordinate) shadowOf(routing.get()).getResultIntent().getSerializableExtra("target");
        assertEquals(new PointOfInterest(49.4106, 8.7153, "Heidelberger Schloss, Heidelberg"), target);

        returnFromRouting(routing);
        RoutePoint[] route = routeShown(null);
        assertEquals("Kurfürsten-Anlage", route[0].getDescription());
        assertEquals(new GeoCoordinate(49.4106, 8.7153), route[route.length - 1].getLocation());
    }

    @Test
    public void confirmingWithoutAChoiceCancels() throws Exception {
        startMainAt(49.4036, 8.6757);
        ActivityController<RoutingActivity> routing = openRouting();
        AlertDialog choice = search(routing.get(), "schloss");
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A fresh search dialog confirmed without a pick must cancel, so the item chosen in the
        // dismissed dialog does not carry over.
        search(routing.get(), "schloss").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(routing.get()).getResultCode());
    }

    @Test
    public void arrowTakesRoutesOfAnyLengthAndSeesItsTarget() throws Exception {
        startMain();
        FlatArrow arrow = FlatArrow.getInstance(main.get());
        // An empty route must be accepted without an exception, since nothing is asserted for it.
        arrow.setRoute(new RoutePoint[0]);
        GeoCoordinate street = new GeoCoordinate(49.4108, 8.7083);
        arrow.setRoute(new RoutePoint[] {new RoutePoint(street, "Hauptstraße", 0)});
        assertEquals(0, (int) field(arrow, "next"));
        // Delta 0 requires the copy constructor to keep the coordinates exactly.
        assertEquals(0, street.distanceTo(new GeoCoordinate(street)), 0);
    }

    @Test
    public void failedRoutingKeepsTheRouteAndMenuReroutesOrStops() throws Exception {
        startMain();
        // Restarting before any target exists is checked only by not throwing.
        shadowOf(main.get()).clickMenuItem(R.id.restart_routing);
        moveTo(49.4094, 8.6929);
        shadowOf(main.get()).clickMenuItem(R.id.start_routing);
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("target", new GeoCoordinate(49.4139, 8.7101));
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, answer);
        RoutePoint[] first = routeShown(null);

        // From here the routing server refuses connections, so the restart below must fail.
        NutiteqRouting.server = deadServer();
        ShadowLog.clear();
        shadowOf(main.get()).clickMenuItem(R.id.restart_routing);
        waitFor(() -> ShadowLog.getLogsForTag("GuideMe").stream().anyMatch(l -> l.msg.contains("routing failed")));
        // == compares identity, so the map must still hold the very array of the first route after
        // the failure.
        assertTrue(first == field(NutiteqWrapper.getInstance(main.get()), "route"));

        NutiteqRouting.server = stub.url();
        shadowOf(main.get()).clickMenuItem(R.id.restart_routing);
        RoutePoint[] again = routeShown(first);
        // Rerouting after the server is back must end at the same target as the first route.
        assertEquals(first[first.length - 1].getLocation(), again[again.length - 1].getLocation());

        shadowOf(main.get()).clickMenuItem(R.id.stop_routing);
        assertNull(field(NutiteqWrapper.getInstance(main.get()), "route"));
        assertNull(field(FlatArrow.getInstance(main.get()), "route"));
        PersonalLocation persloc = field(main.get(), "persloc");
        assertNull(persloc.getRoute());
        // Restarting after stop, with no route left, is again checked only by not throwing.
        shadowOf(main.get()).clickMenuItem(R.id.restart_routing);
    }

    private static String deadServer() throws Exception {
        // Binding port 0 gets a free port, and try-with-resources closes the socket before
        // returning, so nothing listens at the URL.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    public void servicesThatAreDownGiveAnErrorOrNothing() throws Exception {
        NutiteqRouting.server = deadServer();
        OSMGeoCoding.server = NutiteqRouting.server;
        WikipediaPOIProvider.server = NutiteqRouting.server + "/%s";
        GeoCoordinate here = new GeoCoordinate(49.4094, 8.6929);
        // AtomicInteger carries the error code from whatever thread calls onError to the waiting
        // test thread.
        AtomicInteger error = new AtomicInteger();
        new NutiteqRouting().calculateRoute(new RoutingListener() {
            public void onRouteCalculated(RoutePoint[] route) {
            }

            public void onError(int code) {
                error.set(code);
            }
        }, here, new GeoCoordinate(49.4106, 8.7153));
        // Routing must report the refused connection through onError with ERROR_CONNECTION.
        waitFor(() -> error.get() == NutiteqRouting.ERROR_CONNECTION);
        // Geocoding and the Wikipedia provider must answer a dead service with empty arrays rather
        // than an exception.
        assertEquals(0, new OSMGeoCoding().findNear("Schloss", here, 20000).length);
        assertEquals(0, new WikipediaPOIProvider().receivePOIs(here, 5000, "de").length);

        startMain();
        moveTo(49.4094, 8.6929);
        waitFor(() -> ShadowLog.getLogsForTag("GuideMe").stream().anyMatch(l -> l.msg.contains("WikipediaPOIProvider failed")));
        // After the logged Wikipedia failure the main window must still be shown.
        assertTrue(main.get().getWindow().getDecorView().isShown());
    }
}
