/*
 * Robolectric tests of ride history: the list with its favourites section and details dialog, the
 * per-ride menu (rename, favourite, GPX export, delete) and the RideDatabase rules behind them,
 * including schema upgrades. Each test seeds rows through Driver's saveRide or RideDatabase and
 * launches MainActivity through Driver helpers. It then clicks through the screens and checks both
 * the shown texts and the database rows, reading dialogs and intents back through Robolectric
 * shadows.
 */
package fr.bravetia.app;

import static fr.bravetia.app.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One day in milliseconds (24 × 3600 × 1000); spacing start times by it gives the seeded rides
     * a fixed order.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Collects names in list order so a query result can be compared with an expected list in one
     * assertion.
     */
    private static List<String> names(List<Ride> rides) {
        ArrayList<String> names = new ArrayList<>();
        for (Ride ride : rides) names.add(ride.name);
        return names;
    }

    @Test public void historyListsFavouritesFirstAndOpensDetails() {
        // One hour for 12 000 m gives the "12,00 km • 01:00:00 • Ø 12,0 km/h" line checked below.
        long lac = saveRide("Tour du lac", 1_700_000_000_000L, 3_600_000, 12_000, 45.90, 6.13, 45.85, 6.20);
        // A second attempt with the same name, 3 000 000 ms = 50 minutes, which becomes the best
        // time in the details dialog.
        saveRide("Tour du lac", 1_700_000_000_000L + DAY, 3_000_000, 12_100, 45.90, 6.13, 45.85, 6.20);
        long col = saveRide("Col de la Forclaz", 1_700_000_000_000L + 2 * DAY, 5_400_000, 20_000, 45.80, 6.20);
        RideDatabase database = new RideDatabase(app());
        // Only the first ride gets place names, so only its row shows the "Annecy → Talloires"
        // line.
        database.updatePlaceNames(lac, "Annecy", "Talloires");
        database.setFavorite(col, true);
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        View root = activity.getWindow().getDecorView();
        List<String> texts = texts(root);
        assertTrue(texts.indexOf("★ TRAJETS FAVORIS") < texts.indexOf("★  Col de la Forclaz"));
        assertTrue(texts.indexOf("★  Col de la Forclaz") < texts.indexOf("TOUT L’HISTORIQUE"));
        // Two copies of the favourite: one under the favourites heading and one in the full
        // history.
        assertEquals(2, Collections.frequency(texts, "★  Col de la Forclaz"));
        assertTrue(texts.contains("⌖  Annecy → Talloires"));
        assertTrue(texts.contains("12,00 km   •   01:00:00   •   Ø 12,0 km/h"));
        assertTrue(texts.contains("○ Sauvegarde Google non activée"));

        ((View) all(root, "Tour du lac").get(1).getParent().getParent()).performClick(); idle();
        assertEquals("Tour du lac", shadowOf(dialog()).getTitle().toString());
        // Summary of the clicked ride, then the best time over both same-named rides and their
        // count, then each attempt, fastest first.
        assertEquals("12,00 km • 01:00:00 • Ø 12,0 km/h\nMeilleur temps : 00:50:00 • 2 tentative(s)\nMoi • 00:50:00\nMoi • 01:00:00",
                shadowOf(dialog()).getMessage().toString());
    }

    @Test public void rideMenuRenamesFavouritesAndDeletesAfterConfirmation() {
        long id = saveRide("Sortie du soir", 1_700_000_000_000L, 1_800_000, 9_000, 45.0, 5.0, 45.01, 5.0);
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        // Item 2 of the ride's menu opens the rename dialog; these tests use 2 rename, 3 favourite
        // toggle, 4 GPX export and 5 delete.
        menu(activity, "Sortie du soir", 2);
        // The surrounding spaces must be dropped when the name is saved.
        field(dialog().getWindow().getDecorView()).setText(" Boucle de Voreppe ");
        press(AlertDialog.BUTTON_POSITIVE);
        text(activity, "Boucle de Voreppe");

        // The first toggle makes the ride a favourite, which brings up the favourites heading.
        menu(activity, "Boucle de Voreppe", 3);
        text(activity, "★ TRAJETS FAVORIS");
        assertTrue(new RideDatabase(app()).ride(id).favorite);
        // Toggling again removes it, and with no favourite left no "★" text remains on screen.
        menu(activity, "Boucle de Voreppe", 3);
        assertTrue(all(activity.getWindow().getDecorView(), "★").isEmpty());

        menu(activity, "Boucle de Voreppe", 5);
        assertEquals("Supprimer cette sortie ?", shadowOf(dialog()).getTitle().toString());
        // Cancelling the confirmation keeps the ride.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(new RideDatabase(app()).ride(id));
        menu(activity, "Boucle de Voreppe", 5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(new RideDatabase(app()).ride(id));
        // Deleting a ride also removes its track points.
        assertTrue(new RideDatabase(app()).points(id).isEmpty());
        text(activity, "Aucune sortie pour le moment.");
    }

    @Test public void gpxExportSharesTheRideFile() throws Exception {
        // The name holds &, < and > so the export must escape them as XML entities.
        long id = saveRide("Lac & <Col>", 1_700_000_000_000L, 1_800_000, 9_000, 45.0, 5.0, 45.01, 5.02);
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        menu(activity, "Lac & <Col>", 4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read-grant flag the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named after the ride id and served by the app's FileProvider under its "gpx"
        // path.
        assertEquals("content://fr.bravetia.app.fileprovider/gpx/sortie-" + id + ".gpx", uri.toString());
        String gpx;
        // Reading through the content resolver checks that the provider really serves the written
        // file.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) { gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        assertTrue(gpx, gpx.contains("<gpx version=\"1.1\""));
        assertTrue(gpx, gpx.contains("<name>Lac &amp; &lt;Col&gt;</name>"));
        // The last saved point, written with seven decimals; its elevation and time come from the
        // points saveRide builds.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"45.0100000\" lon=\"5.0200000\"><ele>35.0</ele><time>2023-11-14T22:13:21Z</time></trkpt>"));
    }

    @Test public void databaseUpgradesFromVersionsOneAndTwo() {
        for (int version = 1; version <= 2; version++) {
            // Deleting first makes each pass start from an empty file, not the previous pass's
            // upgraded one.
            app().deleteDatabase("bravetia.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("bravetia.db"), null);
            old.execSQL("CREATE TABLE rides (id INTEGER PRIMARY KEY AUTOINCREMENT, started_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL, distance_m REAL NOT NULL, max_speed REAL NOT NULL, avg_speed REAL NOT NULL"
                    + (version == 2 ? ", name TEXT NOT NULL DEFAULT 'Sortie vélo', favorite INTEGER NOT NULL DEFAULT 0, source_ride_id INTEGER NOT NULL DEFAULT 0)" : ")"));
            old.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, ride_id INTEGER NOT NULL, time_ms INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, altitude REAL, speed REAL)");
            // A ride without a name: version 1 has no such column, version 2 fills in its default.
            old.execSQL("INSERT INTO rides (started_at, duration_ms, distance_m, max_speed, avg_speed) VALUES (1700000000000, 60000, 500, 20, 30)");
            if (version == 2) old.execSQL("INSERT INTO rides (started_at, duration_ms, distance_m, max_speed, avg_speed, name, favorite) VALUES (1700000100000, 60000, 500, 20, 30, 'Col', 1)");
            // The stored version is what RideDatabase compares against when it opens the file
            // next, so it picks the upgrade steps.
            old.setVersion(version);
            old.close();
            List<Ride> rides = new RideDatabase(app()).rides();
            // The list is newest first, so the oldest, unnamed ride is last.
            Ride first = rides.get(rides.size() - 1);
            // The upgrade renames the unnamed ride from its start time as "Sortie du dd/MM/yyyy à
            // HH:mm", in version 2 too, even though that row held the column's default name.
            assertTrue(first.name, first.name.matches("Sortie du \\d\\d/\\d\\d/2023 à \\d\\d:\\d\\d"));
            // Columns added by the upgrade read as NaN coordinates and empty place names for old
            // rows.
            assertTrue(Double.isNaN(first.startLat));
            assertEquals("", first.startPlace);
            // The later, named version 2 ride keeps its name and favourite flag.
            if (version == 2) assertEquals("Col", rides.get(0).name);
            if (version == 2) assertTrue(rides.get(0).favorite);
        }
    }

    @Test public void databaseNamesSearchesAttemptsAndDeletes() {
        RideDatabase database = new RideDatabase(app());
        List<TrackPoint> none = Collections.emptyList();
        // A blank name falls back to the dated name; the next one has its surrounding spaces
        // trimmed.
        long blank = database.saveRide(1_000, 10, 1, 1, 1, none, "   ", false, 0);
        long named = database.saveRide(2_000, 30, 1, 1, 1, none, "  Lac  ", false, 0);
        // The overload without a name stores the literal "Sortie vélo", unlike an upgraded row.
        long literal = database.saveRide(3_000, 20, 1, 1, 1, none);
        assertTrue(database.ride(blank).name.startsWith("Sortie du 01/01/1970"));
        assertEquals("Lac", database.ride(named).name);
        assertEquals("Sortie vélo", database.ride(literal).name);
        // With no track points the end coordinates stay NaN.
        assertTrue(Double.isNaN(database.ride(named).endLon));
        long faster = saveRide("Lac", 4_000, 25, 100, 45.0, 5.0, 45.1, 5.1);
        // Same-named attempts are ordered by duration: 25 ms before 30 ms.
        assertEquals(Arrays.asList(faster, named), Arrays.asList(database.attempts("Lac").get(0).id, database.attempts("Lac").get(1).id));
        // Name matching for attempts is case-sensitive.
        assertTrue(database.attempts("lac").isEmpty());

        // The start place is trimmed to "Voiron"; a null end place is accepted.
        database.updatePlaceNames(literal, " Voiron ", null);
        // Search ignores case and matches place names: "voir" finds the ride named "Sortie vélo"
        // through its start place.
        assertEquals(Arrays.asList("Sortie vélo"), names(database.search("voir")));
        // A blank query matches all four rides.
        assertEquals(4, database.search(" ").size());
        assertEquals(Arrays.asList("Lac", "Lac"), names(database.search("Lac")));
        assertTrue(database.containsRide(4_000));

        database.deleteRide(faster);
        assertNull(database.ride(faster));
        assertTrue(database.points(faster).isEmpty());
        // After deletion no ride has that start time any more.
        assertFalse(database.containsRide(4_000));
        assertEquals(3, database.rides().size());
    }
}
