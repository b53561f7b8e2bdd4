/*
 * Tests rides relaunched from the history as guided routes and as ghost races. Routes are L-shaped
 * tracks built from 30 m steps and saved with saveRide, then relaunched through the card menu and
 * ghost chooser. The service is started with the intent the app asked for, and each GPS fix goes
 * to both the activity and the service. The tests check turn instructions, the distance display
 * cycle, the ghost gap and marker, and the broadcast extras. The last test checks how RoutePlan
 * derives turns.
 */
package fr.bravetia.app;

import static fr.bravetia.app.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GhostRouteTest {
    /**
     * LAT_STEP is 30 m in degrees at 111,320 m per degree, about 2.695e-4°. LON_STEP divides it by
     * cos 45° ≈ 0.7071, about 3.811e-4°, so east steps are also about 30 m.
     */
    private static final double LAT = 45.0, LON = 5.0, LAT_STEP = 30 / 111_320.0, LON_STEP = LAT_STEP / Math.cos(Math.toRadians(LAT));

    /** 30 m steps from (LAT, LON): east, then north. */
    private static double[] east(int eastSteps, int northSteps) {
        // Holds eastSteps + northSteps + 1 points as lat, lon pairs. east(10, 10) gives 21 points
        // in 42 doubles, with the corner at point 10.
        double[] latLon = new double[2 * (eastSteps + northSteps + 1)];
        for (int i = 0; i <= eastSteps + northSteps; i++) {
            // Up to eastSteps only the longitude grows, and after that only the latitude. For
            // east(10, 10) at i = 12: latitude LAT + 2·LAT_STEP, longitude LON + 10·LON_STEP.
            latLon[2 * i] = LAT + Math.max(0, i - eastSteps) * LAT_STEP;
            latLon[2 * i + 1] = LON + Math.min(i, eastSteps) * LON_STEP;
        }
        return latLon;
    }

    private static MainActivity relaunch(String name) {
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        // Menu item 1 opens the ghost chooser, and the item at index 0 is the first attempt
        // listed.
        menu(activity, name, 1);
        assertEquals("Choisir le fantôme", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0); idle();
        return activity;
    }

    @Test public void relaunchedRideGuidesTurnByTurnAndCyclesTheDistance() {
        saveRide("Boucle", 1_700_000_000_000L, 600_000, 600, east(10, 10));
        MainActivity activity = relaunch("Boucle");
        assertEquals("Boucle", field(activity.getWindow().getDecorView()).getText().toString());
        text(activity, "✓ Boucle enregistrée  •  0,6 km");
        click(activity, "LANCER CE TRAJET");
        ServiceController<TrackingService> service = startService(null);
        assertEquals("↑  Suivez l’itinéraire", text(activity, "↑  Suivez"));
        gps(LAT, LON, 5, 5, activity, service.get());
        // 240 m is 8 × 30 m from point 0 to shape index 8, where RoutePlan places the left turn.
        assertEquals("↰  Tournez à gauche  •  dans 240 m", text(activity, "↰"));
        assertEquals("Ensuite : ↰  Tournez à gauche", text(activity, "Ensuite")); // the corner is seen twice
        pass(5);
        double[] route = east(10, 10);
        // route[24] and route[25] are point 12, since pairs sit at 2i and 2i + 1.
        gps(route[24], route[25], 5, 5, activity, service.get()); // point 12, past the turn
        // Point 12 to the last point, 20, is 8 steps × 30 m = 240 m.
        assertEquals("⚑  Vous êtes arrivé  •  dans 240 m", text(activity, "⚑"));
        text(activity, "Dernière instruction");
        click(activity, "≡  SORTIES"); // Back from the history mid-ride keeps the route
        activity.onBackPressed(); idle();
        assertEquals("⚑  Vous êtes arrivé  •  dans 240 m", text(activity, "⚑"));

        cycleDistance(activity);
        assertEquals("0,24 km", text(activity, "0,24"));
        text(activity, "DISTANCE RESTANTE  ↻");
        cycleDistance(activity);
        assertEquals("0,00 / 0,60 km", text(activity, "0,00 /")); // the jump from the start is not counted
        cycleDistance(activity);
        text(activity, "DISTANCE PARCOURUE  ↻");
    }

    @Test public void ghostRaceShowsTheGapAndTheGhost() {
        saveRide("Boucle", 1_700_000_000_000L, 900_000, 900, east(15, 15));
        // The chooser lists the 600 s attempt before the 900 s one, so index 0 picks the ride
        // matching east(10, 10).
        saveRide("Boucle", 1_700_100_000_000L, 600_000, 600, east(10, 10));
        MainActivity activity = relaunch("Boucle"); // the fastest attempt comes first
        click(activity, "LANCER CE TRAJET");
        ServiceController<TrackingService> service = startService(null);
        double[] route = east(10, 10);
        // Eleven fixes at points 0 to 10, 15 s apart: 300 m in 10 × 15 = 150 s. No wait follows
        // the last fix.
        for (int i = 0; i <= 10; i++) { gps(route[2 * i], route[2 * i + 1], 5, 5, activity, service.get()); pass(i < 10 ? 15 : 0); }
        // 300 m in 150 s: the ghost needed 300 s for them.
        assertEquals("👻 Boucle • 00:10:00\n▲ 02:30 d’avance", text(activity, "👻"));
        GeoPoint ghost = marker(activity, "👻 Boucle").getPosition();
        // 150 s of the ghost's 600 s is a quarter, so point 5 of 20, at route[10] and route[11].
        assertEquals(route[10], ghost.getLatitude(), 1e-9); // a quarter of its time: point 5 of 20
        assertEquals(route[11], ghost.getLongitude(), 1e-9);
    }

    private static Intent lastUpdate() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test public void ghostGapAndPositionFollowTimeAndDistanceShares() {
        long ghostId = saveRide("Boucle", 1_700_000_000_000L, 600_000, 600, east(10, 10));
        // Builds the service without an activity and sends ACTION_START with the source ride id by
        // hand, so only the broadcasts are checked.
        ServiceController<TrackingService> service = org.robolectric.Robolectric.buildService(TrackingService.class, null).create();
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        send(service, new Intent(app(), TrackingService.class).setAction(TrackingService.ACTION_START).putExtra(TrackingService.EXTRA_SOURCE_RIDE_ID, ghostId));
        // Before any fix the gap is 0.
        assertEquals(0, lastUpdate().getLongExtra("ghostDelta", -1));
        double[] route = east(10, 10);
        gps(route[0], route[1], 5, 5, service.get());
        pass(100);
        gps(route[2], route[3], 5, 5, service.get()); // 30 m in 100 s: the ghost needed 30 s
        // 100 s elapsed minus the ghost's 30 s gives 70,000 ms, within 1 s.
        assertEquals(70_000, lastUpdate().getLongExtra("ghostDelta", 0), 1000);
        assertEquals(route[6], lastUpdate().getDoubleExtra("ghostLat", 0), 1e-9);  // 100 of 600 s: point 3.33 → 3
        assertEquals(route[7], lastUpdate().getDoubleExtra("ghostLon", 0), 1e-9);
        // Nineteen waits of 40 s add 760 s to the first 100 s, 860 s in all, ending at point 20.
        for (int i = 2; i <= 20; i++) { pass(40); gps(route[2 * i], route[2 * i + 1], 5, 5, service.get()); }
        // Past the ghost's distance and time: the expected time stays its duration, it waits at the end.
        assertEquals(860_000 - 600_000, lastUpdate().getLongExtra("ghostDelta", 0), 1000);
        // route[40] is point 20, the ghost's last point.
        assertEquals(route[40], lastUpdate().getDoubleExtra("ghostLat", 0), 1e-9);
        assertEquals("Boucle", lastUpdate().getStringExtra("ghostName"));
    }

    @Test public void routePlanDerivesTurnsFromTheGeometry() {
        ArrayList<GeoPoint> points = new ArrayList<>();
        double[] l = east(10, 10);
        for (int i = 0; i < l.length; i += 2) points.add(new GeoPoint(l[i], l[i + 1]));
        List<NavigationInstruction> left = new RoutePlan(points, 600, 0, "saved", 0).instructions;
        NavigationInstruction last = left.get(left.size() - 1);
        // The instructions are the start at 0, the left turn at 8 and the arrival at the last
        // point, 20.
        assertEquals(Arrays.asList(0, 8, 20), Arrays.asList(left.get(0).shapeIndex, left.get(1).shapeIndex, last.shapeIndex));
        assertEquals(Arrays.asList("Suivez l’itinéraire", "Tournez à gauche", "Vous êtes arrivé"), Arrays.asList(left.get(0).text, left.get(1).text, last.text));
        assertEquals("↰", left.get(1).icon);

        ArrayList<GeoPoint> reversed = new ArrayList<>(points);
        java.util.Collections.reverse(reversed); // south, then west: a right turn
        assertEquals("Tournez à droite", new RoutePlan(reversed, 600, 0, "saved", 0).instructions.get(1).text);

        // The first 11 points all run east, so only the start and arrival remain.
        assertEquals(2, new RoutePlan(points.subList(0, 11), 300, 0, "saved", 0).instructions.size()); // straight on

        // A single point yields no instructions.
        assertTrue(new RoutePlan(points.subList(0, 1), 0, 0, "saved", 0).instructions.isEmpty());
    }
}
