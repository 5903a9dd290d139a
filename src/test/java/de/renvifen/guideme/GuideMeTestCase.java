package de.renvifen.guideme;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import de.renvifen.guideme.data.PersonalLocation;
import de.renvifen.guideme.main.MainActivity;
import de.renvifen.guideme.main.RoutingActivity;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.pois.wikipedia.WikipediaPOIProvider;
import de.renvifen.guideme.routing.nutiteq.NutiteqRouting;
import de.renvifen.guideme.routing.osm.OSMGeoCoding;
import de.renvifen.guideme.stubs.GeocoderShadow;
import de.renvifen.guideme.stubs.StubServer;
import de.renvifen.guideme.util.RoutePoint;
import de.renvifen.guideme.view.CameraSurface;
import de.renvifen.guideme.view.FlatArrow;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app as the launcher starts it, with its services pointed at the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public abstract class GuideMeTestCase {
    protected static StubServer stub;
    protected ActivityController<MainActivity> main;
    private Intent routingRequest;

    @Before
    public void pointAtStubs() throws Exception {
        freshProcess();
        if (stub == null)
            stub = new StubServer();
        NutiteqRouting.server = stub.url();
        OSMGeoCoding.server = stub.url();
        WikipediaPOIProvider.server = stub.url() + "/%s";
    }

    /** As in a new process, the shared views of an earlier start are gone. */
    protected static void freshProcess() throws Exception {
        for (Class<?> shared : new Class<?>[] {NutiteqWrapper.class, FlatArrow.class, CameraSurface.class}) {
            Field instance = shared.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts MainActivity and waits until its PersonalLocation thread listens for sensor updates. */
    protected MainActivity startMain() throws Exception {
        ShadowSensorManager sensors = shadowOf(sensorManager());
        if (sensors.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty())
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // As on a device, PersonalLocation's thread is running before the screen resumes.
        main = Robolectric.buildActivity(MainActivity.class).create();
        PersonalLocation persloc = field(main.get(), "persloc");
        waitFor(() -> field(persloc, "listener") != null && shadowOf(sensorManager()).hasListener(field(persloc, "listener")));
        main.start().postCreate(null).resume().visible();
        return main.get();
    }

    /** Starts MainActivity and waits until a fix at lat, lon centres its map. */
    protected MainActivity startMainAt(double lat, double lon) throws Exception {
        startMain();
        moveTo(lat, lon);
        waitFor(() -> NutiteqWrapper.getInstance(main.get()).getCenter().getLatitude() == lat);
        return main.get();
    }

    /** Ends the activity, as the system would, and waits for PersonalLocation's thread to end. */
    @After
    public void endMain() throws Exception {
        if (main == null)
            return;
        PersonalLocation persloc = field(main.get(), "persloc");
        main.pause().stop().destroy();
        persloc.handler.getLooper().getThread().join(5000);
        main = null;
    }

    protected LocationManager locationManager() {
        return (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
    }

    protected SensorManager sensorManager() {
        return (SensorManager) (main == null ? org.robolectric.RuntimeEnvironment.getApplication() : main.get())
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /** A fix from the GPS stand-in. */
    protected void moveTo(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(l);
    }

    /** An event of the orientation sensor stand-in: heading, pitch and roll in degrees. */
    protected void turn(float heading, float pitch, float roll) {
        Sensor s = sensorManager().getDefaultSensor(Sensor.TYPE_ORIENTATION);
        SensorEvent e = SensorEventBuilder.newBuilder(s, new float[] {heading, pitch, roll}).setTimestamp(1).build();
        shadowOf(sensorManager()).sendSensorEventToListeners(e);
    }

    /** Opens RoutingActivity as the options menu's "route" item does, and returns its controller. */
    protected ActivityController<RoutingActivity> openRouting() {
        shadowOf(main.get()).clickMenuItem(R.id.start_routing);
        routingRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        return Robolectric.buildActivity(RoutingActivity.class, routingRequest).setup();
    }

    /** Hands RoutingActivity's result back to MainActivity, which comes to the front again. */
    protected void returnFromRouting(ActivityController<RoutingActivity> routing) {
        routing.pause();
        shadowOf(main.get()).receiveResult(routingRequest, shadowOf(routing.get()).getResultCode(),
                shadowOf(routing.get()).getResultIntent());
        main.resume();
    }

    /** Waits until a route other than old is shown by the map and the arrow, and returns it. */
    protected RoutePoint[] routeShown(RoutePoint[] old) throws Exception {
        waitFor(() -> field(NutiteqWrapper.getInstance(main.get()), "route") != old);
        RoutePoint[] route = field(NutiteqWrapper.getInstance(main.get()), "route");
        assertSame(route, field(FlatArrow.getInstance(main.get()), "route"));
        return route;
    }

    /** A tap, or with dx or dy a drag, on a view, made of real touch events. */
    protected static void touch(View v, float x, float y, float dx, float dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Lets the main looper run until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
