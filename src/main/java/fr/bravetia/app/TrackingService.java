/*
 * Records a bike ride as a foreground service: GPS fixes from LocationManager update the distance,
 * top speed and a list of track points, and a one-second ticker keeps elapsed time moving between
 * fixes. Each fix or tick is sent as an ACTION_UPDATE broadcast limited to this app's package,
 * including the gap to an earlier "ghost" ride when one was chosen at start. Start, pause and stop
 * arrive as intent actions in onStartCommand. Stopping saves the ride through RideDatabase, then
 * resolves start and end place names on a background executor and flags a pending backup.
 */
package fr.bravetia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrackingService extends Service implements LocationListener {
    public static final String ACTION_UPDATE = "fr.bravetia.UPDATE";
    public static final String ACTION_START = "fr.bravetia.START";
    public static final String ACTION_PAUSE = "fr.bravetia.PAUSE";
    public static final String ACTION_STOP = "fr.bravetia.STOP";
    public static final String EXTRA_RIDE_NAME = "rideName";
    public static final String EXTRA_SOURCE_RIDE_ID = "sourceRideId";
    private static final String CHANNEL = "ride_tracking";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private final ArrayList<TrackPoint> points = new ArrayList<>();
    private Location previous;
    private String rideName = "Sortie vélo";
    private long sourceRideId;
    private List<TrackPoint> ghostPoints = new ArrayList<>();
    private Ride ghostRide;
    private final ExecutorService placeResolver = Executors.newSingleThreadExecutor();
    private long startedAt, pausedAt, totalPaused;
    private double distanceM;
    private float maxSpeed;
    private boolean paused;
    /**
     * Runs on the main looper and reposts itself every second until handler callbacks are removed
     * in finishRide or onDestroy; its speed comes from the last accepted fix, so it reads 0 after
     * a resume clears previous.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            float speed = previous != null ? Math.max(0, previous.getSpeed() * 3.6f) : 0;
            broadcast(speed);
            handler.postDelayed(this, 1000);
        }
    };
    @Override public void onCreate() { super.onCreate(); locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); createChannel(); }
    /**
     * A null intent or one without an action cancels the notification and stops the service. Any
     * unrecognised action starts a ride, but only while startedAt is 0, so repeated start intents
     * during a ride are ignored.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) { removeTrackingNotification(); stopSelf(startId); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (ACTION_PAUSE.equals(action)) togglePause(); else if (ACTION_STOP.equals(action)) finishRide(); else if (startedAt == 0) startRide(intent);
        return START_NOT_STICKY;
    }
    /**
     * A blank or missing name keeps the default. A positive source id loads that ride and its
     * points as the ghost to race against.
     */
    private void startRide(Intent intent) {
        if (intent != null) {
            String requestedName = intent.getStringExtra(EXTRA_RIDE_NAME);
            if (requestedName != null && !requestedName.trim().isEmpty()) rideName = requestedName.trim();
            sourceRideId = intent.getLongExtra(EXTRA_SOURCE_RIDE_ID, 0);
            if (sourceRideId > 0) { RideDatabase database = new RideDatabase(this); ghostRide = database.ride(sourceRideId); ghostPoints = database.points(sourceRideId); }
        }
        // Goes to the foreground before location updates begin. Without the fine-location
        // permission no updates are requested, but the ticker still broadcasts elapsed time.
        startedAt = System.currentTimeMillis(); startForeground(42, notification("Recherche du GPS…"));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, this);
        handler.post(ticker); broadcast(0);
    }
    /**
     * Resuming adds the paused span to totalPaused, so a pause from 600000 to 720000 ms adds
     * 120000. Clearing previous keeps the stretch covered while paused out of the distance.
     */
    private void togglePause() { paused = !paused; if (paused) pausedAt = System.currentTimeMillis(); else { totalPaused += System.currentTimeMillis() - pausedAt; previous = null; } broadcast(0); }
    /**
     * Also subtracts a pause still in progress: started 600000 ms ago with 60000 already paused
     * and 30000 into the current pause gives 510000.
     */
    private long elapsed() { if (startedAt == 0) return 0; long current = paused ? System.currentTimeMillis() - pausedAt : 0; return Math.max(0, System.currentTimeMillis() - startedAt - totalPaused - current); }
    @Override public void onLocationChanged(Location location) {
        // Fixes without an accuracy value or with accuracy worse than 40 m are dropped, as is
        // everything while paused. Speed is converted from m/s to km/h.
        if (paused || !location.hasAccuracy() || location.getAccuracy() > 40) return;
        float speed = location.hasSpeed() ? Math.max(0, location.getSpeed() * 3.6f) : 0;
        // Segments of 150 m or more are treated as GPS jumps and not counted
        if (previous != null) { float d = previous.distanceTo(location); if (d < 150) distanceM += d; }
        maxSpeed = Math.max(maxSpeed, speed); previous = location;
        // The point is stored even when its segment was too long to add to the distance.
        points.add(new TrackPoint(location.getTime(), location.getLatitude(), location.getLongitude(), location.getAltitude(), speed));
        broadcast(speed);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(42, notification(String.format(Locale.FRANCE, "%.1f km/h • %.2f km", speed, distanceM/1000)));
    }
    private void broadcast(float speed) {
        Intent broadcast = new Intent(ACTION_UPDATE).setPackage(getPackageName());
        // Forcing 0 while paused hides the ticker's stale speed from the last fix.
        broadcast.putExtra("speed", paused ? 0f : speed);
        broadcast.putExtra("distance", distanceM);
        broadcast.putExtra("elapsed", elapsed());
        broadcast.putExtra("maxSpeed", maxSpeed);
        broadcast.putExtra("paused", paused);
        broadcast.putExtra("running", startedAt != 0);
        broadcast.putExtra(EXTRA_RIDE_NAME, rideName);
        if (ghostRide != null && ghostRide.distanceM > 0) {
            // Time the ghost ride needed for the same distance share
            long expected = Math.round(ghostRide.durationMs * Math.min(1, distanceM / ghostRide.distanceM));
            broadcast.putExtra("ghostDelta", elapsed() - expected);
            broadcast.putExtra("ghostName", ghostRide.name);
            broadcast.putExtra("ghostDuration", ghostRide.durationMs);
            TrackPoint ghost = ghostPosition(elapsed());
            if (ghost != null) { broadcast.putExtra("ghostLat", ghost.latitude); broadcast.putExtra("ghostLon", ghost.longitude); }
        }
        if (previous != null) { broadcast.putExtra("lat", previous.getLatitude()); broadcast.putExtra("lon", previous.getLongitude()); if (previous.hasBearing()) broadcast.putExtra("bearing", previous.getBearing()); }
        sendBroadcast(broadcast);
    }
    /**
     * Picks a ghost point by the share of the ghost's duration that has elapsed, using point index
     * rather than timestamps. With 101 points, 3600000 ms and 900000 elapsed, progress is 0.25 and
     * the index is 25. Past the ghost's duration it stays on the last point.
     */
    private TrackPoint ghostPosition(long currentElapsedMs) {
        if (ghostPoints.isEmpty() || ghostRide == null) return null;
        if (ghostPoints.size() == 1 || currentElapsedMs <= 0) return ghostPoints.get(0);
        // Math.max(1, …) keeps a zero duration from dividing by zero.
        double progress = Math.min(1.0, currentElapsedMs / (double) Math.max(1, ghostRide.durationMs));
        int index = Math.min(ghostPoints.size() - 1, (int) Math.round(progress * (ghostPoints.size() - 1)));
        return ghostPoints.get(index);
    }
    /**
     * A stop without a started ride skips saving but still removes location updates, the ticker
     * and the notification.
     */
    private void finishRide() {
        if (startedAt != 0) {
            long duration = elapsed();
            // Average in km/h: 20000 m over 3600000 ms gives 20.
            float avg = duration > 0 ? (float) (distanceM / 1000 / (duration / 3600000.0)) : 0;
            RideDatabase database = new RideDatabase(this);
            final long rideId = database.saveRide(startedAt, duration, distanceM, maxSpeed, avg, points, rideName, false, sourceRideId);
            if (!points.isEmpty()) {
                final TrackPoint first = points.get(0);
                final TrackPoint last = points.get(points.size() - 1);
                // Geocoding is run on the single-thread executor, off the main thread. onDestroy's
                // shutdown lets an already queued lookup finish.
                placeResolver.execute(() -> database.updatePlaceNames(rideId, resolvePlace(first.latitude, first.longitude), resolvePlace(last.latitude, last.longitude)));
            }
            getSharedPreferences("google", MODE_PRIVATE).edit().putBoolean("pending_backup", true).apply();
        }
        handler.removeCallbacksAndMessages(null); if (locationManager != null) locationManager.removeUpdates(this);
        Intent broadcast = new Intent(ACTION_UPDATE).setPackage(getPackageName()); broadcast.putExtra("running", false); broadcast.putExtra("finished", true); sendBroadcast(broadcast);
        stopForeground(STOP_FOREGROUND_REMOVE); removeTrackingNotification(); stopSelf();
    }
    /**
     * Falls back from locality to sub-admin area to admin area. No geocoder, no result or any
     * exception gives an empty string.
     */
    private String resolvePlace(double latitude, double longitude) {
        if (!Geocoder.isPresent()) return "";
        try {
            List<Address> addresses = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return "";
            Address address = addresses.get(0);
            String locality = address.getLocality();
            if (locality == null || locality.trim().isEmpty()) locality = address.getSubAdminArea();
            if (locality == null || locality.trim().isEmpty()) locality = address.getAdminArea();
            return locality == null ? "" : locality.trim();
        } catch (Exception ignored) { return ""; }
    }
    private Notification notification(String text) {
        Intent click = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. The pending intent is immutable.
        PendingIntent pi = PendingIntent.getActivity(this, 0, click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Cyclivio enregistre votre sortie").setContentText(text).setContentIntent(pi).setOngoing(true).build();
    }
    /**
     * Notification channels exist only from API 26. Low importance keeps the ongoing notification
     * silent.
     */
    private void createChannel() { if (Build.VERSION.SDK_INT >= 26) { NotificationChannel c = new NotificationChannel(CHANNEL, "Sortie vélo", NotificationManager.IMPORTANCE_LOW); ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c); } }
    private void removeTrackingNotification() { NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); manager.cancel(42); }
    @Override public void onProviderEnabled(String provider) {} @Override public void onProviderDisabled(String provider) {} @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Repeats finishRide's cleanup without saving, for a service destroyed while a ride is
     * running.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); if (locationManager != null) locationManager.removeUpdates(this); stopForeground(STOP_FOREGROUND_REMOVE); removeTrackingNotification(); placeResolver.shutdown(); super.onDestroy(); }
}
