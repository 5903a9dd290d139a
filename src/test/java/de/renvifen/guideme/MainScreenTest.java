/*
 * Drives MainActivity through the helpers of GuideMeTestCase. Each test starts the activity, feeds
 * it menu clicks, preference changes or sensor events, and checks the views, preferences and
 * shared instances that result. Orientation events reach the app through PersonalLocation's own
 * thread, so results that depend on them are awaited with waitFor rather than asserted at once.
 * The tests cover a restart, missing location providers, the preference screen, the wake lock, the
 * camera surface's lifecycle and the ids in R.
 */
package de.renvifen.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import de.renvifen.guideme.data.PersonalLocation;
import de.renvifen.guideme.main.MainActivity;
import de.renvifen.guideme.main.PreferenceActivity;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.view.CameraSurface;
import de.renvifen.guideme.view.CombinationView;
import de.renvifen.guideme.view.FlatArrow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

public class MainScreenTest extends GuideMeTestCase {

    @Test
    public void startShowsCameraMapAndIconsAgainAfterAnEnd() throws Exception {
        // Starting again after endMain, without clearing the shared instances, checks that the
        // views left over from the first run attach to the new activity.
        startMain();
        endMain();
        MainActivity a = startMain();
        CombinationView cv = field(a, "cv");
        View cam = field(a, "cam"), map = field(a, "map");
        assertTrue(cv.isShown() && cam.isShown() && map.isShown());
        assertTrue(NutiteqWrapper.getInstance(a).getView().isShown());
        assertTrue(CameraSurface.getInstance(a).isShown());
        // The shared arrow must belong to the new activity's combined view and context, not to the
        // ended ones.
        assertSame(cv, FlatArrow.getInstance(a).getParent());
        assertSame(a, FlatArrow.getInstance(a).getContext());
    }

    @Test
    public void startsWithoutALocationProvider() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider is disabled before the start; the test only requires the window to be
        // shown without a crash.
        for (String provider : lm.getAllProviders())
            shadowOf(lm).setProviderEnabled(provider, false);
        assertTrue(startMain().getWindow().getDecorView().isShown());
    }

    private static int tint(ImageView icon) {
        // Reads the colour of the icon's PorterDuffColorFilter; an icon with no filter or a
        // different kind of filter makes the test throw.
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor();
    }

    @Test
    public void iconsToggleCameraAndMapAndKeepTheirState() throws Exception {
        MainActivity a = startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        CombinationView cv = field(a, "cv");
        ImageView cam = field(a, "cam"), map = field(a, "map");
        int on = a.getResources().getColor(R.color.on_tint), off = a.getResources().getColor(R.color.off_tint);
        assertEquals(on, tint(cam));

        cam.performClick();
        // The default is true, so a false result can only come from the stored value.
        assertFalse(prefs.getBoolean(a.getString(R.string.pref_key_cam), true));
        assertEquals(off, tint(cam));
        View reality = field(cv, "cam");
        turn(0, 0, 50);
        waitFor(() -> reality.getVisibility() == View.INVISIBLE);

        map.performClick();
        assertFalse(prefs.getBoolean(a.getString(R.string.pref_key_map), true));
        assertEquals(off, tint(map));
        View mapView = NutiteqWrapper.getInstance(a).getView();
        turn(0, 0, 60);
        waitFor(() -> mapView.getVisibility() == View.INVISIBLE);

        // After pause and resume, both icons must still show the off tint and the combined view
        // must keep both parts deactivated.
        main.pause().resume();
        assertEquals(off, tint(cam));
        assertEquals(off, tint(map));
        assertFalse(cv.isCamActivated() || cv.isMapActivated());

        cam.performClick();
        // The default is false here, so true proves the write.
        assertTrue(prefs.getBoolean(a.getString(R.string.pref_key_cam), false));
        assertEquals(on, tint(cam));
        turn(0, 0, 80);
        waitFor(() -> reality.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tiltSharesTheScreenAndHeadingTurnsMapAndArrow() throws Exception {
        MainActivity a = startMain();
        CombinationView cv = field(a, "cv");
        View reality = field(cv, "cam");
        View mapView = NutiteqWrapper.getInstance(a).getView();
        // Counts the messages PersonalLocation sends to an extra movement handler on the main
        // looper.
        AtomicInteger heard = new AtomicInteger();
        ((PersonalLocation) field(a, "persloc")).addMovementHandler(new Handler(Looper.getMainLooper(), m -> heard.incrementAndGet() > 0));

        // Roll 10 shows only the map, placed at the top of the view (y 0).
        turn(0, 0, 10);
        waitFor(() -> reality.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(0, ((AbsoluteLayout.LayoutParams) mapView.getLayoutParams()).y);

        // Roll 80 shows only the camera.
        turn(0, 0, 80);
        waitFor(() -> mapView.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, reality.getVisibility());

        // Roll 47.5 shows camera and map together, and heading 100 is sent along with it.
        turn(100, 0, 47.5f);
        waitFor(() -> mapView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reality.getVisibility());
        assertTrue(cv.getHeight() > 0);
        // Mirrors the int truncation: for a height of 801, 801 - (int) 400.5 = 801 - 400 = 401.
        assertEquals(cv.getHeight() - (int) (cv.getHeight() * 0.5f), ((AbsoluteLayout.LayoutParams) mapView.getLayoutParams()).y);
        assertEquals(100f, (Float) field(NutiteqWrapper.getInstance(a), "heading"), 0);
        // The arrow stores 190, 90 more than the heading the map received unchanged.
        assertEquals(190f, (Float) field(FlatArrow.getInstance(a), "viewAngle"), 0);
        // At least one movement message arrived for each of the three events.
        assertTrue(heard.get() >= 3);
    }

    @Test
    public void preferencesShowAllAndTheLanguageReachesPersonalLocation() throws Exception {
        MainActivity a = startMain();
        shadowOf(a).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        // The activity started from the menu is only recorded, so the PreferenceActivity is built
        // here from that intent.
        PreferenceActivity p = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        assertEquals(5, p.getPreferenceScreen().getPreferenceCount());

        ListPreference lang = (ListPreference) p.findPreference(a.getString(R.string.pref_key_lang));
        lang.performClick(p.getPreferenceScreen());
        // Item 1 of the language list has the value "en", as the next assertions require.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the dialog's own dismiss, which it posts to a decor view that Robolectric does not run
        lang.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", lang.getValue());
        // The choice reaches the static field before MainActivity resumes, and the resume must not
        // overwrite it.
        assertEquals("en", PersonalLocation.preferred_language);
        p.finish();
        main.resume();
        assertEquals("en", PersonalLocation.preferred_language);
    }

    @Test
    public void wakeLockFollowsTheScreenPreference() throws Exception {
        MainActivity a = startMain();
        // The lock is held while resumed and released on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        main.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // commit writes synchronously, so the following resume reads the new value.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(a.getString(R.string.pref_key_screen), false).commit();
        main.resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cameraPreviewsWhileTheSurfaceLives() throws Exception {
        MainActivity a = startMain();
        CameraSurface surface = CameraSurface.getInstance(a);
        SurfaceHolder holder = surface.getHolder();
        // No real surface exists, so the test calls each registered callback itself.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        Camera camera = field(surface, "camera");
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        // The preview starts with surfaceChanged, after surfaceCreated has set the display.
        surface.surfaceChanged(holder, 0, 320, 240);
        assertTrue(shadowOf(camera).isPreviewing());
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceDestroyed(holder);
        // Destroying the surface must release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void everyIdOfRNamesItsResource() throws Exception {
        Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        // Each nested class of R, such as drawable or string, is one resource type; each of its
        // fields must resolve to an entry of the same name and type.
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                assertEquals(f.getName(), res.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
            }
        }
    }
}
