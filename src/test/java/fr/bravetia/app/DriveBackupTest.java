/*
 * Tests Google Drive backup and restore of rides. HTTPS requests are answered by StandInServer, or
 * by the test's own HttpServer through Driver.answer. Each test seeds rides with saveRide, taps
 * the history buttons and waits for the resulting toast. It then inspects the Drive app data
 * folder through drive and backups, plus the pending_backup and connected flags in the google
 * preferences.
 */
package fr.bravetia.app;

import static fr.bravetia.app.Driver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import fr.bravetia.stubs.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * DAY is one day in milliseconds, so seeded rides start on successive days after T.
     */
    private static final long T = 1_700_000_000_000L, DAY = 86_400_000L;
    private HttpServer own;
    /**
     * Synchronized because the HttpServer handler threads append to it while the test thread reads
     * it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Stops the test's own server, if one was started, then calls StandInServer.start for whatever
     * runs next.
     */
    @After public void stopOwnServer() throws Exception {
        if (own != null) own.stop(0);
        StandInServer.start();
    }

    private static SharedPreferences google() { return app().getSharedPreferences("google", Context.MODE_PRIVATE); }

    /** Asks Drive (the stand-in) as the app does, with a token. */
    private static String drive(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com" + pathAndQuery).openConnection();
        connection.setRequestProperty("Authorization", "Bearer test");
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The ride names of each backup file in the app data folder. */
    private static List<List<String>> backups() throws Exception {
        // The query is name='bravetia-backup.json', URL-encoded. Each listed id is then downloaded
        // with alt=media. Returning one list per file lets a test tell a replaced file from an
        // added one.
        JSONArray files = new JSONObject(drive("/drive/v3/files?spaces=appDataFolder&q=name%3D%27bravetia-backup.json%27&fields=files(id)")).getJSONArray("files");
        List<List<String>> backups = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONArray rides = new JSONObject(drive("/drive/v3/files/" + files.getJSONObject(i).getString("id") + "?alt=media")).getJSONArray("rides");
            List<String> names = new ArrayList<>();
            for (int r = 0; r < rides.length(); r++) names.add(rides.getJSONObject(r).getString("name"));
            backups.add(names);
        }
        return backups;
    }

    private static void awaitToast(String prefix) throws InterruptedException {
        // Polls for up to 10 s, then asserts so a failure message shows the latest toast.
        // String.valueOf turns a missing toast into "null" instead of throwing.
        until(10, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        assertTrue(ShadowToast.getTextOfLatestToast(), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    }

    private static void tap(MainActivity activity, String button, String toast) throws InterruptedException {
        // Clearing old toasts stops an earlier toast with the same prefix from ending the wait
        // early.
        ShadowToast.reset();
        click(activity, button);
        awaitToast(toast);
    }

    @Test public void backupCreatesThenReplacesOneFileAndIsRetriedOnStart() throws Exception {
        saveRide("Tour du lac", T, 3_600_000, 12_000, 45.90, 6.13, 45.85, 6.20);
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        text(activity, "○ Sauvegarde Google non activée");
        // Sets the flag first so the test can see that a successful backup clears it.
        google().edit().putBoolean("pending_backup", true).apply();
        tap(activity, "SAUVEGARDER SUR GOOGLE", "Sorties sauvegardées dans votre Google Drive.");
        text(activity, "● Google Drive connecté");
        assertFalse(google().getBoolean("pending_backup", true));
        assertEquals(List.of(List.of("Tour du lac")), backups());

        saveRide("Col de la Forclaz", T + DAY, 5_400_000, 20_000, 45.80, 6.20);
        tap(activity, "SAUVEGARDER SUR GOOGLE", "Sorties sauvegardées");
        // Still a single file after the second backup, so the backup replaced it instead of adding
        // one. Rides are listed newest first.
        assertEquals(List.of(List.of("Col de la Forclaz", "Tour du lac")), backups());

        saveRide("Semnoz", T + 2 * DAY, 7_200_000, 30_000, 45.80, 6.10);
        google().edit().putBoolean("pending_backup", true).apply(); // a ride ended while offline
        activity.finish();
        // Only the relaunch can clear the pending flag here, so this checks that a backup is
        // retried on start.
        launch(true);
        until(10, () -> !google().getBoolean("pending_backup", false));
        assertFalse(google().getBoolean("pending_backup", true));
        assertEquals(List.of(List.of("Semnoz", "Col de la Forclaz", "Tour du lac")), backups());
    }

    @Test public void restoreBringsBackTheRidesOnce() throws Exception {
        RideDatabase database = new RideDatabase(app());
        long lac = saveRide("Tour du lac", T, 3_600_000, 12_000, 45.90, 6.13, 45.85, 6.20);
        database.updatePlaceNames(lac, "Annecy", "Talloires");
        // Place names and the favourite flag are set so the restore can be shown to bring them
        // back.
        database.setFavorite(lac, true);
        saveRide("Col de la Forclaz", T + DAY, 5_400_000, 20_000, 45.80, 6.20);
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        tap(activity, "SAUVEGARDER SUR GOOGLE", "Sorties sauvegardées");
        activity.finish();
        // Deleting the database and clearing the preferences acts as wiping the app's data, so
        // restore starts from nothing.
        app().deleteDatabase("bravetia.db"); // the app's data is cleared
        google().edit().clear().apply();

        activity = launch(true);
        click(activity, "≡  SORTIES");
        text(activity, "Aucune sortie pour le moment.");
        tap(activity, "RESTAURER", "2 sortie(s) restaurée(s) depuis Google Drive.");
        text(activity, "★ TRAJETS FAVORIS");
        text(activity, "⌖  Annecy → Talloires");
        List<Ride> rides = new RideDatabase(app()).rides();
        assertEquals(2, rides.size());
        // Index 1 is Tour du lac, because the ride starting at T + DAY is listed first.
        Ride restored = rides.get(1);
        assertEquals("Tour du lac", restored.name);
        assertTrue(restored.favorite);
        assertEquals(3_600_000, restored.durationMs);
        List<TrackPoint> points = new RideDatabase(app()).points(restored.id);
        assertEquals(2, points.size());
        assertEquals(45.85, points.get(1).latitude, 1e-9);
        // saveRide stamps points at startedAt + i × 500 with i stepping by 2, so the second point
        // has time T + 1000.
        assertEquals(T + 1000, points.get(1).timeMs);

        // A second restore finds both rides already present and adds none.
        tap(activity, "RESTAURER", "0 sortie(s) restaurée(s)");
        assertEquals(2, new RideDatabase(app()).rides().size());
    }

    @Test public void failuresAreReportedAndKeepTheBackupPending() throws Exception {
        saveRide("Tour du lac", T, 3_600_000, 12_000, 45.90, 6.13);
        MainActivity activity = launch(true);
        click(activity, "≡  SORTIES");
        // The second ride's only point has no lat, so restoring it fails after the first ride has
        // been saved.
        String backup = "{\"rides\":[{\"startedAt\":" + (T + DAY) + ",\"duration\":60000,\"distance\":500,\"maxSpeed\":20,\"avgSpeed\":30,\"points\":[{\"time\":1,\"lat\":45,\"lon\":5}]},"
                + "{\"startedAt\":" + (T + 2 * DAY) + ",\"duration\":60000,\"distance\":500,\"maxSpeed\":20,\"avgSpeed\":30,\"points\":[{\"time\":1,\"lon\":5}]}]}";
        String[] listing = {"{\"files\":[]}"};
        // The listing goes to the files path, downloads go to any alt=media query, and every other
        // request gets a 500 with a JSON body.
        own = answer(requests, (path, query, body) -> path.equals("/drive/v3/files") ? new Object[]{200, listing[0]}
                : query != null && query.contains("alt=media") ? new Object[]{200, backup} : new Object[]{500, "{\"error\":\"backend\"}"});
        // An empty file listing means no backup is found.
        tap(activity, "RESTAURER", "Aucune sauvegarde Cyclivio trouvée sur ce compte.");

        google().edit().putBoolean("pending_backup", true).apply();
        // Listing an existing id makes the backup update file old. That upload gets the 500, and
        // its status and body appear in the toast.
        listing[0] = "{\"files\":[{\"id\":\"old\"}]}";
        tap(activity, "SAUVEGARDER SUR GOOGLE", "Synchronisation impossible : Google Drive (500) : {\"error\":\"backend\"}");
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("POST /upload/drive/v3/files/old?uploadType=multipart"));
        // A failed upload keeps the backup pending and leaves the account connected.
        assertTrue(google().getBoolean("pending_backup", false));
        assertTrue(google().getBoolean("connected", false));

        tap(activity, "RESTAURER", "Synchronisation impossible : ");
        assertTrue(new RideDatabase(app()).containsRide(T + DAY)); // saved before the broken point
        assertFalse(new RideDatabase(app()).containsRide(T + 2 * DAY));
    }
}
