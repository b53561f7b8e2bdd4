/*
 * Backs up every stored ride to a single JSON file in the Google Drive app-data folder and
 * restores rides from it. Both entry points record a callback and a mode, then request the Drive
 * app-data scope. If Google needs user consent, the host activity must pass the launcher's result
 * to handleResolution. Once a token exists, one background thread does the HTTP work: find the
 * backup file, then upload it or download and import it. Every outcome goes through finish, which
 * hands it to the stored callback on the main thread.
 */
package fr.bravetia.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleDriveBackup {
    /**
     * Receives the final result once, on the main thread; message holds user-facing French text.
     */
    public interface Callback { void done(boolean ok, String message); }

    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String FILE_NAME = "bravetia-backup.json";

    private final Activity activity;
    private final RideDatabase database;
    private final ActivityResultLauncher<IntentSenderRequest> resolutionLauncher;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared between the authorization step and the worker thread. A new connectAndBackup or
     * restore call replaces the callback and mode of any call still in progress.
     */
    private Callback pendingCallback;
    private boolean pendingRestore;

    public GoogleDriveBackup(Activity activity, RideDatabase database,
                      ActivityResultLauncher<IntentSenderRequest> launcher) {
        this.activity = activity;
        this.database = database;
        this.resolutionLauncher = launcher;
    }

    public void connectAndBackup(Callback callback) { authorize(false, callback); }
    public void restore(Callback callback) { authorize(true, callback); }

    /**
     * Both fields must be set before the asynchronous request, because useToken reads
     * pendingRestore only after authorization completes.
     */
    private void authorize(boolean restore, Callback callback) {
        pendingCallback = callback;
        pendingRestore = restore;
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(SCOPE))).build();
        Identity.getAuthorizationClient(activity).authorize(request)
                .addOnSuccessListener(this::handleAuthorization)
                .addOnFailureListener(error -> finish(false, "Connexion Google impossible : " + error.getMessage()));
    }

    private void handleAuthorization(AuthorizationResult result) {
        if (result.hasResolution()) {
            PendingIntent intent = result.getPendingIntent();
            // The consent screen runs through the host's launcher, so this flow continues only
            // when the host calls handleResolution.
            if (intent != null) resolutionLauncher.launch(new IntentSenderRequest.Builder(intent).build());
            else finish(false, "Google n’a pas fourni d’écran de connexion.");
            return;
        }
        useToken(result);
    }

    /**
     * Intent from the resolution launcher. Any parsing failure, including a cancelled consent
     * screen, is reported as a cancellation.
     */
    public void handleResolution(Intent data) {
        try {
            AuthorizationResult result = Identity.getAuthorizationClient(activity)
                    .getAuthorizationResultFromIntent(data);
            useToken(result);
        } catch (Exception error) {
            finish(false, "Autorisation Google annulée.");
        }
    }

    /**
     * The connected flag is written before any network work, so it records a granted token even if
     * the backup later fails.
     */
    private void useToken(AuthorizationResult result) {
        String token = result.getAccessToken();
        if (token == null) {
            finish(false, "Autorisation Drive incomplète.");
            return;
        }
        activity.getSharedPreferences("google", Activity.MODE_PRIVATE)
                .edit().putBoolean("connected", true).apply();
        // Any exception from the network or JSON work ends up here and becomes a failed callback,
        // so the worker never throws.
        executor.execute(() -> {
            try {
                if (pendingRestore) restoreFromDrive(token);
                else uploadToDrive(token);
            } catch (Exception error) {
                finish(false, "Synchronisation impossible : " + error.getMessage());
            }
        });
    }

    private void uploadToDrive(String token) throws Exception {
        String existing = findBackup(token);
        byte[] payload = createJson().toString().getBytes(StandardCharsets.UTF_8);
        // The boundary must not occur inside either part. The timestamp makes a value like
        // "bravetia-1700000000000".
        String boundary = "bravetia-" + System.currentTimeMillis();
        // With no existing file, a POST creates one under appDataFolder. Otherwise a PATCH
        // replaces the content of the existing file by id, and its metadata leaves out parents.
        String method = existing == null ? "POST" : "PATCH";
        String url = existing == null
                ? "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id"
                : "https://www.googleapis.com/upload/drive/v3/files/" + existing
                + "?uploadType=multipart&fields=id";
        HttpURLConnection connection = open(url, method, token);
        connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
        connection.setDoOutput(true);
        String metadata = existing == null
                ? "{\"name\":\"" + FILE_NAME + "\",\"parents\":[\"appDataFolder\"]}"
                : "{\"name\":\"" + FILE_NAME + "\"}";
        // Multipart body: metadata part first, then the backup content part.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                    + metadata + "\r\n--" + boundary + "\r\nContent-Type: application/json\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.write(("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
        }
        // Only a 2xx response clears pending_backup. A failure throws first and leaves the flag as
        // it was.
        ensureSuccess(connection);
        activity.getSharedPreferences("google", Activity.MODE_PRIVATE)
                .edit().putBoolean("pending_backup", false).apply();
        finish(true, "Sorties sauvegardées dans votre Google Drive.");
    }

    /**
     * Imports rides one by one. If one entry fails, the rides already saved before it stay in the
     * database.
     */
    private void restoreFromDrive(String token) throws Exception {
        String id = findBackup(token);
        if (id == null) {
            finish(false, "Aucune sauvegarde Cyclivio trouvée sur ce compte.");
            return;
        }
        HttpURLConnection connection = open(
                "https://www.googleapis.com/drive/v3/files/" + id + "?alt=media", "GET", token);
        ensureSuccess(connection);
        // The whole file is read into memory and must hold a rides array, or getJSONArray throws
        // and the restore fails.
        JSONObject root = new JSONObject(read(connection.getInputStream()));
        JSONArray rides = root.getJSONArray("rides");
        int imported = 0;
        for (int i = 0; i < rides.length(); i++) {
            JSONObject item = rides.getJSONObject(i);
            long startedAt = item.getLong("startedAt");
            // Rides are matched by start time, so restoring the same backup twice imports nothing
            // the second time.
            if (database.containsRide(startedAt)) continue;
            JSONArray pointsJson = item.getJSONArray("points");
            ArrayList<TrackPoint> points = new ArrayList<>();
            for (int p = 0; p < pointsJson.length(); p++) {
                JSONObject point = pointsJson.getJSONObject(p);
                // Missing alt and speed fall back to 0. Missing time, lat or lon throw and end the
                // restore.
                points.add(new TrackPoint(point.getLong("time"), point.getDouble("lat"),
                        point.getDouble("lon"), point.optDouble("alt", 0), (float)point.optDouble("speed", 0)));
            }
            // Optional fields get defaults here: empty name, not favorite, source id 0. Empty
            // place names are written separately after the ride gets its new id.
            long newId = database.saveRide(startedAt, item.getLong("duration"), item.getDouble("distance"),
                    (float)item.getDouble("maxSpeed"), (float)item.getDouble("avgSpeed"), points,
                    item.optString("name", ""), item.optBoolean("favorite", false),
                    item.optLong("sourceRideId", 0));
            database.updatePlaceNames(newId, item.optString("startPlace", ""), item.optString("endPlace", ""));
            imported++;
        }
        finish(true, imported + " sortie(s) restaurée(s) depuis Google Drive.");
    }

    /**
     * Builds the whole backup in memory, with each ride's track points nested inside it.
     */
    private JSONObject createJson() throws Exception {
        JSONObject root = new JSONObject();
        root.put("format", 2);
        root.put("exportedAt", System.currentTimeMillis());
        JSONArray rides = new JSONArray();
        for (Ride ride : database.rides()) {
            JSONObject item = new JSONObject();
            item.put("startedAt", ride.startedAt);
            item.put("duration", ride.durationMs);
            item.put("distance", ride.distanceM);
            item.put("maxSpeed", ride.maxSpeedKmh);
            item.put("avgSpeed", ride.avgSpeedKmh);
            item.put("name", ride.name);
            item.put("favorite", ride.favorite);
            item.put("sourceRideId", ride.sourceRideId);
            // Unknown coordinates are stored as NaN, and org.json rejects non-finite numbers, so
            // those keys are left out instead.
            if (!Double.isNaN(ride.startLat)) item.put("startLat", ride.startLat);
            if (!Double.isNaN(ride.startLon)) item.put("startLon", ride.startLon);
            if (!Double.isNaN(ride.endLat)) item.put("endLat", ride.endLat);
            if (!Double.isNaN(ride.endLon)) item.put("endLon", ride.endLon);
            item.put("startPlace", ride.startPlace);
            item.put("endPlace", ride.endPlace);
            JSONArray points = new JSONArray();
            for (TrackPoint point : database.points(ride.id)) {
                JSONObject p = new JSONObject();
                p.put("time", point.timeMs); p.put("lat", point.latitude); p.put("lon", point.longitude);
                p.put("alt", point.altitude); p.put("speed", point.speedKmh); points.put(p);
            }
            item.put("points", points);
            rides.put(item);
        }
        root.put("rides", rides);
        return root;
    }

    /**
     * Searches only the app-data space for a non-trashed file with the backup name. It returns the
     * id of the first match, or null if there is none.
     */
    private String findBackup(String token) throws Exception {
        String query = URLEncoder.encode("name='" + FILE_NAME + "' and 'appDataFolder' in parents and trashed=false", "UTF-8");
        HttpURLConnection connection = open("https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&q="
                + query + "&fields=files(id)&pageSize=1", "GET", token);
        ensureSuccess(connection);
        JSONArray files = new JSONObject(read(connection.getInputStream())).getJSONArray("files");
        return files.length() == 0 ? null : files.getJSONObject(0).getString("id");
    }

    /**
     * The timeouts are in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static HttpURLConnection open(String url, String method, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * getResponseCode sends the request. Any status outside 200–299 throws, with the code and the
     * error body if Google sent one.
     */
    private static void ensureSuccess(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            InputStream error = connection.getErrorStream();
            throw new IllegalStateException("Google Drive (" + code + ")"
                    + (error == null ? "" : " : " + read(error)));
        }
    }

    private static String read(InputStream input) throws Exception {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // readLine strips line breaks, so the lines are joined with nothing between them. This
            // is harmless for the JSON responses parsed here.
            String line; while ((line = reader.readLine()) != null) result.append(line);
        }
        return result.toString();
    }

    /**
     * Takes and clears the callback on the main thread, so each operation reports at most once.
     * Later calls find null and are dropped.
     */
    private void finish(boolean ok, String message) {
        main.post(() -> {
            Callback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) callback.done(ok, message);
        });
    }
}
