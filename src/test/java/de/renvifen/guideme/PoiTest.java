/*
 * Robolectric tests of points of interest fetched near the device position. The same places must
 * reach the map wrapper's pois array and the camera view's pois map, and a view in the camera
 * shows a toast on tap and a two-item menu on long press. Further tests switch the wiki language
 * through the language preference and check that, with persistence on, the route end and position
 * survive ending the activity and a fresh process.
 */
package de.renvifen.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import de.renvifen.guideme.main.MainActivity;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.util.GeoCoordinate;
import de.renvifen.guideme.util.POI;
import de.renvifen.guideme.util.RoutePoint;
import de.renvifen.guideme.view.CombinationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class PoiTest extends GuideMeTestCase {

    /** Looks east from Bismarckplatz with the camera up, and waits for the castle's view in it. */
    private View castleInView(MainActivity a) throws Exception {
        turn(358, 0, 50);
        moveTo(49.4094, 8.6929);
        View reality = field((CombinationView) field(a, "cv"), "cam");
        Map<POI, View> pois = field(reality, "pois");
        // The wait requires not just an entry for the castle but one whose view has the camera
        // view as its parent, so the returned view is one that is actually attached.
        waitFor(() -> pois.entrySet().stream().anyMatch(e -> e.getKey().getDescription().equals("Heidelberger Schloss")
                && e.getValue().getParent() == reality));
        // get() relies on the wait above having seen the castle entry.
        return pois.entrySet().stream().filter(e -> e.getKey().getDescription().equals("Heidelberger Schloss"))
                .findFirst().get().getValue();
    }

    private static POI[] mapPois(MainActivity a) throws Exception {
        return field(NutiteqWrapper.getInstance(a), "pois");
    }

    @Test
    public void nearbyPoisReachMapAndCameraAndATapNamesThem() throws Exception {
        MainActivity a = startMain();
        View castle = castleInView(a);
        // The exact count of 13 ties this test to the places of stubs/heidelberg.json around this
        // position.
        assertEquals(13, mapPois(a).length);
        castle.performClick();
        assertEquals("Heidelberger Schloss", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuOpensTheArticleOrRoutesToThePoi() throws Exception {
        MainActivity a = startMain();
        View castle = castleInView(a);
        assertTrue(castle.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The article address keeps the stub's base URL and the language de, with the title's
        // space written as an underscore.
        assertEquals(stub.url() + "/de/wiki/Heidelberger_Schloss", web.getDataString());

        // A fresh long press opens a new menu, from which the second item starts routing to the
        // castle.
        assertTrue(castle.performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        RoutePoint[] route = routeShown(null);
        assertEquals(new GeoCoordinate(49.4106, 8.7153), route[route.length - 1].getLocation());
    }

    @Test
    public void theLanguagePreferenceChoosesTheWikipedia() throws Exception {
        // commit() writes synchronously, unlike apply(), so the preference is in place before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("language", "en").commit();
        MainActivity a = startMain();
        moveTo(49.4094, 8.6929);
        waitFor(() -> mapPois(a).length == 13);
        // With language en the castle must appear under its English title.
        assertTrue(java.util.Arrays.stream(mapPois(a)).anyMatch(p -> p.getDescription().equals("Heidelberg Castle")));
    }

    @Test
    public void persistenceKeepsPositionRouteAndPoisAcrossStarts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("persistence", true).commit();
        MainActivity a = startMain();
        View castle = castleInView(a);
        castle.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        RoutePoint[] route = routeShown(null);
        endMain();
        freshProcess();

        MainActivity b = startMain();
        waitFor(() -> mapPois(b).length == 13);
        RoutePoint[] loaded = routeShown(null);
        assertEquals(route.length, loaded.length);
        assertEquals(route[route.length - 1], loaded[loaded.length - 1]);
        GeoCoordinate position = field(NutiteqWrapper.getInstance(b), "position");
        // The position kept is the last one given by moveTo inside castleInView, 49.4094, 8.6929.
        assertEquals(new GeoCoordinate(49.4094, 8.6929), position);
    }
}
