/*
 * Robolectric tests of live recording: the activity flow from a named free ride through pause,
 * resume and stop to the saved ride with its place names, and TrackingService's filtering of GPS
 * fixes when driven by intents alone. The Driver.Places shadow supplies locality answers from its
 * map. Notification 42 is read to follow the service's status text.
 */
package fr.bravetia.app;

import static fr.bravetia.app.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Driver.Places.class)
public class RideTest {
    /**
     * Text of the service's notification, id 42, read through the shadow NotificationManager.
     */
    private static String notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(42).extras.getCharSequence("android.text").toString();
    }

    @Test public void freeRideIsRecordedPausedAndSavedWithItsPlaces() throws Exception {
        // Locality answers the shadow gives; the saved ride's start and end places must match
        // them.
        Places.localities.put(0.0, "Grenoble"); Places.localities.put(45.0005, "Voiron");
        MainActivity activity = launch(true);
        click(activity, "＋  NOUVEAU TRAJET");
        field(activity.getWindow().getDecorView()).setText("  Col du matin ");
        click(activity, "DÉMARRER UNE SORTIE LIBRE");
        // Delivers the start intent the activity sent to the service.
        ServiceController<TrackingService> service = startService(null);
        assertEquals("Recherche du GPS…", notification());
        // Third argument is speed in m/s and fourth accuracy in metres: 5 m/s is shown as 18,0
        // km/h.
        gps(45.0, 5.0, 5, 10, activity, service.get());
        pass(5);
        // 0.001° of latitude is about 111 m, shown as 0,11 km.
        gps(45.001, 5.0, 5, 10, activity, service.get());
        assertEquals("0,11 km", text(activity, "0,11"));
        assertEquals("18,0", text(activity, "18"));
        assertEquals("00:00:05", text(activity, "00:00:05"));
        assertEquals("18,0 km/h • 0,11 km", notification());

        click(activity, "PAUSE");
        // The pause button sends an intent; startService delivers it to the running service.
        startService(service);
        text(activity, "REPRENDRE");
        String paused = text(activity, "00:00:0");
        // While paused the clock must not move over 30 s.
        pass(30);
        assertEquals(paused, text(activity, "00:00:0"));
        click(activity, "REPRENDRE");
        startService(service);
        pass(5);
        // 5 s before the pause plus 5 s after gives 9 or 10 s, depending on rounding.
        assertTrue(text(activity, "00:00:").matches("00:00:(09|10)"));

        click(activity, "TERMINER");
        startService(service);
        assertEquals("Sortie enregistrée", ShadowToast.getTextOfLatestToast());
        text(activity, "＋  NOUVEAU TRAJET");
        assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42));
        RideDatabase database = new RideDatabase(app());
        long id = database.rides().get(0).id;
        // The place lookup finishes after the save, so wait until the end place is filled.
        until(5, () -> !database.ride(id).endPlace.isEmpty());
        Ride ride = database.ride(id);
        assertEquals("Col du matin", ride.name);
        assertEquals(111, ride.distanceM, 1);
        // 10 s: the 30 s pause is not counted.
        assertEquals(10_000, ride.durationMs, 100);
        assertEquals(2, database.points(ride.id).size());
        assertEquals("Grenoble", ride.startPlace);
        assertEquals("Voiron", ride.endPlace);
        assertTrue(app().getSharedPreferences("google", Context.MODE_PRIVATE).getBoolean("pending_backup", false));
    }

    /**
     * Wraps an action in an explicit intent to TrackingService, with no activity involved.
     */
    private static void send(ServiceController<TrackingService> service, String action) {
        Driver.send(service, new Intent(app(), TrackingService.class).setAction(action));
    }

    @Test public void serviceDropsBadFixesAndJumpsAndCountsNoPause() {
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, null).create();
        // Granted before ACTION_START since no activity asks for the permission here.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        send(service, TrackingService.ACTION_START);
        TrackingService tracking = service.get();
        gps(45.0, 5.0, 5, 10, tracking); pass(5);
        gps(45.0009, 5.0, 5, 10, tracking); pass(1);       // 100 m
        gps(45.002, 5.0, 5, -1, tracking); pass(1);        // no accuracy: dropped
        gps(45.002, 5.0, 5, 41, tracking); pass(1);        // worse than 40 m: dropped
        // The point is stored, but the 1.1 km jump adds no distance.
        gps(45.0109, 5.0, 5, 10, tracking); pass(1);       // a 1.1 km jump: kept, not counted
        send(service, TrackingService.ACTION_PAUSE); pass(60);
        gps(45.05, 5.0, 5, 10, tracking); pass(1);         // paused: dropped
        send(service, TrackingService.ACTION_PAUSE);
        // The second pause action resumed recording; this fix is not joined to the point before
        // the pause.
        gps(45.0118, 5.0, 5, 10, tracking); pass(2);       // first fix after the pause: not joined
        gps(45.0127, 5.0, 5, 10, tracking);                // 100 m
        send(service, TrackingService.ACTION_STOP);
        RideDatabase database = new RideDatabase(app());
        Ride ride = database.rides().get(0);
        List<TrackPoint> points = database.points(ride.id);
        // Kept fixes: 45.0, 45.0009, 45.0109, 45.0118 and 45.0127; index 2 is the jump point.
        assertEquals(5, points.size());
        assertEquals(45.0109, points.get(2).latitude, 1e-9);
        // Two 100 m segments; the jump and the pause gap add nothing.
        assertEquals(200, ride.distanceM, 1);
        // 5 + 1 + 1 + 1 + 1 s before the pause plus 2 s after; the 61 s paused are excluded.
        assertEquals(11_000, ride.durationMs, 100);
        // 0.2 km over 11 s ≈ 65.5 km/h.
        assertEquals(0.2 / (11 / 3600.0), ride.avgSpeedKmh, 0.5);
        assertEquals(18, ride.maxSpeedKmh, 0.01);
        // No name was given, so the default name is used.
        assertTrue(ride.name.startsWith("Sortie vélo"));
    }
}
