package de.renvifen.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import de.renvifen.guideme.main.MainActivity;
import de.renvifen.guideme.map.nutiteq.NutiteqWrapper;
import de.renvifen.guideme.view.CameraSurface;
import de.renvifen.guideme.view.CombinationView;
import de.renvifen.guideme.view.FlatArrow;

import org.junit.Test;

public class MainScreenTest extends GuideMeTestCase {

    @Test
    public void startShowsCameraMapAndIcons() throws Exception {
        MainActivity a = startMain();
        CombinationView cv = field(a, "cv");
        View cam = field(a, "cam"), map = field(a, "map");
        assertTrue(cv.isShown() && cam.isShown() && map.isShown());
        assertTrue(NutiteqWrapper.getInstance(a).getView().isShown());
        assertTrue(CameraSurface.getInstance(a).isShown());
        assertTrue(FlatArrow.getInstance(a).getParent() == cv);
    }
}
