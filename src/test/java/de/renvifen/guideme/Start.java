package de.renvifen.guideme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.renvifen.guideme.main.MainActivity;
import de.renvifen.guideme.pois.wikipedia.WikipediaPOIProvider;
import de.renvifen.guideme.routing.nutiteq.NutiteqRouting;
import de.renvifen.guideme.routing.osm.OSMGeoCoding;
import de.renvifen.guideme.stubs.GeocoderShadow;
import de.renvifen.guideme.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as the launcher would, with its services pointed at the
 * stand-ins of stubs/: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StubServer stub = new StubServer();
        NutiteqRouting.server = stub.url();
        OSMGeoCoding.server = stub.url();
        WikipediaPOIProvider.server = stub.url() + "/%s";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        main.pause().stop().destroy();
        stub.stop();
    }
}
