package de.renvifen.guideme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.renvifen.guideme.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as the launcher would, with its services pointed at the
 * stand-ins of stubs/, lets it run a moment and ends it through pause, stop and destroy:
 * mvn test -Dtest=Start
 */
public class Start extends GuideMeTestCase {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
