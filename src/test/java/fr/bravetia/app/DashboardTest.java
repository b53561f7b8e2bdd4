/*
 * Robolectric tests of the main screen, each on a fresh MainActivity started through Driver. They
 * check the first-launch texts and permission request, how live GPS fixes move the position marker
 * and set the speed and GPS readouts, map recentring and compass orientation, and two back presses
 * from the rides list.
 */
package fr.bravetia.app;

import static fr.bravetia.app.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test public void launcherOpensTheDashboardAndAsksForLocationAndNotifications() {
        // With launch(false) nothing is granted, so the activity has to ask. The last request must
        // list fine location, then notifications, in that order.
        MainActivity activity = launch(false);
        List<String> texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("≡  SORTIES", "0.0", "○ GPS PRÊT", "◎", "↑", "＋  NOUVEAU TRAJET", "v0.2.10-beta")));
        assertNotNull(map(activity.getWindow().getDecorView()));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked));
    }

    @Test public void liveFixesMoveTheMarkerAndSetSpeedAndGpsWithRecenterAndCompass() {
        MainActivity activity = launch(true);
        // The arguments are speed in m/s and accuracy in metres. 5 m/s × 3.6 = 18 km/h, shown with
        // a French decimal comma as 18,0.
        gps(45.0, 5.0, 5, 10, activity);
        Marker position = marker(activity, "Ma position");
        assertEquals(45.0, position.getPosition().getLatitude(), 1e-9);
        assertEquals("18,0", text(activity, "18"));
        text(activity, "● GPS précis");
        // Advances the main looper clock one second, so the next fix arrives later than this one.
        pass(1);
        gps(45.0, 5.001, 0, 60, activity); // a bad fix: still shown, GPS only "active"
        text(activity, "● GPS actif");
        assertEquals("0,0", text(activity, "0,"));
        gps(46.0, 5.0, 5, 100, activity); // worse than 80 m: ignored
        assertEquals(5.001, position.getPosition().getLongitude(), 1e-9);

        MapView map = map(activity.getWindow().getDecorView());
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(44.0, 4.0));
        click(activity, "Recentrer la carte sur ma position");
        assertEquals(45.0, map.getMapCenter().getLatitude(), 1e-4);
        // Recentring also sets zoom 16.5, not just the centre.
        assertEquals(16.5, map.getZoomLevelDouble(), 1e-9);

        View compass = find(activity.getWindow().getDecorView(), "↑"); // heading east since the second fix
        compass.performClick(); idle();
        assertEquals("Carte orientée selon votre direction", ShadowToast.getTextOfLatestToast());
        // Heading east is 90°. The map turns by −90° so the heading points up, and (−90 + 360) %
        // 360 = 270. The compass glyph rotates by the same −90°.
        assertEquals(270f, (map.getMapOrientation() + 360) % 360, 1f);
        assertEquals(-90f, compass.getRotation(), 1f);
        compass.performClick(); idle();
        assertEquals(0f, map.getMapOrientation(), 0.01f);
        assertEquals("Nord en haut", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backReturnsToTheDashboardThenLeaves() {
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        text(activity, "MES SORTIES");
        // The first back press closes the history and keeps the activity. The second one finishes
        // it.
        activity.onBackPressed(); idle();
        text(activity, "＋  NOUVEAU TRAJET");
        assertFalse(activity.isFinishing());
        activity.onBackPressed(); idle();
        assertTrue(activity.isFinishing());
    }
}
