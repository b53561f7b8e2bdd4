package fr.bravetia.app;

import static fr.bravetia.app.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import fr.bravetia.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {
    /**
     * Start point of every plan.
     */
    private static final double LAT = 45.1885, LON = 5.7245;
    private HttpServer own;
    /**
     * Synchronized since the server's handler threads may add while the test reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @After public void stopOwnServer() throws Exception {
        if (own != null) own.stop(0);
        StandInServer.start();
    }

    /** A square loop of this side in metres, a point every 25 m, or an out-and-back when back is set. */
    private static List<double[]> square(double sideMeters, boolean back) {
        List<double[]> points = new ArrayList<>();
        // 111 320 m per degree of latitude; the longitude step is divided by cos(latitude) so the
        // east-west sides are also sideMeters long.
        double lat = sideMeters / 111_320, lon = lat / Math.cos(Math.toRadians(LAT));
        // Corners as offsets from the start: either north and back, or a square closed at the
        // start.
        double[][] corners = back ? new double[][]{{0, 0}, {lat, 0}, {0, 0}} : new double[][]{{0, 0}, {0, lon}, {lat, lon}, {lat, 0}, {0, 0}};
        // 7 500 m gives 300 steps per side.
        int steps = (int) Math.ceil(sideMeters / 25);
        // Each side after the first starts at s = 1 so shared corners are not added twice: a 7 500
        // m square has 1 + 4 × 300 = 1 201 points, an out-and-back 601.
        for (int c = 0; c + 1 < corners.length; c++)
            for (int s = c == 0 ? 0 : 1; s <= steps; s++)
                points.add(new double[]{LAT + corners[c][0] + (corners[c + 1][0] - corners[c][0]) * s / steps, LON + corners[c][1] + (corners[c + 1][1] - corners[c][1]) * s / steps});
        return points;
    }

    /**
     * Route answer with its length in km and one leg holding the encoded shape; backslashes are
     * doubled to stay valid inside the JSON string.
     */
    private static String trip(List<double[]> shape, double km) {
        return "{\"trip\":{\"summary\":{\"length\":" + km + ",\"time\":3600},\"legs\":[{\"shape\":\"" + StandInServer.encode(shape).replace("\\", "\\\\") + "\"}]}}";
    }

    /** Runs a generator call and waits for its answer on the main thread. */
    private static Object[] plan(java.util.function.Consumer<RouteGenerator.Callback> call) throws InterruptedException {
        // Slot 0 holds the plan, 1 the error, 2 the flag that an answer came.
        Object[] result = new Object[3];
        call.accept((plan, error) -> { result[0] = plan; result[1] = error; result[2] = true; });
        // Waits up to 20 for the callback; the assertion fails with "no answer" if it never comes.
        until(20, () -> result[2] != null);
        assertNotNull("no answer", result[2]);
        return result;
    }

    private static Object[] route(boolean mtb) throws InterruptedException {
        // Destination 0.01° north, about 1.1 km away.
        return plan(callback -> new RouteGenerator().routeTo(LAT, LON, new RouteGenerator.Destination("Ici", LAT + 0.01, LON), mtb, callback));
    }

    private static AlertDialog planDestination(MainActivity activity, String query) throws Exception {
        // A fix first, so the planner has a start point.
        gps(LAT, LON, 0, 5, activity);
        click(activity, "＋  NOUVEAU TRAJET");
        click(activity, "⌖  ALLER À UNE DESTINATION");
        AlertDialog search = dialog();
        field(search.getWindow().getDecorView()).setText(query);
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns the search dialog so callers can wait for the dialog that follows it.
        return search;
    }

    @Test public void randomLoopIsPlannedPreviewedAndLaunched() throws Exception {
        MainActivity activity = launch(true);
        gps(LAT, LON, 0, 5, activity);
        click(activity, "＋  NOUVEAU TRAJET");
        field(activity.getWindow().getDecorView()).setText("Boucle du matin");
        click(activity, "⟳  GÉNÉRER UN TRAJET ALÉATOIRE");
        assertEquals("Générer une boucle aléatoire", shadowOf(dialog()).getTitle().toString());
        // The default choices: VTT, 30 km.
        press(AlertDialog.BUTTON_POSITIVE); // VTT, 30 km
        text(activity, "CALCUL DE LA BOUCLE…");
        String summary = await(activity, "✓ Boucle").getText().toString();
        // A length from 30 to 39 km, the deviation from the target and an estimated time.
        assertTrue(summary, summary.matches("✓ Boucle VTT  •  3\\d,\\d km  •  écart \\+\\d %  •  environ 0[12]:\\d\\d"));
        text(activity, "GÉNÉRER UN AUTRE");
        click(activity, "VALIDER ET LANCER");
        // The chosen ride name travels to the service as an extra.
        Intent start = shadowOf(app()).peekNextStartedService();
        assertEquals("Boucle du matin", start.getStringExtra(TrackingService.EXTRA_RIDE_NAME));
        ServiceController<TrackingService> service = startService(null);
        gps(LAT, LON, 5, 5, activity, service.get());
        assertEquals("↰  Tournez à gauche  •  dans 4,8 km", text(activity, "↰"));
    }

    @Test public void destinationIsSearchedChosenPreviewedAndLaunched() throws Exception {
        MainActivity activity = launch(true);
        AlertDialog search = planDestination(activity, "bastille");
        text(activity, "RECHERCHE DE LA DESTINATION…");
        awaitDialog(search);
        assertEquals("Choisissez l’arrivée", shadowOf(dialog()).getTitle().toString());
        assertEquals(1, shadowOf(dialog()).getItems().length);
        assertEquals("Bastille, Grenoble — Isère", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0); idle();
        String summary = await(activity, "✓ Vers").getText().toString();
        assertTrue(summary, summary.matches("✓ Vers Bastille, Grenoble — Isère  •  VTT  •  1,1 km  •  environ 00:0\\d"));
        text(activity, "MODIFIER L’ARRIVÉE");
        click(activity, "VALIDER ET LANCER");
        assertNotNull(startService(null));
        // Only the arrival instruction, 1,1 km ahead.
        assertEquals("⚑  Vous êtes arrivé  •  dans 1,1 km", text(activity, "⚑"));
    }

    @Test public void ridingAGeneratedRouteFollowsItsInstructions() throws Exception {
        MainActivity activity = launch(true);
        awaitDialog(planDestination(activity, "vizille"));
        shadowOf(dialog()).clickOnItem(0); idle();
        await(activity, "✓ Vers Château de Vizille, Vizille — Isère");
        click(activity, "VALIDER ET LANCER");
        ServiceController<TrackingService> service = startService(null);
        gps(LAT, LON, 5, 5, activity, service.get());
        assertEquals("⚑  Vous êtes arrivé  •  dans 12,9 km", text(activity, "⚑"));
        text(activity, "Dernière instruction");
        pass(2);
        // A fix 40 % of the way along the straight line toward the arrival; the remaining distance
        // drops from 12,9 to 7,7 km.
        gps(LAT + (45.0779 - LAT) * 0.4, LON + (5.7714 - LON) * 0.4, 5, 5, activity, service.get());
        assertEquals("⚑  Vous êtes arrivé  •  dans 7,7 km", text(activity, "⚑"));
        cycleDistance(activity);
        // After cycleDistance the matched text shows a second decimal.
        assertTrue(text(activity, "7,").matches("7,7\\d km"));
    }

    @Test public void destinationSearchRefusesShortQueriesAndSaysWhenNothingIsFound() throws Exception {
        MainActivity activity = launch(true);
        // Two letters are refused with an error on the field, and the dialog stays open.
        planDestination(activity, "Ly");
        EditText query = field(dialog().getWindow().getDecorView());
        assertEquals("Indiquez au moins 3 caractères", String.valueOf(query.getError()));
        assertTrue(dialog().isShowing());
        query.setText("Lyon");
        AlertDialog search = dialog();
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Lyon — Rhône", shadowOf(awaitDialog(search)).getItems()[0].toString());
        // Cancelling the choice returns to the new-ride screen.
        dialog().cancel(); idle();
        text(activity, "NOUVEAU TRAJET");
        activity.onBackPressed(); idle();
        // A query with no match ends in a not-found dialog.
        awaitDialog(planDestination(activity, "Atlantide"));
        assertEquals("Destination introuvable", shadowOf(dialog()).getTitle().toString());
        assertEquals("Destination introuvable", shadowOf(dialog()).getMessage().toString());
    }

    @Test public void cancelledCalculationIgnoresItsLateAnswer() throws Exception {
        MainActivity activity = launch(true);
        // Each answer is delayed 1.5 s so the cancel comes before it.
        own = answer(requests, (path, query, body) -> {
            Thread.sleep(1500);
            return path.endsWith("/route") ? new Object[]{200, trip(square(7500, false), 30)} : new Object[]{200, "{\"edges\":[{\"length\":30}]}"};
        });
        gps(LAT, LON, 0, 5, activity);
        click(activity, "＋  NOUVEAU TRAJET");
        click(activity, "⟳  GÉNÉRER UN TRAJET ALÉATOIRE");
        press(AlertDialog.BUTTON_POSITIVE);
        click(activity, "ANNULER");
        // 4 s lets the late answers arrive before checking they changed nothing.
        Thread.sleep(4000); idle();
        text(activity, "⟳  GÉNÉRER UN TRAJET ALÉATOIRE");
        assertTrue(all(activity.getWindow().getDecorView(), "✓").isEmpty());
        assertEquals("Générer une boucle aléatoire", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void safetyCheckRejectsMajorRoadsAndRoughSurfaces() throws Exception {
        String[] edges = new String[1];
        // The route is always 0.01° north; only the edges of the trace check vary.
        own = answer(requests, (path, query, body) -> path.endsWith("/route")
                ? new Object[]{200, trip(Arrays.asList(new double[]{LAT, LON}, new double[]{LAT + 0.01, LON}), 1.1)}
                : new Object[]{200, "{\"edges\":[" + edges[0] + "]}"});
        String national = "Le parcours proposé empruntait une route nationale.", departmental = "Le parcours proposé suivait une départementale sur plus de 2 km.",
                rough = "Le parcours route proposé quittait une chaussée revêtue.";
        // Each case holds edges, the mountain-bike flag and the expected error, null when
        // accepted. A 0.006 primary edge is refused and 0.005 accepted; a "Route N" name counts as
        // national on any class; departmental runs add up across adjacent edges (1.5 + 0.6 > 2)
        // but a residential edge breaks the run (1.5, 0.1, 1.5 passes); unpaved, track or gravel
        // is refused for road bikes and accepted for mountain bikes.
        Object[][] cases = {
                {"{\"road_class\":\"primary\",\"length\":0.006}", false, national},
                {"{\"road_class\":\"primary\",\"length\":0.005}", false, null},
                {"{\"road_class\":\"residential\",\"names\":[\"Route N 85\"],\"length\":0.5}", false, national},
                {"{\"road_class\":\"primary\",\"names\":[\"D1075\"],\"length\":1.5},{\"road_class\":\"secondary\",\"length\":0.6}", false, departmental},
                {"{\"road_class\":\"secondary\",\"length\":1.5},{\"road_class\":\"residential\",\"length\":0.1},{\"road_class\":\"secondary\",\"length\":1.5}", false, null},
                {"{\"road_class\":\"residential\",\"unpaved\":true,\"length\":0.2}", false, rough},
                {"{\"road_class\":\"residential\",\"use\":\"track\",\"length\":0.2}", false, rough},
                {"{\"road_class\":\"residential\",\"surface\":\"gravel\",\"length\":0.2}", false, rough},
                {"{\"road_class\":\"residential\",\"surface\":\"gravel\",\"use\":\"track\",\"unpaved\":true,\"length\":0.2}", true, null},
        };
        for (Object[] c : cases) {
            edges[0] = (String) c[0];
            Object[] result = route((Boolean) c[1]);
            assertEquals(c[0].toString(), c[2], result[1]);
            // A plan comes back exactly when no error is expected.
            assertEquals(c[0].toString(), c[2] == null, result[0] != null);
        }
    }

    @Test public void loopsMustCloseNotRetraceAndKeepTheDistance() throws Exception {
        Object[] shape = new Object[2];
        // Unknown paths get 404; the trace check always reports a residential edge, so only the
        // shape and length decide.
        own = answer(requests, (path, query, body) -> path.endsWith("/route") ? new Object[]{200, trip((List<double[]>) shape[0], (Double) shape[1])}
                : path.endsWith("/trace_attributes") ? new Object[]{200, "{\"edges\":[{\"road_class\":\"residential\",\"length\":1}]}"} : new Object[]{404, "{}"});
        // 1 000 of 1 201 points: the loop stops about 5 km short of the start and does not close.
        List<double[]> open = square(7500, false).subList(0, 1000);
        // Each case holds the shape, reported km, target km and whether it passes: the closed 30
        // km square passes, open and out-and-back fail, 37 km for 30 is +23 %, past ±20 %, and a
        // 10 km square reported as 11.9 km for an 8 km target passes.
        Object[][] cases = {
                {square(7500, false), 30.0, 30, true}, {open, 30.0, 30, false}, {square(7500, true), 30.0, 30, false},
                {square(7500, false), 37.0, 30, false}, {square(2500, false), 11.9, 8, true},
        };
        for (Object[] c : cases) {
            shape[0] = c[0]; shape[1] = c[1];
            Object[] result = plan(callback -> new RouteGenerator().generate(LAT, LON, (Integer) c[2], true, callback));
            assertEquals(c[1] + " km: " + result[1], c[3], result[0] != null);
            if (result[0] == null) assertTrue((String) result[1], ((String) result[1]).startsWith("Aucune vraie boucle dans la tolérance de ±20 %"));
            else assertEquals("mtb", ((RoutePlan) result[0]).profile);
        }
    }

    @Test public void graphHopperFallbackIsCheckedAndReportsItsKey() throws Exception {
        Object[] answer = new Object[2];
        // Every path other than GraphHopper's route gets 503, so the generator must fall back to
        // it.
        own = answer(requests, (path, query, body) -> path.startsWith("/api/1/route") ? answer : new Object[]{503, "{}"});
        StringBuilder coordinates = new StringBuilder();
        List<double[]> loop = square(7500, false);
        // Coordinates in GeoJSON order, longitude first, with altitude 210.
        for (double[] p : loop) coordinates.append(coordinates.length() == 0 ? "" : ",").append("[").append(p[1]).append(",").append(p[0]).append(",210]");
        // GraphHopper answer of 30 000 m with a start and a final arrival instruction (sign 4) and
        // one road class over the whole path.
        String path = "{\"paths\":[{\"distance\":30000,\"time\":5400000,\"points\":{\"coordinates\":[" + coordinates + "]},\"instructions\":[{\"interval\":[0,1],\"sign\":0,\"text\":\"Continuez\"},{\"interval\":[" + (loop.size() - 1) + "," + (loop.size() - 1) + "],\"sign\":4,\"text\":\"Arrivée\"}],\"details\":{\"road_class\":[[0," + (loop.size() - 1) + ",\"%s\"]]}}]}";

        // A 401 from the fallback is reported as a missing or invalid key.
        answer[0] = 401; answer[1] = "{\"message\":\"Wrong credentials\"}";
        Object[] result = plan(callback -> new RouteGenerator().generate(LAT, LON, 30, false, callback));
        assertEquals("Clé GraphHopper absente ou invalide.", result[1]);
        String call = requests.get(requests.size() - 1);
        // The request carries the key and the target as 30 000 m.
        assertTrue(call, call.contains("key=" + BuildConfig.GRAPHHOPPER_API_KEY) && call.contains("round_trip.distance=30000"));

        // Secondary class over the whole 30 km is refused as a major road.
        answer[0] = 200; answer[1] = String.format(path, "secondary");
        result = plan(callback -> new RouteGenerator().generate(LAT, LON, 30, false, callback));
        assertEquals("Les propositions empruntaient un grand axe sur plus de 2 km. Réessayez pour générer une autre boucle.", result[1]);

        answer[1] = String.format(path, "residential");
        RoutePlan plan = (RoutePlan) plan(callback -> new RouteGenerator().generate(LAT, LON, 30, false, callback))[0];
        // The road-bike plan uses the racingbike profile.
        assertEquals("racingbike", plan.profile);
        assertEquals(30_000, plan.distanceM, 0);
        // The final instruction's text is replaced by the app's arrival text.
        assertEquals("Vous êtes arrivé", plan.instructions.get(1).text);
        // Altitude comes from the third coordinate.
        assertEquals(210, plan.points.get(3).getAltitude(), 0);
    }
}
