/*
 * Builds every screen of the cycling app in code and swaps them inside one content frame, with
 * currentTab recording whether the dashboard (0), route preparation (1) or history (2) is showing.
 * Ride recording runs in TrackingService: the activity starts, pauses and stops it through
 * intents, and while started it mirrors the service's broadcasts into the map, the stats, the
 * ghost marker and the turn-by-turn banner. Route planning goes through RouteGenerator callbacks
 * that a generation counter guards, and the chosen plan stays in generatedPlan until the ride
 * finishes or is discarded. A separate location listener keeps the position marker and idle speed
 * current when no ride is recording. The history screen reads RideDatabase, and GoogleDriveBackup
 * handles backup and restore.
 */
package fr.bravetia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends AppCompatActivity {
    /**
     * One request code covers both the fine-location and the notification permission requests, and
     * onRequestPermissionsResult only reacts to this code.
     */
    private static final int LOCATION_REQUEST = 10;
    private static final int BG = Color.rgb(16, 35, 29), CREAM = Color.rgb(245, 243, 234);
    private static final int MINT = Color.rgb(99, 230, 190), ORANGE = Color.rgb(255, 138, 76);
    /**
     * Each screen builder creates a new MapView and reassigns map, but only showDashboard
     * reassigns the stat views, so these can still point at detached dashboard views while another
     * screen shows; the receiver checks currentTab before writing to them.
     */
    private FrameLayout content; private MapView map; private TextView distanceText, timeText, speedText,
            speedCaption, gpsText, ghostText;
    private Button primaryButton, pauseButton;
    /**
     * Mirrors the last broadcast from the service; startPreparedRide also sets running to true
     * right away so the dashboard shows the ride controls before the first broadcast arrives.
     */
    private boolean running, paused;
    /**
     * 0 means dashboard, 1 means preparation, calculation or preview, and 2 means history; several
     * callbacks compare against these values to drop stale results.
     */
    private int currentTab;
    /**
     * Route being previewed or followed; it is cleared when a ride finishes, when a new trip
     * starts from the dashboard, and by Back off the dashboard when no ride is running.
     */
    private RoutePlan generatedPlan;
    /**
     * Past ride used as the ghost reference; startRide passes its id to the service, and its name
     * prefills the trip name field.
     */
    private Ride selectedReferenceRide;
    private TextView routeStatus;
    private Button randomRouteButton;
    /**
     * Incremented by each route request and by Cancel; a callback applies its result only if the
     * id it captured still equals this value, so late answers from superseded requests are
     * ignored.
     */
    private int routeGenerationId;
    private Marker ghostMarker;
    /**
     * Track of the running ride, built from broadcast positions, with each point more than 2 m
     * from the previous one; it is drawn as the orange polyline.
     */
    private final ArrayList<GeoPoint> liveTrack = new ArrayList<>();
    private Polyline livePolyline;
    /**
     * NaN until the first fix; a NaN latitude is the check used throughout for "no position yet".
     */
    private double lastLat = Double.NaN, lastLon = Double.NaN;
    private Marker positionMarker;
    private TextView compassButton;
    private View rideStatsHeader;
    private EditText tripNameInput;
    /**
     * The pending values carry the user's choices across dialogs and screens that are rebuilt from
     * scratch, such as the name typed before opening a route dialog.
     */
    private String pendingRideName = "";
    private boolean pendingMountainBike = true;
    private boolean pendingPointToPoint;
    /**
     * 30 matches the distance seek bar's default progress of 29 plus one.
     */
    private int pendingDistanceKm = 30;
    private String pendingDestinationLabel = "";
    /**
     * Set to true by every new map and by the recentre button, and to false by the first touch, so
     * the map stops panning after the user moves it.
     */
    private boolean mapFollowLocation = true;
    private boolean northUp = true;
    /**
     * Degrees clockwise from north, taken from the service broadcast or from local fixes; it
     * rotates the position marker and, when north-up is off, the map.
     */
    private float currentBearing;
    private LocationManager liveLocationManager;
    /**
     * Previous accepted fix, used to derive bearing and speed when the provider gives none; it is
     * cleared when updates stop so stale fixes are not compared across a gap.
     */
    private Location livePreviousLocation;
    private boolean liveLocationUpdates;
    private final LocationListener liveLocationListener = this::onLiveLocationChanged;
    private final RouteGenerator routeGenerator = new RouteGenerator();
    private TextView distanceCaption;
    private TextView navigationInstructionText;
    private TextView navigationNextText;
    /**
     * Index into generatedPlan.points of the furthest route point reached; updateNavigationBanner
     * only lets it grow.
     */
    private int navigationRouteIndex;
    /**
     * 0 shows distance travelled, 1 the remaining route distance, 2 travelled over total;
     * cycleDistanceDisplay steps through these values.
     */
    private int distanceDisplayMode;
    /**
     * Distance reported by the service for the running ride, in metres.
     */
    private double currentRideDistanceM;
    private GoogleDriveBackup googleBackup;
    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires; it returns the outcome of the Google sign-in or consent screen that
     * GoogleDriveBackup launches.
     */
    private final ActivityResultLauncher<IntentSenderRequest> googleResolution =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // Only a successful result that carries data goes to the backup helper; any other
                // outcome shows a cancellation toast.
                if (result.getResultCode() == RESULT_OK && result.getData() != null)
                    googleBackup.handleResolution(result.getData());
                else Toast.makeText(this, "Connexion Google annulée", Toast.LENGTH_SHORT).show();
            });

    /**
     * Receives TrackingService updates while the activity is started; position and ride-state
     * changes update shared fields first, and the dashboard views are touched only when the
     * dashboard is showing.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Missing extras read as false, so a broadcast without them marks the ride as not
            // running.
            running = intent.getBooleanExtra("running", false);
            paused = intent.getBooleanExtra("paused", false);
            // Broadcasts without a position leave lastLat and lastLon unchanged and skip the map
            // and navigation refresh.
            if (intent.hasExtra("lat")) {
                lastLat = intent.getDoubleExtra("lat", 0);
                lastLon = intent.getDoubleExtra("lon", 0);
                if (intent.hasExtra("bearing")) {
                    currentBearing = intent.getFloatExtra("bearing", currentBearing);
                }
                if (running) {
                    GeoPoint point = new GeoPoint(lastLat, lastLon);
                    // Drops a point lying 2 m or less from the last stored one, which keeps the
                    // track from filling up with jitter while stationary.
                    if (liveTrack.isEmpty() ||
                            liveTrack.get(liveTrack.size() - 1).distanceToAsDouble(point) > 2.0) {
                        liveTrack.add(point);
                    }
                }
                // Repositions the marker and redraws the live track, then advances the turn
                // instruction from the new position.
                updateMapPosition();
                updateNavigationBanner();
            }
            // The speed and stat views belong to the latest dashboard; on other screens only the
            // shared state above is updated.
            if (currentTab == 0 && speedText != null) {
                speedText.setText(String.format(Locale.FRANCE, "%.1f", intent.getFloatExtra("speed", 0)));
                // Stored before updateDistanceDisplay reads it, so every display mode shows the
                // new distance.
                currentRideDistanceM = intent.getDoubleExtra("distance", 0);
                updateDistanceDisplay();
                timeText.setText(formatDuration(intent.getLongExtra("elapsed", 0)));
                gpsText.setText(intent.hasExtra("lat") ? "● GPS précis" : "○ Recherche GPS");
                speedCaption.setText("km/h");
                if (rideStatsHeader != null) rideStatsHeader.setVisibility(running ? View.VISIBLE : View.GONE);
                primaryButton.setVisibility(running ? View.VISIBLE : View.GONE);
                primaryButton.setText("TERMINER");
                pauseButton.setVisibility(running ? View.VISIBLE : View.GONE);
                pauseButton.setText(paused ? "REPRENDRE" : "PAUSE");
                if (ghostText != null && intent.hasExtra("ghostDelta")) {
                    long delta = intent.getLongExtra("ghostDelta", 0);
                    ghostText.setVisibility(View.VISIBLE);
                    String ghostName = intent.getStringExtra("ghostName");
                    long referenceTime = intent.getLongExtra("ghostDuration", 0);
                    // A delta of zero or less means the rider is ahead of the ghost. For example,
                    // a delta of -75000 ms shows "▲ 01:15 d’avance", while +75000 ms shows "▼
                    // 01:15 de retard".
                    ghostText.setText("👻 " + (ghostName == null ? "Fantôme" : ghostName) + " • " +
                            formatDuration(referenceTime) + "\n" +
                            (delta <= 0 ? "▲ " : "▼ ") + formatDelta(Math.abs(delta)) +
                            (delta <= 0 ? " d’avance" : " de retard"));
                    // The ghost marker only moves when the broadcast carries a ghost position;
                    // otherwise only the text updates.
                    if (intent.hasExtra("ghostLat")) {
                        updateGhostMarker(intent.getDoubleExtra("ghostLat", 0),
                                intent.getDoubleExtra("ghostLon", 0), ghostName, referenceTime, delta);
                    }
                }
            }
            // When a ride ends, all per-ride state is reset so the next trip starts clean;
            // livePolyline is set to null so updateMapPosition creates a new polyline on the next
            // map.
            if (intent.getBooleanExtra("finished", false)) {
                generatedPlan = null;
                selectedReferenceRide = null;
                pendingRideName = "";
                pendingPointToPoint = false;
                pendingDestinationLabel = "";
                navigationRouteIndex = 0;
                distanceDisplayMode = 0;
                currentRideDistanceM = 0;
                liveTrack.clear();
                livePolyline = null;
                Toast.makeText(MainActivity.this, "Sortie enregistrée", Toast.LENGTH_SHORT).show();
                // Rebuilds the current screen so history shows the new ride, or the dashboard
                // drops its ride controls.
                if (currentTab == 2) showHistory(); else showDashboard();
            }
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Sets the user agent that osmdroid sends with tile requests, made of the package name and
        // a fixed suffix.
        Configuration.getInstance().setUserAgentValue(getPackageName() + "/0.1");
        // Created before any screen exists, so the resolution launcher callback and the history
        // buttons always find it.
        googleBackup = new GoogleDriveBackup(this, new RideDatabase(this), googleResolution);
        buildShell();
        // Off the dashboard, Back returns to it and drops any prepared route, but keeps the route
        // of a running ride. On the dashboard the callback disables itself, re-dispatches so the
        // default Back behaviour runs, then re-enables itself in case the activity stays alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (currentTab != 0) {
                    if (!running) {
                        generatedPlan = null;
                        selectedReferenceRide = null;
                    }
                    showDashboard();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // Loads the last known fix before the first dashboard is built, so its map can start
        // centred on the rider rather than on the default point.
        loadLastKnownPosition();
        showDashboard();
        // Permissions are asked for last; if they are granted later, onRequestPermissionsResult
        // loads the position and starts updates.
        requestPermissionsIfNeeded();
    }

    @Override protected void onStart() {
        super.onStart();
        // On API 33 and above the receiver is registered as not exported, so it only gets
        // broadcasts sent from within the app.
        IntentFilter filter = new IntentFilter(TrackingService.ACTION_UPDATE);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(updates, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(updates, filter);
        startLiveLocationUpdates();
        // Retries a backup flagged as pending, but only for an account already marked connected; a
        // failure shows the helper's message and a success stays silent.
        if (getSharedPreferences("google", MODE_PRIVATE).getBoolean("connected", false) &&
                getSharedPreferences("google", MODE_PRIVATE).getBoolean("pending_backup", false)) {
            googleBackup.connectAndBackup((ok, m) -> { if (!ok) Toast.makeText(this, m, Toast.LENGTH_LONG).show(); });
        }
    }
    /**
     * Mirrors onStart: location updates stop and the receiver is unregistered before super.onStop,
     * so nothing writes to views while the activity is stopped.
     */
    @Override protected void onStop() { stopLiveLocationUpdates(); unregisterReceiver(updates); super.onStop(); }
    /**
     * Forwards the lifecycle to the current osmdroid map; map can be null while history is
     * showing.
     */
    @Override protected void onResume() { super.onResume(); if (map != null) map.onResume(); }
    @Override protected void onPause() { if (map != null) map.onPause(); super.onPause(); }

    /**
     * Root layout is a vertical bar with the content frame as its only child; every screen is
     * added to that frame.
     */
    private void buildShell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Pads the root by the status and navigation bar insets so screens drawn edge to edge stay
        // clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, bars.top, 0, bars.bottom); return windowInsets;
        });
        // A height of 0 with weight 1 lets the content frame take all the space left inside the
        // padding.
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); setContentView(root);
    }

    /**
     * Rebuilds the main screen for the current state: when running it shows the stats header, the
     * optional navigation banner, the pause and stop buttons and the active route; when idle it
     * shows only the new-trip button. Marker references are reset because they belonged to the
     * previous MapView.
     */
    private void showDashboard() {
        currentTab = 0; content.removeAllViews(); positionMarker = null; ghostMarker = null;
        FrameLayout dashboard = new FrameLayout(this);
        map = createCycleMap(); dashboard.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(this); shade.setBackgroundColor(Color.argb(72, 5, 20, 15));
        dashboard.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER);
        header.setPadding(dp(12), dp(10), dp(12), dp(10));
        header.setBackground(rounded(Color.argb(235, 16, 35, 29), 18));
        distanceText = text("0.00 km", 22, Color.WHITE, Typeface.BOLD); timeText = text("00:00:00", 22, Color.WHITE, Typeface.BOLD);
        LinearLayout distanceStat = stat("DISTANCE PARCOURUE  ↻", distanceText);
        // stat adds the value first and the caption second, so child 1 is the caption that
        // updateDistanceDisplay rewrites for each mode.
        distanceCaption = (TextView) distanceStat.getChildAt(1);
        distanceStat.setClickable(true); distanceStat.setFocusable(true);
        distanceStat.setContentDescription("Changer l’affichage de la distance");
        distanceStat.setOnClickListener(v -> cycleDistanceDisplay());
        header.addView(distanceStat, new LinearLayout.LayoutParams(0, dp(66), 1));
        View divider = new View(this); divider.setBackgroundColor(Color.argb(90, 255, 255, 255));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(42));
        dividerParams.gravity = Gravity.CENTER_VERTICAL; header.addView(divider, dividerParams);
        header.addView(stat("TEMPS", timeText), new LinearLayout.LayoutParams(0, dp(66), 1));
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP); headerParams.setMargins(dp(12),dp(12),dp(12),0);
        // The stats header only shows during a ride; the receiver toggles it again on each update.
        dashboard.addView(header, headerParams); rideStatsHeader = header; rideStatsHeader.setVisibility(running ? View.VISIBLE : View.GONE);

        ghostText = text("", 13, Color.WHITE, Typeface.BOLD); ghostText.setGravity(Gravity.CENTER);
        ghostText.setVisibility(View.GONE); ghostText.setBackground(rounded(Color.argb(225, 16, 35, 29), 16));
        ghostText.setPadding(dp(12), dp(7), dp(12), dp(7));
        FrameLayout.LayoutParams ghostParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // When the navigation banner is shown at 88 dp from the top, the ghost text and the
        // history button move down to 200 dp to stay below it; otherwise they sit at 108 dp.
        ghostParams.setMargins(0, dp(running && generatedPlan != null ? 200 : 108), 0, 0);
        dashboard.addView(ghostText, ghostParams);
        // The banner is only built for a running ride whose plan has instructions; otherwise both
        // banner fields become null, which makes updateNavigationBanner return early.
        if (running && generatedPlan != null && !generatedPlan.instructions.isEmpty()) {
            LinearLayout navigation = vertical(); navigation.setPadding(dp(14), dp(9), dp(14), dp(9));
            navigation.setBackground(rounded(Color.argb(245, 16, 35, 29), 18));
            navigationInstructionText = text("↑  Suivez l’itinéraire", 18, Color.WHITE, Typeface.BOLD);
            navigationInstructionText.setGravity(Gravity.CENTER_VERTICAL);
            navigationNextText = text("Ensuite : —", 12, MINT, Typeface.BOLD);
            navigationNextText.setPadding(0, dp(3), 0, 0);
            navigation.addView(navigationInstructionText, lp(MATCH_PARENT, WRAP_CONTENT));
            navigation.addView(navigationNextText, lp(MATCH_PARENT, WRAP_CONTENT));
            FrameLayout.LayoutParams navigationParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
            navigationParams.setMargins(dp(12), dp(88), dp(12), 0); dashboard.addView(navigation, navigationParams);
        } else { navigationInstructionText = null; navigationNextText = null; }

        Button history = button("≡  SORTIES", Color.argb(225, 16, 35, 29), Color.WHITE);
        history.setOnClickListener(v -> showHistory()); FrameLayout.LayoutParams historyParams = new FrameLayout.LayoutParams(dp(126), dp(46), Gravity.END | Gravity.TOP);
        historyParams.setMargins(0, dp(running && generatedPlan != null ? 200 : 108), dp(14), 0); dashboard.addView(history, historyParams);

        LinearLayout speedBubble = vertical(); speedBubble.setGravity(Gravity.CENTER); speedBubble.setPadding(dp(5), dp(8), dp(5), dp(5));
        speedBubble.setBackground(oval(Color.argb(242, 16, 35, 29), MINT, 3));
        speedText = text("0.0", 42, Color.WHITE, Typeface.BOLD); speedText.setGravity(Gravity.CENTER);
        speedBubble.addView(speedText, lp(MATCH_PARENT, dp(58))); speedCaption = text("km/h", 13, MINT, Typeface.BOLD); speedCaption.setGravity(Gravity.CENTER);
        speedBubble.addView(speedCaption, lp(MATCH_PARENT, dp(25)));
        FrameLayout.LayoutParams speedParams = new FrameLayout.LayoutParams(dp(142), dp(142), Gravity.BOTTOM | Gravity.START);
        speedParams.setMargins(dp(18), 0, 0, dp(18));
        dashboard.addView(speedBubble, speedParams);
        gpsText = text(running ? "● GPS" : "○ GPS PRÊT", 11, Color.WHITE, Typeface.BOLD);
        gpsText.setGravity(Gravity.CENTER); gpsText.setBackground(rounded(Color.argb(210, 16, 35, 29), 14));
        gpsText.setPadding(dp(10), dp(5), dp(10), dp(5)); FrameLayout.LayoutParams gpsParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        gpsParams.setMargins(dp(36), 0, 0, dp(164)); dashboard.addView(gpsText, gpsParams);
        TextView recenter = text("◎", 25, Color.WHITE, Typeface.BOLD);
        recenter.setGravity(Gravity.CENTER); recenter.setContentDescription("Recentrer la carte sur ma position");
        recenter.setBackground(oval(Color.argb(235, 16, 35, 29), MINT, 2));
        recenter.setClickable(true); recenter.setFocusable(true);
        recenter.setOnClickListener(v -> recenterMap());
        FrameLayout.LayoutParams recenterParams = new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.BOTTOM | Gravity.START);
        recenterParams.setMargins(dp(30), 0, 0, dp(210));
        dashboard.addView(recenter, recenterParams);

        compassButton = text("↑", 25, BG, Typeface.BOLD);
        compassButton.setGravity(Gravity.CENTER); compassButton.setClickable(true); compassButton.setFocusable(true);
        compassButton.setOnClickListener(v -> { northUp = !northUp; applyMapOrientation();
            Toast.makeText(this, northUp ? "Nord en haut" : "Carte orientée selon votre direction",
                    Toast.LENGTH_SHORT).show(); });
        refreshCompassButton();
        FrameLayout.LayoutParams compassParams = new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.BOTTOM | Gravity.START);
        compassParams.setMargins(dp(30), 0, 0, dp(270));
        dashboard.addView(compassButton, compassParams);

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        // Both ride buttons are created in every case because the receiver sets their text and
        // visibility; they are only attached to the layout while running.
        pauseButton = button("PAUSE", Color.TRANSPARENT, Color.WHITE); pauseButton.setVisibility(running ? View.VISIBLE : View.GONE);
        pauseButton.setOnClickListener(v -> sendService(TrackingService.ACTION_PAUSE));
        primaryButton = button("TERMINER", ORANGE, BG); primaryButton.setVisibility(running ? View.VISIBLE : View.GONE);
        // Stopping goes through the service, and the resulting finished broadcast resets state
        // here.
        primaryButton.setOnClickListener(v -> sendService(TrackingService.ACTION_STOP));
        if (running) {
            actions.addView(pauseButton, lp(dp(118), dp(54)));
            LinearLayout.LayoutParams primaryParams = lp(dp(132), dp(54)); primaryParams.leftMargin = dp(8);
            actions.addView(primaryButton, primaryParams);
        } else {
            Button newRide = button("＋  NOUVEAU TRAJET", MINT, BG);
            // A new trip discards any prepared route, ghost reference and destination, so the
            // preparation screen starts empty.
            newRide.setOnClickListener(v -> { generatedPlan = null; selectedReferenceRide = null;
                pendingRideName = ""; pendingPointToPoint = false; pendingDestinationLabel = ""; showNewRide(); });
            actions.addView(newRide, lp(dp(210), dp(56)));
        }
        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END); actionsParams.setMargins(0,0,dp(16),dp(58));
        dashboard.addView(actions, actionsParams);
        TextView version = text("v0.2.10-beta", 10, Color.WHITE, Typeface.BOLD);
        version.setGravity(Gravity.CENTER); version.setPadding(dp(7), dp(3), dp(7), dp(3));
        version.setBackground(rounded(Color.argb(175, 16, 35, 29), 10));
        FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        versionParams.setMargins(0, 0, dp(12), dp(12)); dashboard.addView(version, versionParams);
        content.addView(dashboard);
        // Must run after the map is attached so the position marker and live track are added to
        // this new map.
        updateMapPosition();
        // Adds the route after updateMapPosition; drawActiveRoute inserts it at overlay index 0,
        // so it lies under the marker and the live track.
        if (running && generatedPlan != null) {
            drawActiveRoute();
            // Places the ghost at the route start with a zero delta until the service sends its
            // first ghost position.
            if (selectedReferenceRide != null && !generatedPlan.points.isEmpty()) {
                GeoPoint ghostStart = generatedPlan.points.get(0);
                updateGhostMarker(ghostStart.getLatitude(), ghostStart.getLongitude(),
                        selectedReferenceRide.name, selectedReferenceRide.durationMs, 0);
            }
            updateNavigationBanner();
        }
    }

    /**
     * Preparation screen: a name field, buttons for a random loop or a destination, and a start
     * button whose label depends on whether a plan is prepared; any prepared plan is drawn on the
     * map behind the panel.
     */
    private void showNewRide() {
        currentTab = 1; content.removeAllViews(); positionMarker = null;
        FrameLayout preparation = new FrameLayout(this);
        map = createCycleMap();
        preparation.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout panel = vertical();
        panel.setPadding(dp(22), dp(20), dp(22), dp(20));
        panel.setBackground(rounded(Color.argb(238, 16, 35, 29), 24));

        panel.addView(text("NOUVEAU TRAJET", 23, Color.WHITE, Typeface.BOLD));
        panel.addView(text("Partez librement, créez une boucle ou rejoignez une destination à vélo.", 14,
                Color.LTGRAY, Typeface.NORMAL));

        tripNameInput = new EditText(this);
        tripNameInput.setHint("Nom du nouveau trajet — facultatif");
        tripNameInput.setSingleLine(true);
        tripNameInput.setTextColor(Color.WHITE);
        tripNameInput.setHintTextColor(Color.LTGRAY);
        // With a ghost reference the ride keeps that ride's name, which ties the new attempt to
        // the same route; otherwise the name typed earlier is restored.
        tripNameInput.setText(selectedReferenceRide == null ? pendingRideName : selectedReferenceRide.name);
        panel.addView(tripNameInput, lp(MATCH_PARENT, dp(52)));
        TextView nameHelp = text("Ce nom servira à retrouver ce parcours, ses chronos et ses fantômes.",
                12, Color.LTGRAY, Typeface.NORMAL);
        panel.addView(nameHelp, lp(MATCH_PARENT, WRAP_CONTENT));

        // Empty when no route is prepared; otherwise it shows the same summary as the preview
        // screen.
        routeStatus = text(generatedPlan == null ? "" : routeSummary(generatedPlan),
                13, MINT, Typeface.BOLD);
        LinearLayout.LayoutParams statusParams = lp(MATCH_PARENT, WRAP_CONTENT);
        statusParams.topMargin = dp(8);
        panel.addView(routeStatus, statusParams);

        randomRouteButton = button("⟳  GÉNÉRER UN TRAJET ALÉATOIRE", Color.WHITE, BG);
        randomRouteButton.setOnClickListener(v -> {
            // The typed name is saved before the dialog opens, because the screen is rebuilt
            // afterwards and the field is lost.
            pendingRideName = tripNameInput.getText().toString().trim();
            showRandomRouteOptions();
        });
        LinearLayout.LayoutParams randomParams = lp(MATCH_PARENT, dp(56));
        randomParams.topMargin = dp(14);
        panel.addView(randomRouteButton, randomParams);
        Button destinationButton = button("⌖  ALLER À UNE DESTINATION", MINT, BG);
        destinationButton.setOnClickListener(v -> {
            pendingRideName = tripNameInput.getText().toString().trim();
            showDestinationOptions();
        });
        LinearLayout.LayoutParams destinationParams = lp(MATCH_PARENT, dp(56));
        destinationParams.topMargin = dp(10);
        panel.addView(destinationButton, destinationParams);

        Button start = button(generatedPlan == null ? "DÉMARRER UNE SORTIE LIBRE" : "LANCER CE TRAJET",
                ORANGE, BG);
        start.setOnClickListener(v -> {
            // Without location permission the start button only asks for it and does nothing else.
            if (!hasLocation()) { requestPermissionsIfNeeded(); return; }
            pendingRideName = tripNameInput.getText().toString().trim();
            startPreparedRide();
        });
        LinearLayout.LayoutParams startParams = lp(MATCH_PARENT, dp(60)); startParams.topMargin = dp(10);
        panel.addView(start, startParams);
        Button cancel = button("ANNULER", Color.TRANSPARENT, Color.WHITE);
        cancel.setOnClickListener(v -> showDashboard());
        panel.addView(cancel, lp(MATCH_PARENT, dp(48)));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        panelParams.setMargins(dp(16), 0, dp(16), dp(16));
        preparation.addView(panel, panelParams);
        content.addView(preparation);
        updateMapPosition();
        // Returns early when no plan exists, so a free ride shows only the position.
        drawGeneratedRoute();
    }

    /**
     * Dialog for a random loop: spinner position 0 selects the mountain bike profile, and the seek
     * bar's 0–199 progress maps to 1–200 km.
     */
    private void showRandomRouteOptions() {
        LinearLayout form = vertical();
        form.setPadding(dp(24), dp(8), dp(24), 0);
        form.addView(text("Type de vélo", 13, Color.WHITE, Typeface.BOLD));
        Spinner profile = new Spinner(this);
        profile.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"VTT — chemins et pistes agricoles", "Vélo de course — petites routes"}));
        form.addView(profile, lp(MATCH_PARENT, dp(52)));
        TextView distanceLabel = text("Distance souhaitée : 30 km", 14, Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams distanceLabelParams = lp(MATCH_PARENT, WRAP_CONTENT); distanceLabelParams.topMargin = dp(12);
        form.addView(distanceLabel, distanceLabelParams);
        // Progress 29 stands for 30 km, matching the label's initial text.
        SeekBar distance = new SeekBar(this); distance.setMax(199); distance.setProgress(29);
        distance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                distanceLabel.setText("Distance souhaitée : " + (progress + 1) + " km"); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        form.addView(distance, lp(MATCH_PARENT, dp(48)));

        // The positive button passes the mountain-bike flag and the distance in km straight to
        // generateRandomRoute, which checks the position itself.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Générer une boucle aléatoire")
                .setView(form)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Générer", (d, w) ->
                        generateRandomRoute(profile.getSelectedItemPosition() == 0,
                                distance.getProgress() + 1))
                .create();
        // Button colours can only be set once the dialog is shown, because getButton returns the
        // buttons only after that.
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MINT);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        });
        dialog.show();
    }

    private void showDestinationOptions() {
        LinearLayout form = vertical();
        form.setPadding(dp(24), dp(8), dp(24), 0);
        form.addView(text("Adresse, ville ou lieu-dit d’arrivée", 13, Color.WHITE, Typeface.BOLD));
        EditText destination = new EditText(this);
        destination.setHint("Ex. Les Trois Chênes, Valbois");
        destination.setSingleLine(true);
        destination.setTextColor(Color.WHITE);
        destination.setHintTextColor(Color.LTGRAY);
        form.addView(destination, lp(MATCH_PARENT, dp(54)));
        TextView profileLabel = text("Type de vélo", 13, Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams profileLabelParams = lp(MATCH_PARENT, WRAP_CONTENT);
        profileLabelParams.topMargin = dp(12);
        form.addView(profileLabel, profileLabelParams);
        Spinner profile = new Spinner(this);
        profile.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"VTT — chemins et petites routes", "Vélo de route — routes revêtues et calmes"}));
        form.addView(profile, lp(MATCH_PARENT, dp(52)));

        // The positive button gets a null listener here; its real handler is installed in the show
        // listener below.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Choisir une destination")
                .setView(form)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Rechercher", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MINT);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            // Replaces the default handler so the dialog stays open on invalid input
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String query = destination.getText().toString().trim();
                // Fewer than 3 characters after trimming puts an error on the field and leaves the
                // dialog open.
                if (query.length() < 3) {
                    destination.setError("Indiquez au moins 3 caractères");
                    return;
                }
                // The destination search needs a start fix, so without one or without permission
                // the dialog stays open and a toast explains why.
                if (Double.isNaN(lastLat) || !hasLocation()) {
                    requestPermissionsIfNeeded();
                    Toast.makeText(this, "Position GPS nécessaire pour calculer le départ",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                searchDestination(query, profile.getSelectedItemPosition() == 0);
            });
        });
        dialog.show();
    }

    /**
     * Destination search: stores the bike profile, marks the trip as point-to-point, shows a
     * waiting screen, then either reports that nothing was found or offers the candidates in a
     * list for the user to pick from.
     */
    private void searchDestination(String query, boolean mountainBike) {
        pendingMountainBike = mountainBike;
        pendingPointToPoint = true;
        // A distance of 0 makes routeSummary leave out the gap to the requested distance, which
        // only applies to loops.
        pendingDistanceKm = 0;
        final int generationId = ++routeGenerationId;
        showRouteCalculationScreen("RECHERCHE DE LA DESTINATION…");
        routeGenerator.findDestinations(query, lastLat, lastLon, (destinations, error) -> {
            // Ignore results of superseded or cancelled requests
            if (isFinishing() || isDestroyed() || currentTab != 1 || generationId != routeGenerationId) return;
            // A null or empty result sends the user back to preparation with the error text and a
            // shortcut back to the destination dialog.
            if (destinations == null || destinations.isEmpty()) {
                showNewRide();
                new AlertDialog.Builder(this)
                        .setTitle("Destination introuvable")
                        .setMessage(error)
                        .setPositiveButton("Modifier", (d, w) -> showDestinationOptions())
                        .show();
                return;
            }
            // Labels follow the result order, so the index the user taps selects the same
            // destination.
            String[] labels = new String[destinations.size()];
            for (int i = 0; i < destinations.size(); i++) labels[i] = destinations.get(i).label;
            // Cancelling the list by Back or outside touch returns to preparation; "Modifier" also
            // reopens the destination dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Choisissez l’arrivée")
                    .setItems(labels, (d, which) -> calculateDestinationRoute(destinations.get(which)))
                    .setNegativeButton("Modifier", (d, w) -> { showNewRide(); showDestinationOptions(); })
                    .setOnCancelListener(d -> showNewRide())
                    .show();
        });
    }

    /**
     * Computes a route from the current fix to the chosen destination with the stored profile; on
     * success the plan becomes generatedPlan and the preview shows, and on failure the user
     * returns to preparation with the error.
     */
    private void calculateDestinationRoute(RouteGenerator.Destination destination) {
        pendingDestinationLabel = destination.label;
        // A new generation id makes any answer still pending from the search or an earlier route
        // request be ignored.
        final int generationId = ++routeGenerationId;
        showRouteCalculationScreen("CALCUL DE L’ITINÉRAIRE SÛR…");
        routeGenerator.routeTo(lastLat, lastLon, destination, pendingMountainBike, (plan, error) -> {
            if (isFinishing() || isDestroyed() || currentTab != 1 || generationId != routeGenerationId) return;
            if (plan == null) {
                showNewRide();
                new AlertDialog.Builder(this)
                        .setTitle("Itinéraire introuvable")
                        .setMessage(error)
                        .setPositiveButton("Réessayer", (d, w) -> showDestinationOptions())
                        .show();
                return;
            }
            generatedPlan = plan;
            showGeneratedRoutePreview();
        });
    }

    /**
     * Asks RouteGenerator for a loop of about distanceKm starting at the current fix; the retry
     * button repeats the call with the same arguments.
     */
    private void generateRandomRoute(boolean mountainBike, int distanceKm) {
        // The generator needs a start point, so the call stops here without a fix or permission.
        if (Double.isNaN(lastLat) || !hasLocation()) {
            requestPermissionsIfNeeded();
            Toast.makeText(this, "Position GPS nécessaire pour créer une boucle", Toast.LENGTH_LONG).show();
            return;
        }
        pendingMountainBike = mountainBike;
        pendingDistanceKm = distanceKm;
        // Taken before the request starts; a later request or Cancel changes routeGenerationId, so
        // this callback discards its result.
        final int generationId = ++routeGenerationId;
        pendingPointToPoint = false;
        pendingDestinationLabel = "";
        showRouteCalculationScreen("CALCUL DE LA BOUCLE…");
        routeGenerator.generate(lastLat, lastLon, distanceKm, mountainBike, (plan, error) -> {
            if (isFinishing() || isDestroyed() || currentTab != 1 || generationId != routeGenerationId) return;
            if (plan == null) {
                showNewRide();
                new AlertDialog.Builder(this)
                        .setTitle("Boucle introuvable")
                        .setMessage(error)
                        .setPositiveButton("Réessayer", (d, w) -> generateRandomRoute(mountainBike, distanceKm))
                        .show();
                return;
            }
            generatedPlan = plan;
            showGeneratedRoutePreview();
        });
    }

    /**
     * Waiting screen shown while a route is computed; it sets currentTab to 1, which the result
     * callbacks require before they apply anything.
     */
    private void showRouteCalculationScreen(String message) {
        currentTab = 1;
        content.removeAllViews();
        positionMarker = null;
        FrameLayout preview = new FrameLayout(this);
        map = createCycleMap();
        preview.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView progress = text(message, 16, Color.WHITE, Typeface.BOLD);
        progress.setGravity(Gravity.CENTER);
        progress.setPadding(dp(18), dp(12), dp(18), dp(12));
        progress.setBackground(rounded(Color.argb(235, 16, 35, 29), 18));
        FrameLayout.LayoutParams progressParams =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        preview.addView(progress, progressParams);
        Button cancel = button("ANNULER", Color.argb(235, 16, 35, 29), Color.WHITE);
        cancel.setOnClickListener(v -> {
            // Bumping the id before cancelling makes a result that is already on its way fail the
            // id check.
            routeGenerationId++;
            routeGenerator.cancel();
            showNewRide();
        });
        FrameLayout.LayoutParams cancelParams =
                new FrameLayout.LayoutParams(dp(150), dp(52), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cancelParams.bottomMargin = dp(28);
        preview.addView(cancel, cancelParams);
        content.addView(preview);
        updateMapPosition();
    }

    /**
     * Preview of generatedPlan with its summary, a button to change it and a button to start; the
     * change button reopens the destination dialog for point-to-point trips and generates a new
     * loop with the same settings otherwise.
     */
    private void showGeneratedRoutePreview() {
        currentTab = 1; content.removeAllViews(); positionMarker = null;
        FrameLayout preview = new FrameLayout(this);
        map = createCycleMap(); preview.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView summary = text(routeSummary(generatedPlan), 14, MINT, Typeface.BOLD);
        summary.setGravity(Gravity.CENTER); summary.setPadding(dp(16), dp(10), dp(16), dp(10));
        summary.setBackground(rounded(Color.argb(238, 16, 35, 29), 18));
        FrameLayout.LayoutParams summaryParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        summaryParams.topMargin = dp(16); preview.addView(summary, summaryParams);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        Button change = button(pendingPointToPoint ? "MODIFIER L’ARRIVÉE" : "GÉNÉRER UN AUTRE",
                Color.argb(238, 16, 35, 29), Color.WHITE);
        // The current plan is dropped before a new one is requested, so cancelling the new request
        // leaves nothing prepared.
        change.setOnClickListener(v -> { generatedPlan = null;
            if (pendingPointToPoint) {
                showNewRide();
                showDestinationOptions();
            } else generateRandomRoute(pendingMountainBike, pendingDistanceKm); });
        Button start = button("VALIDER ET LANCER", ORANGE, BG);
        start.setOnClickListener(v -> startPreparedRide());
        actions.addView(change, lp(dp(165), dp(56)));
        LinearLayout.LayoutParams startParams = lp(dp(190), dp(56)); startParams.leftMargin = dp(8);
        actions.addView(start, startParams);
        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        actionsParams.bottomMargin = dp(28); preview.addView(actions, actionsParams);
        content.addView(preview); updateMapPosition(); drawGeneratedRoute();
    }

    /**
     * Starts a ride from whatever is prepared, which can be nothing for a free ride, a generated
     * plan, or a saved ride used as ghost.
     */
    private void startPreparedRide() {
        if (!hasLocation()) { requestPermissionsIfNeeded(); return; }
        String name = pendingRideName.trim();
        // An empty name falls back to the ghost reference's name, otherwise to a name built from
        // the current date and time.
        if (name.isEmpty()) {
            name = selectedReferenceRide == null ? defaultRideName(System.currentTimeMillis())
                    : selectedReferenceRide.name;
        }
        // Per-ride display state is reset before the service starts, so the first broadcast is not
        // mixed with values from an earlier ride.
        liveTrack.clear(); navigationRouteIndex = 0; distanceDisplayMode = 0; currentRideDistanceM = 0;
        startRide(name, selectedReferenceRide); running = true; currentTab = 0; showDashboard();
    }

    /**
     * Formats the start time in French style; for example 14 March at 9:05 gives "Sortie du
     * 14/03/… à 09:05".
     */
    private static String defaultRideName(long timeMillis) {
        return "Sortie du " + new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE)
                .format(new Date(timeMillis));
    }

    /**
     * Draws the prepared plan as a thick blue line, adds a marker at the last point for
     * point-to-point trips, and zooms the map to fit the route with 54 dp of padding.
     */
    private void drawGeneratedRoute() {
        if (map == null || generatedPlan == null || generatedPlan.points.isEmpty()) return;
        // The list is copied once and shared by the polyline and by the zoom task that may run
        // later.
        ArrayList<GeoPoint> routePoints = new ArrayList<>(generatedPlan.points);
        Polyline route = new Polyline(map); route.setPoints(routePoints);
        route.getOutlinePaint().setColor(Color.rgb(22, 92, 220));
        route.getOutlinePaint().setStrokeWidth(dp(7)); route.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
        route.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND); route.getOutlinePaint().setAntiAlias(true);
        map.getOverlays().add(route);
        if (pendingPointToPoint) {
            Marker destination = new Marker(map);
            destination.setPosition(routePoints.get(routePoints.size() - 1));
            destination.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            destination.setTitle(pendingDestinationLabel);
            map.getOverlays().add(destination);
        }
        map.invalidate();
        // Zooming to the route needs the map to have been laid out
        Runnable frameRoute = () -> {
            // Zooming to a bounding box needs a non-zero view size; the check also covers the case
            // where the map has been replaced or removed meanwhile.
            if (map == null || map.getWidth() <= 0 || map.getHeight() <= 0) return;
            map.zoomToBoundingBox(BoundingBox.fromGeoPoints(routePoints), false, dp(54));
            map.invalidate();
        };
        // A map that is already measured gets the zoom posted at once; otherwise a one-shot layout
        // listener waits for the first layout with a positive size and then removes itself.
        if (map.getWidth() > 0 && map.getHeight() > 0) map.post(frameRoute);
        else map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right <= left || bottom <= top) return;
                view.removeOnLayoutChangeListener(this);
                view.post(frameRoute);
            }
        });
    }

    /**
     * Draws the route being followed during a ride, zoomed in to 17.2 and centred on the rider, or
     * on the route start when there is no fix yet.
     */
    private void drawActiveRoute() {
        if (map == null || generatedPlan == null || generatedPlan.points.isEmpty()) return;
        Polyline route = new Polyline(map); route.setPoints(new ArrayList<>(generatedPlan.points));
        route.getOutlinePaint().setColor(Color.rgb(22, 92, 220));
        route.getOutlinePaint().setStrokeWidth(dp(6)); route.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
        route.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND); route.getOutlinePaint().setAntiAlias(true);
        // Inserting at index 0 puts the route beneath overlays already on the map, such as the
        // position marker and the live track.
        map.getOverlays().add(0, route); map.getController().setZoom(17.2);
        GeoPoint focus = Double.isNaN(lastLat)
                ? generatedPlan.points.get(0) : new GeoPoint(lastLat, lastLon);
        map.getController().setCenter(focus); map.invalidate();
    }

    /**
     * Finds where the rider is along the route and shows the next instruction with the distance to
     * it, plus the one after it. It returns early unless a ride is running, the plan has points
     * and instructions, the banner exists and a fix is known.
     */
    private void updateNavigationBanner() {
        if (!running || generatedPlan == null || navigationInstructionText == null
                || generatedPlan.points.isEmpty() || generatedPlan.instructions.isEmpty()
                || Double.isNaN(lastLat)) return;
        GeoPoint current = new GeoPoint(lastLat, lastLon);
        // Search the closest route point in a window around the last known progress
        int start = Math.max(0, navigationRouteIndex - 12);
        // For example, with progress at index 100 the search covers indices 88 to 450, capped at
        // the last point; this keeps the search short and stops a nearby later section of the
        // route from being matched early.
        int end = Math.min(generatedPlan.points.size() - 1, navigationRouteIndex + 350);
        double closestDistance = Double.MAX_VALUE; int closestIndex = navigationRouteIndex;
        for (int i = start; i <= end; i++) {
            double distance = current.distanceToAsDouble(generatedPlan.points.get(i));
            if (distance < closestDistance) { closestDistance = distance; closestIndex = i; }
        }
        // Progress never moves backwards, even when the closest point in the window lies behind
        // it.
        navigationRouteIndex = Math.max(navigationRouteIndex, closestIndex);
        // Defaults to the last instruction when every instruction lies before the current
        // progress.
        int instructionIndex = generatedPlan.instructions.size() - 1;
        for (int i = 0; i < generatedPlan.instructions.size(); i++) {
            NavigationInstruction candidate = generatedPlan.instructions.get(i);
            // Picks the first instruction whose route index is at or after the progress, which is
            // the next manoeuvre ahead.
            if (candidate.shapeIndex >= navigationRouteIndex) { instructionIndex = i; break; }
        }
        NavigationInstruction instruction = generatedPlan.instructions.get(instructionIndex);
        // The distance is measured along the route, not in a straight line, from the progress
        // point to the instruction's point, clamped to the last index.
        double distanceM = routeDistance(navigationRouteIndex,
                Math.min(generatedPlan.points.size() - 1, instruction.shapeIndex));
        // Within 10 m of the manoeuvre the banner already shows the following instruction, unless
        // this one is the last.
        if (distanceM < 10 && instructionIndex < generatedPlan.instructions.size() - 1) {
            instructionIndex++;
            instruction = generatedPlan.instructions.get(instructionIndex);
            distanceM = routeDistance(navigationRouteIndex,
                    Math.min(generatedPlan.points.size() - 1, instruction.shapeIndex));
        }
        navigationInstructionText.setText(instruction.icon + "  " + instruction.text +
                "  •  " + navigationDistance(distanceM));
        if (instructionIndex + 1 < generatedPlan.instructions.size()) {
            NavigationInstruction next = generatedPlan.instructions.get(instructionIndex + 1);
            navigationNextText.setText("Ensuite : " + next.icon + "  " + next.text);
        } else navigationNextText.setText("Dernière instruction");
    }

    /**
     * Sums the segment lengths between route indices from and to; it returns 0 when there is no
     * plan or when to is not after from.
     */
    private double routeDistance(int from, int to) {
        if (generatedPlan == null || to <= from) return 0;
        double distance = 0;
        for (int i = from; i < to; i++) {
            distance += generatedPlan.points.get(i)
                    .distanceToAsDouble(generatedPlan.points.get(i + 1));
        }
        return distance;
    }

    /**
     * Handles taps on the distance stat; without a route of at least 2 points only the travelled
     * distance can be shown, so the mode is reset to 0 and a toast explains why.
     */
    private void cycleDistanceDisplay() {
        if (generatedPlan == null || generatedPlan.points.size() < 2) {
            distanceDisplayMode = 0;
            updateDistanceDisplay();
            Toast.makeText(this, "Distance restante disponible avec un itinéraire", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cycles 0 → 1 → 2 → 0.
        distanceDisplayMode = (distanceDisplayMode + 1) % 3;
        updateDistanceDisplay();
    }

    /**
     * Renders currentRideDistanceM or route distances according to distanceDisplayMode; any mode
     * whose data is missing falls back to mode 0.
     */
    private void updateDistanceDisplay() {
        if (distanceText == null || distanceCaption == null) return;
        double travelledKm = Math.max(0, currentRideDistanceM) / 1000.0;
        // Remaining distance runs from the current progress index to the end of the route. For
        // example, on a 20 km route with 6.5 km behind the progress point it shows "13,50 km".
        if (distanceDisplayMode == 1 && generatedPlan != null && !generatedPlan.points.isEmpty()) {
            double remainingKm = routeDistance(Math.min(navigationRouteIndex,
                    generatedPlan.points.size() - 1), generatedPlan.points.size() - 1) / 1000.0;
            distanceText.setTextSize(22);
            distanceText.setText(String.format(Locale.FRANCE, "%.2f km", Math.max(0, remainingKm)));
            distanceCaption.setText("DISTANCE RESTANTE  ↻");
        } else if (distanceDisplayMode == 2 && generatedPlan != null) {
            distanceText.setTextSize(18);
            distanceText.setText(String.format(Locale.FRANCE, "%.2f / %.2f km",
                    travelledKm, Math.max(0, generatedPlan.distanceM) / 1000.0));
            distanceCaption.setText("PARCOURUE / TOTALE  ↻");
        } else {
            // Also resets a mode of 1 or 2 that no longer has a plan, so the next tap starts the
            // cycle from 0.
            distanceDisplayMode = 0;
            distanceText.setTextSize(22);
            distanceText.setText(String.format(Locale.FRANCE, "%.2f km", travelledKm));
            distanceCaption.setText("DISTANCE PARCOURUE  ↻");
        }
    }

    /**
     * Rounds distances for the banner. From 1000 m it shows kilometres to one decimal, so 1234 m
     * gives "dans 1,2 km". Up to 100 m it rounds to 5 m steps, so 73 m gives 75 m; above 100 m it
     * rounds to 10 m steps, so 447 m gives 450 m. It never shows less than one step, so 2 m gives
     * "dans 5 m".
     */
    private static String navigationDistance(double distanceM) {
        if (distanceM >= 1000) return String.format(Locale.FRANCE, "dans %.1f km", distanceM / 1000.0);
        int step = distanceM <= 100 ? 5 : 10;
        int rounded = Math.max(step, (int) Math.round(distanceM / step) * step);
        return "dans " + rounded + " m";
    }

    /**
     * Builds the one-line description of a plan; destination plans are recognised by the profile
     * prefix and show the destination label, while loops show the profile and, for generated
     * loops, the gap to the requested distance.
     */
    private String routeSummary(RoutePlan plan) {
        if (plan.profile.startsWith("destination_")) {
            String profile = plan.profile.endsWith("mtb") ? "VTT" : "route";
            return String.format(Locale.FRANCE, "✓ Vers %s  •  %s  •  %.1f km  •  environ %s",
                    pendingDestinationLabel, profile,
                    plan.distanceM / 1000.0,
                    formatDuration(plan.durationMs).substring(0, 5));
        }
        String profile = plan.profile.equals("mtb") ? "VTT"
                : plan.profile.equals("saved") ? "enregistrée" : "route";
        if (!plan.profile.equals("saved") && pendingDistanceKm > 0) {
            // The percentage gap between the actual and the requested length; for example 32.4 km
            // against 30 km gives round(8.0) = 8, shown as "+8 %", and 27 km gives "-10 %".
            int difference = (int) Math.round(((plan.distanceM / (pendingDistanceKm * 1000.0)) - 1.0) * 100.0);
            return String.format(Locale.FRANCE,
                    "✓ Boucle %s  •  %.1f km  •  écart %s%d %%  •  environ %s",
                    profile, plan.distanceM / 1000.0, difference > 0 ? "+" : "", difference,
                    formatDuration(plan.durationMs).substring(0, 5));
        }
        return String.format(Locale.FRANCE, "✓ Boucle %s  •  %.1f km  •  environ %s",
                profile, plan.distanceM / 1000.0, formatDuration(plan.durationMs).substring(0, 5));
    }

    /**
     * Full-screen map with a title bar and a colour legend; it does not change currentTab.
     */
    private void showMap() {
        content.removeAllViews(); positionMarker = null; LinearLayout wrapper = vertical();
        TextView banner = text("CARTE VÉLO  •  PISTES, VOIES VERTES & FORÊTS", 12, CREAM,
                Typeface.BOLD); banner.setGravity(Gravity.CENTER); banner.setBackgroundColor(BG);
        banner.setPadding(dp(8),dp(10),dp(8),dp(10)); wrapper.addView(banner);
        map = createCycleMap(); wrapper.addView(map, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        TextView legend = text("— bleu : itinéraire cyclable    ··· vert : voie verte / nature", 12,
                BG, Typeface.NORMAL); legend.setPadding(dp(14), dp(12), dp(14), dp(12));
        wrapper.addView(legend); content.addView(wrapper); updateMapPosition();
        updateNavigationBanner();
    }

    /**
     * Creates a CyclOSM-tiled MapView centred on the last fix or on a default point, and turns
     * position following back on because the new map starts centred on the rider.
     */
    private MapView createCycleMap() {
        mapFollowLocation = true;
        // Tile URLs are built as base URL plus zoom/x/y and the ".png" ending, with osmdroid
        // choosing among the three base URLs.
        MapView map = new MapView(this); OnlineTileSourceBase source = new OnlineTileSourceBase("CyclOSM", 0, 20, 256, ".png",
                new String[]{"https://a.tile-cyclosm.openstreetmap.fr/cyclosm/", "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/", "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/"},
                "© OpenStreetMap contributors, CyclOSM") { @Override public String getTileURLString(long index) {
                return getBaseUrl() + MapTileIndex.getZoom(index) + "/" + MapTileIndex.getX(index) + "/" + MapTileIndex.getY(index) + mImageFilenameEnding; } };
        map.setTileSource(source);
        map.setMultiTouchControls(true); map.setHorizontalMapRepetitionEnabled(false); map.setVerticalMapRepetitionEnabled(false);
        // Zoom is limited to 5–18, narrower than the 0–20 range declared for the tile source.
        map.setMinZoomLevel(5.0); map.setMaxZoomLevel(18.0);
        map.setFlingEnabled(true);
        // Stop following the position as soon as the user touches the map
        map.setOnTouchListener((v, event) -> {
            // Only the first finger down counts; returning false leaves the gesture to the map's
            // own pan and zoom handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mapFollowLocation = false;
            }
            return false;
        });
        map.getController().setZoom(15.5);
        map.getController().setCenter(new GeoPoint(Double.isNaN(lastLat) ? 48.8566 : lastLat,
                Double.isNaN(lastLon) ? 2.3522 : lastLon));
        return map;
    }

    /**
     * Moves or creates the position marker, redraws the live track, keeps the map centred while
     * following and reapplies the orientation. It does nothing without a map or a fix.
     */
    private void updateMapPosition() {
        if (map == null || Double.isNaN(lastLat)) return;
        GeoPoint point = new GeoPoint(lastLat, lastLon);
        // The marker is recreated when it is missing or belongs to an earlier map whose overlays
        // do not contain it; screen builders also reset it to null.
        if (positionMarker == null || !map.getOverlays().contains(positionMarker)) {
            positionMarker = new Marker(map);
            positionMarker.setTitle("Ma position");
            positionMarker.setIcon(positionMarkerIcon());
            positionMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            map.getOverlays().add(positionMarker);
        }
        positionMarker.setPosition(point);
        positionMarker.setRotation(currentBearing);
        // The track overlay is created the same way as the marker, and setPoints receives the
        // current liveTrack on every call.
        if (!liveTrack.isEmpty()) {
            if (livePolyline == null || !map.getOverlays().contains(livePolyline)) {
                livePolyline = new Polyline(map);
                livePolyline.getOutlinePaint().setColor(ORANGE);
                livePolyline.getOutlinePaint().setStrokeWidth(dp(6));
                map.getOverlays().add(livePolyline);
            }
            livePolyline.setPoints(liveTrack);
        }
        // animateTo pans smoothly; following stops once the user touches the map.
        if (mapFollowLocation) map.getController().animateTo(point);
        applyMapOrientation();
        map.invalidate();
    }

    /**
     * Draws a 48 dp icon: a translucent halo, an orange arrow pointing up, and a blue dot with a
     * white ring. Because the arrow points to the top, rotating the marker by the bearing turns it
     * to the direction of travel.
     */
    private BitmapDrawable positionMarkerIcon() {
        int size = dp(48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setColor(Color.argb(105, 55, 130, 255));
        canvas.drawCircle(size / 2f, size / 2f, size * 0.46f, halo);

        Paint direction = new Paint(Paint.ANTI_ALIAS_FLAG);
        direction.setColor(ORANGE);
        Path arrow = new Path();
        arrow.moveTo(size / 2f, size * 0.01f);
        arrow.lineTo(size * 0.27f, size * 0.48f);
        arrow.lineTo(size * 0.73f, size * 0.48f);
        arrow.close();
        canvas.drawPath(arrow, direction);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.rgb(28, 104, 230));
        canvas.drawCircle(size / 2f, size / 2f, size * 0.23f, dot);
        dot.setStyle(Paint.Style.STROKE);
        dot.setStrokeWidth(dp(2));
        dot.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.23f, dot);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * When north-up is off the map turns by minus the bearing, so the direction of travel points
     * up; the compass is refreshed to match.
     */
    private void applyMapOrientation() {
        if (map == null) return;
        map.setMapOrientation(northUp ? 0f : -currentBearing, false);
        refreshCompassButton();
    }

    /**
     * The compass turns by the same angle as the map, so its arrow keeps pointing north; its
     * colours and description change with the mode.
     */
    private void refreshCompassButton() {
        if (compassButton == null) return;
        compassButton.setRotation(northUp ? 0f : -currentBearing);
        compassButton.setTextColor(northUp ? BG : Color.WHITE);
        compassButton.setBackground(oval(northUp ? MINT : Color.argb(235, 16, 35, 29), northUp ? BG : ORANGE, 2));
        compassButton.setContentDescription(northUp
                ? "Nord en haut. Appuyer pour orienter la carte selon le déplacement"
                : "Flèche indiquant le nord. Appuyer pour remettre le nord en haut");
    }

    /**
     * Turns following back on and zooms closer during a guided ride (17.2) than otherwise (16.5);
     * without a fix it only shows a toast.
     */
    private void recenterMap() {
        if (map == null || Double.isNaN(lastLat)) {
            Toast.makeText(this, "Position GPS en cours de recherche", Toast.LENGTH_SHORT).show();
            return;
        }
        mapFollowLocation = true;
        map.getController().setZoom(running && generatedPlan != null ? 17.2 : 16.5);
        map.getController().animateTo(new GeoPoint(lastLat, lastLon));
        map.invalidate();
    }

    /**
     * Moves or creates the ghost marker and redraws its icon so the delta text and colour stay
     * current.
     */
    private void updateGhostMarker(double lat, double lon, String name, long duration, long deltaMs) {
        if (map == null) return;
        if (ghostMarker == null || !map.getOverlays().contains(ghostMarker)) {
            ghostMarker = new Marker(map);
            // The icon is 140 dp wide with its round ghost badge centred 32 dp from the left, so
            // an x anchor of 0.23 (about 32/140) puts the ghost itself, not the delta pill, on the
            // position.
            ghostMarker.setAnchor(0.23f, 0.5f);
            map.getOverlays().add(ghostMarker);
        }
        ghostMarker.setIcon(ghostMarkerIcon(deltaMs));
        ghostMarker.setPosition(new GeoPoint(lat, lon));
        ghostMarker.setTitle("👻 " + (name == null ? "Fantôme" : name));
        ghostMarker.setSnippet("Temps de référence : " + formatDuration(duration) +
                " • écart " + formatGhostDelta(deltaMs));
        map.invalidate();
    }

    /**
     * Draws the ghost icon: a 64 dp badge on the left and a pill on the right holding the signed
     * delta, mint when ahead or level and orange when behind.
     */
    private BitmapDrawable ghostMarkerIcon(long deltaMs) {
        int size = dp(64);
        int width = dp(140);
        Bitmap bitmap = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setColor(Color.argb(238, 16, 35, 29));
        // Every coordinate in the badge is a fraction of size, so the drawing scales with the 64
        // dp height.
        canvas.drawCircle(size / 2f, size / 2f, size * 0.48f, halo);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(dp(3));
        halo.setColor(MINT);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.44f, halo);

        Path ghost = new Path();
        ghost.moveTo(size * 0.29f, size * 0.69f);
        ghost.lineTo(size * 0.29f, size * 0.43f);
        ghost.cubicTo(size * 0.29f, size * 0.25f, size * 0.39f, size * 0.17f,
                size * 0.50f, size * 0.17f);
        ghost.cubicTo(size * 0.61f, size * 0.17f, size * 0.71f, size * 0.25f,
                size * 0.71f, size * 0.43f);
        ghost.lineTo(size * 0.71f, size * 0.69f);
        ghost.lineTo(size * 0.63f, size * 0.62f);
        ghost.lineTo(size * 0.56f, size * 0.70f);
        ghost.lineTo(size * 0.49f, size * 0.62f);
        ghost.lineTo(size * 0.42f, size * 0.70f);
        ghost.lineTo(size * 0.35f, size * 0.62f);
        ghost.close();

        Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
        body.setStyle(Paint.Style.FILL);
        body.setColor(Color.WHITE);
        canvas.drawPath(ghost, body);
        body.setStyle(Paint.Style.STROKE);
        body.setStrokeWidth(dp(2));
        body.setStrokeJoin(Paint.Join.ROUND);
        body.setColor(BG);
        canvas.drawPath(ghost, body);

        Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
        face.setColor(BG);
        canvas.drawCircle(size * 0.43f, size * 0.40f, size * 0.035f, face);
        canvas.drawCircle(size * 0.57f, size * 0.40f, size * 0.035f, face);
        face.setStyle(Paint.Style.STROKE);
        face.setStrokeWidth(dp(2));
        canvas.drawArc(size * 0.45f, size * 0.45f, size * 0.55f, size * 0.55f,
                15, 150, false, face);

        Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pill.setColor(Color.argb(242, 16, 35, 29));
        // The pill runs from 55 dp to 2 dp before the right edge and from 13 dp to 51 dp
        // vertically, which centres it on the 64 dp height.
        canvas.drawRoundRect(dp(55), dp(13), width - dp(2), dp(51), dp(18), dp(18), pill);
        pill.setStyle(Paint.Style.STROKE);
        pill.setStrokeWidth(dp(2));
        pill.setColor(deltaMs <= 0 ? MINT : ORANGE);
        canvas.drawRoundRect(dp(55), dp(13), width - dp(2), dp(51), dp(18), dp(18), pill);

        Paint delta = new Paint(Paint.ANTI_ALIAS_FLAG);
        delta.setColor(deltaMs <= 0 ? MINT : ORANGE);
        delta.setTextAlign(Paint.Align.CENTER);
        delta.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        delta.setTextSize(dp(14));
        Paint.FontMetrics metrics = delta.getFontMetrics();
        // Subtracting the average of ascent and descent from the centre line centres the text
        // vertically in the pill.
        float baseline = size / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(formatGhostDelta(deltaMs), (dp(55) + width - dp(2)) / 2f, baseline, delta);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Signed seconds with two decimals in US format, so -1500 ms gives "-1.50 s" and 2340 ms gives
     * "+2.34 s".
     */
    private static String formatGhostDelta(long deltaMs) {
        return String.format(Locale.US, "%+.2f s", deltaMs / 1000.0);
    }

    /**
     * History screen: the Google backup status and buttons, a favourites section when any exist,
     * then every ride as a card.
     */
    private void showHistory() {
        // map is set to null because this screen has no map, which makes the map helpers and
        // onResume/onPause skip it.
        currentTab = 2; content.removeAllViews(); map = null; LinearLayout list = vertical(); list.setPadding(dp(20),dp(20),dp(20),dp(20));
        LinearLayout titleRow = new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹  CARTE", BG, Color.WHITE); back.setOnClickListener(v -> showDashboard());
        titleRow.addView(back, lp(dp(112), dp(48)));
        TextView title = text("MES SORTIES", 24, BG, Typeface.BOLD); title.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        list.addView(titleRow);
        // Reads the same "connected" preference as onStart to choose the label and colour.
        TextView cloudStatus = text(getSharedPreferences("google", MODE_PRIVATE).getBoolean("connected", false) ? "● Google Drive connecté" : "○ Sauvegarde Google non activée", 13, getSharedPreferences("google", MODE_PRIVATE).getBoolean("connected", false) ? Color.rgb(21, 94, 72) : Color.DKGRAY, Typeface.BOLD);
        LinearLayout.LayoutParams cloudStatusParams = lp(MATCH_PARENT, WRAP_CONTENT); cloudStatusParams.topMargin = dp(6); list.addView(cloudStatus, cloudStatusParams);
        LinearLayout cloudActions = new LinearLayout(this); Button backup = button("SAUVEGARDER SUR GOOGLE", BG, Color.WHITE); Button restore = button("RESTAURER", Color.WHITE, BG);
        // The button is disabled during the connection to prevent repeated starts; on success the
        // screen is rebuilt so the status line updates.
        backup.setOnClickListener(v -> { backup.setEnabled(false); backup.setText("CONNEXION…"); googleBackup.connectAndBackup((ok, m) -> { backup.setEnabled(true); backup.setText("SAUVEGARDER SUR GOOGLE"); Toast.makeText(this, m, Toast.LENGTH_LONG).show(); if (ok) showHistory(); }); });
        restore.setOnClickListener(v -> googleBackup.restore((ok, m) -> { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); if (ok) showHistory(); }));
        cloudActions.addView(backup, new LinearLayout.LayoutParams(0, dp(54), 2));
        LinearLayout.LayoutParams restoreParams = new LinearLayout.LayoutParams(0, dp(54), 1); restoreParams.leftMargin = dp(8); cloudActions.addView(restore, restoreParams);
        LinearLayout.LayoutParams cloudActionsParams = lp(MATCH_PARENT, WRAP_CONTENT); cloudActionsParams.topMargin = dp(12); list.addView(cloudActions, cloudActionsParams);
        // A new database helper is created on each use here and in the other history actions.
        List<Ride> rides = new RideDatabase(this).rides();
        if (rides.isEmpty()) { TextView empty = text("Aucune sortie pour le moment.\nVotre prochaine aventure apparaîtra ici.", 17, Color.DKGRAY, Typeface.NORMAL); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(100), 0, 0); list.addView(empty); }
        SimpleDateFormat date = new SimpleDateFormat("EEE d MMM • HH:mm", Locale.FRANCE);
        List<Ride> favorites = new RideDatabase(this).favorites();
        // Favourites are listed under their own heading and then appear again in the full history
        // below.
        if (!favorites.isEmpty()) {
            TextView favoriteTitle = text("★ TRAJETS FAVORIS", 15, Color.rgb(21, 94, 72), Typeface.BOLD);
            LinearLayout.LayoutParams favoriteTitleParams = lp(MATCH_PARENT, WRAP_CONTENT); favoriteTitleParams.topMargin = dp(22);
            list.addView(favoriteTitle, favoriteTitleParams);
            for (Ride ride : favorites) addRideCard(list, ride, date, true);
            TextView historyTitle = text("TOUT L’HISTORIQUE", 15, Color.DKGRAY, Typeface.BOLD);
            LinearLayout.LayoutParams historyTitleParams = lp(MATCH_PARENT, WRAP_CONTENT); historyTitleParams.topMargin = dp(24);
            list.addView(historyTitle, historyTitleParams);
        }
        for (Ride ride : rides) addRideCard(list, ride, date, false);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list); content.addView(scroll);
    }

    /**
     * Shows a ride's distance, time and average speed, the best time among rides sharing its name,
     * the number of attempts, and each attempt's time.
     */
    private void showRideDetails(Ride ride) {
        RideDatabase db = new RideDatabase(this);
        List<Ride> attempts = db.attempts(ride.name);
        // The best time is the duration of the first entry attempts returns; with no attempts it
        // falls back to this ride's own duration.
        long best = attempts.isEmpty() ? ride.durationMs : attempts.get(0).durationMs;
        StringBuilder message = new StringBuilder(String.format(Locale.FRANCE,
                "%.2f km • %s • Ø %.1f km/h\nMeilleur temps : %s • %d tentative(s)",
                ride.distanceM / 1000.0, formatDuration(ride.durationMs), ride.avgSpeedKmh,
                formatDuration(best), attempts.size()));
        for (Ride attempt : attempts) {
            message.append("\n").append("Moi • ")
                    .append(formatDuration(attempt.durationMs));
        }
        new AlertDialog.Builder(this).setTitle(ride.name).setMessage(message.toString())
                .setPositiveButton("Fermer", null).show();
    }

    /**
     * Adds a white card with the name, date, places and stats; tapping the card opens the details,
     * and the ⋮ button opens the options menu. favoriteSection is not read here.
     */
    private void addRideCard(LinearLayout list, Ride ride, SimpleDateFormat date,
                             boolean favoriteSection) {
        LinearLayout card = vertical(); card.setPadding(dp(18), dp(10), dp(8), dp(14));
        card.setBackground(rounded(Color.WHITE, 14));
        LinearLayout cardHeader = new LinearLayout(this); cardHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView rideName = text((ride.favorite ? "★  " : "") + ride.name, 18, BG, Typeface.BOLD);
        cardHeader.addView(rideName, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView more = text("⋮", 30, BG, Typeface.BOLD); more.setGravity(Gravity.CENTER);
        more.setContentDescription("Options pour " + ride.name);
        more.setClickable(true); more.setFocusable(true);
        more.setOnClickListener(v -> showRideMenu(v, ride));
        cardHeader.addView(more, lp(dp(52), dp(48)));
        card.addView(cardHeader);
        // The date is upper-cased, so a French weekday and month such as "lun. 3 mars" becomes
        // "LUN. 3 MARS".
        card.addView(text(date.format(new Date(ride.startedAt)).toUpperCase(Locale.FRANCE), 12, Color.DKGRAY, Typeface.BOLD));
        String places = ridePlaceSummary(ride);
        if (!places.isEmpty()) card.addView(text("⌖  " + places, 13, Color.rgb(21, 94, 72), Typeface.BOLD));
        card.addView(text(String.format(Locale.FRANCE, "%.2f km   •   %s   •   Ø %.1f km/h",
                ride.distanceM / 1000.0, formatDuration(ride.durationMs), ride.avgSpeedKmh), 14, Color.DKGRAY, Typeface.NORMAL));
        card.setOnClickListener(v -> showRideDetails(ride));
        LinearLayout.LayoutParams cardParams = lp(MATCH_PARENT, WRAP_CONTENT);
        cardParams.topMargin = dp(10);
        list.addView(card, cardParams);
    }

    /**
     * Joins start and end places; a missing start returns the end alone, an empty or
     * case-insensitively equal end returns the start alone, and otherwise it gives "A → B".
     */
    private static String ridePlaceSummary(Ride ride) {
        String start = ride.startPlace == null ? "" : ride.startPlace.trim();
        String end = ride.endPlace == null ? "" : ride.endPlace.trim();
        if (start.isEmpty()) return end;
        if (end.isEmpty() || start.equalsIgnoreCase(end)) return start;
        return start + " → " + end;
    }

    /**
     * Options menu for one ride; the item ids 1 to 5 decide the action in the click listener
     * below.
     */
    private void showRideMenu(View anchor, Ride ride) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "👻 Lancer en mode fantôme");
        menu.getMenu().add(0, 2, 1, "Renommer");
        menu.getMenu().add(0, 3, 2, ride.favorite ? "Retirer des favoris" : "Ajouter aux favoris");
        menu.getMenu().add(0, 4, 3, "Exporter en GPX");
        menu.getMenu().add(0, 5, 4, "Supprimer");
        // Favourite toggling writes the opposite of the flag loaded with this card, then rebuilds
        // the list so the star and section update.
        menu.setOnMenuItemClickListener(item -> {
            RideDatabase db = new RideDatabase(this);
            if (item.getItemId() == 1) chooseGhost(ride);
            else if (item.getItemId() == 2) renameRide(ride);
            else if (item.getItemId() == 3) { db.setFavorite(ride.id, !ride.favorite); showHistory(); }
            else if (item.getItemId() == 4) {
                try {
                    // Any exception from building or starting the share intent becomes a toast
                    // with its message.
                    startActivity(GpxExporter.share(this, ride, db.points(ride.id)));
                } catch (Exception e) {
                    Toast.makeText(this, "Export impossible : " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            else if (item.getItemId() == 5) confirmDelete(ride);
            return true;
        });
        menu.show();
    }

    /**
     * Lets the user pick which earlier run of this route to race; with no attempts on record the
     * ride itself becomes the reference.
     */
    private void chooseGhost(Ride ride) {
        List<Ride> attempts = new RideDatabase(this).attempts(ride.name);
        if (attempts.isEmpty()) { relaunchRide(ride); return; }
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        String[] labels = new String[attempts.size()];
        for (int i = 0; i < attempts.size(); i++) {
            Ride attempt = attempts.get(i);
            labels[i] = "👻 Moi • " + formatDuration(attempt.durationMs) + " • " + date.format(new Date(attempt.startedAt));
        }
        // The tapped label's index selects the same attempt, because labels were built in list
        // order.
        new AlertDialog.Builder(this).setTitle("Choisir le fantôme").setItems(labels, (d, w) -> relaunchRide(attempts.get(w)))
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * Renames the ride in the database; an empty or blank name leaves it unchanged and the dialog
     * closes without saving.
     */
    private void renameRide(Ride ride) {
        EditText input = new EditText(this);
        input.setText(ride.name);
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this).setTitle("Renommer le trajet").setView(input)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Enregistrer", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        new RideDatabase(this).rename(ride.id, name);
                        showHistory();
                    }
                }).show();
    }

    /**
     * Deletion runs only after confirmation and is followed by a rebuild of the list.
     */
    private void confirmDelete(Ride ride) {
        new AlertDialog.Builder(this).setTitle("Supprimer cette sortie ?")
                .setMessage("La trace GPS et le chrono seront définitivement supprimés.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Supprimer", (d, w) -> {
                    new RideDatabase(this).deleteRide(ride.id);
                    showHistory();
                }).show();
    }

    /**
     * Turns a saved ride's track points into a route plan with profile "saved", keeps the ride as
     * ghost reference and opens preparation so it can be started again.
     */
    private void relaunchRide(Ride ride) {
        List<TrackPoint> points = new RideDatabase(this).points(ride.id);
        ArrayList<GeoPoint> routePoints = new ArrayList<>();
        for (TrackPoint point : points) {
            routePoints.add(new GeoPoint(point.latitude, point.longitude, point.altitude));
        }
        // A route needs at least two points to draw and follow, so shorter tracks are rejected.
        if (routePoints.size() < 2) {
            Toast.makeText(this, "Cette sortie ne contient pas assez de points GPS",
                    Toast.LENGTH_LONG).show();
            return;
        }
        selectedReferenceRide = ride;
        pendingPointToPoint = false;
        pendingDestinationLabel = "";
        // Reuses the ride's recorded distance and duration as the plan's distance and duration,
        // which routeSummary and the distance display read.
        generatedPlan = new RoutePlan(routePoints, ride.distanceM, ride.durationMs, "saved", 0);
        showNewRide();
    }

    /**
     * Stacks a value view above a small caption; the value must be added first because
     * showDashboard reads the caption as child 1.
     */
    private LinearLayout stat(String label, TextView value) { LinearLayout box = vertical(); box.setGravity(Gravity.CENTER); box.addView(value); TextView caption = text(label, 11, Color.LTGRAY, Typeface.BOLD); box.addView(caption); return box; }
    private LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, float size, int color, int style) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.DEFAULT, style); return view; }
    private Button button(String value, int bg, int fg) { Button button = new Button(this); button.setText(value); button.setTextColor(fg); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackgroundColor(bg); return button; }
    private LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    /**
     * Converts dp to pixels with rounding; for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable rounded(int color, int radiusDp) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp)); return drawable; }
    private GradientDrawable oval(int color, int strokeColor, int strokeDp) { GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(color); drawable.setStroke(dp(strokeDp), strokeColor); return drawable; }
    /**
     * Picks the newer of the last GPS and network fixes, preferring GPS when the times are equal;
     * a SecurityException from revoked permission leaves the position unchanged.
     */
    private void loadLastKnownPosition() {
        if (!hasLocation()) return;
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location best = gps != null && (network == null || gps.getTime() >= network.getTime())
                    ? gps : network;
            if (best != null) {
                lastLat = best.getLatitude();
                lastLon = best.getLongitude();
            }
        } catch (SecurityException ignored) { }
    }
    /**
     * Registers GPS updates every second and, when enabled, network updates every 1.5 s, both with
     * no minimum distance. The flag prevents double registration; if an exception occurs the flag
     * stays false, so the next onStart tries again.
     */
    private void startLiveLocationUpdates() {
        if (!hasLocation() || liveLocationUpdates) return;
        try {
            liveLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            liveLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, liveLocationListener);
            if (liveLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                liveLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1500, 0,
                        liveLocationListener);
            }
            liveLocationUpdates = true;
        } catch (SecurityException | IllegalArgumentException ignored) { }
    }
    /**
     * Clears the previous fix so the first fix after a restart does not compute bearing or speed
     * against an old position.
     */
    private void stopLiveLocationUpdates() {
        if (liveLocationManager != null && liveLocationUpdates) {
            try { liveLocationManager.removeUpdates(liveLocationListener); }
            catch (SecurityException ignored) { }
        }
        liveLocationUpdates = false;
        livePreviousLocation = null;
    }
    /**
     * Handles local fixes: it drops fixes less accurate than 80 m, updates position and bearing,
     * refreshes the map, and shows idle speed and GPS quality on the dashboard while no ride is
     * running.
     */
    private void onLiveLocationChanged(Location location) {
        if (location == null) return;
        if (location.hasAccuracy() && location.getAccuracy() > 80) return;
        lastLat = location.getLatitude();
        lastLon = location.getLongitude();
        // The provider's bearing is used only when the rider moves at 0.8 m/s or more, or when
        // there is no speed; otherwise the bearing comes from the previous fix, once the rider has
        // moved at least 3 m.
        if (location.hasBearing() && (!location.hasSpeed() || location.getSpeed() >= 0.8f)) {
            currentBearing = location.getBearing();
        } else if (livePreviousLocation != null) {
            float travelled = livePreviousLocation.distanceTo(location);
            if (travelled >= 3f) currentBearing = livePreviousLocation.bearingTo(location);
        }
        updateMapPosition();
        // During a ride the service broadcasts drive the speed and GPS views, so local fixes only
        // update them while idle.
        if (!running && currentTab == 0 && speedText != null) {
            // Provider speed is in m/s, and multiplying by 3.6 gives km/h.
            float speedKmh = location.hasSpeed() ? Math.max(0f, location.getSpeed() * 3.6f) : 0f;
            if (!location.hasSpeed() && livePreviousLocation != null) {
                long deltaMs = location.getTime() - livePreviousLocation.getTime();
                // Without a provider speed, speed is derived from the last fix when the two are
                // 0.5 to 10 s apart. For example, 10 m in 2000 ms gives 5 m/s, shown as 18,0 km/h.
                if (deltaMs > 500 && deltaMs < 10_000) {
                    float distanceM = livePreviousLocation.distanceTo(location);
                    speedKmh = Math.max(0f, (distanceM / (deltaMs / 1000f)) * 3.6f);
                }
            }
            // Values under 0.8 km/h show as 0.0, so jitter while standing still reads as stopped.
            if (speedKmh < 0.8f) speedKmh = 0f;
            speedText.setText(String.format(Locale.FRANCE, "%.1f", speedKmh));
            gpsText.setText(location.hasAccuracy() && location.getAccuracy() <= 25
                    ? "● GPS précis" : "● GPS actif");
        }
        // Stored even when no ride is running, so the next fix can compute bearing and speed from
        // it.
        livePreviousLocation = location;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location handling starts only when fine location ended up granted; a notification-only
        // result changes nothing here.
        if (requestCode == LOCATION_REQUEST && hasLocation()) {
            loadLastKnownPosition();
            startLiveLocationUpdates();
            updateMapPosition();
        } }
    /**
     * Only the start action uses startForegroundService; pause and stop go to the service with
     * plain startService.
     */
    private void sendService(String action) { Intent intent = new Intent(this, TrackingService.class).setAction(action); if (TrackingService.ACTION_START.equals(action)) ContextCompat.startForegroundService(this, intent); else startService(intent); }
    /**
     * Sends the ride name, plus the reference ride's id when racing a ghost, to the foreground
     * service.
     */
    private void startRide(String name, Ride reference) { Intent intent = new Intent(this, TrackingService.class).setAction(TrackingService.ACTION_START); intent.putExtra(TrackingService.EXTRA_RIDE_NAME, name); if (reference != null) intent.putExtra(TrackingService.EXTRA_SOURCE_RIDE_ID, reference.id); ContextCompat.startForegroundService(this, intent); }
    private boolean hasLocation() { return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Asks in one request for fine location and, from API 33, for notification permission,
     * whichever is missing; nothing is requested when both are granted.
     */
    private void requestPermissionsIfNeeded() { ArrayList<String> permissions = new ArrayList<>(); if (!hasLocation()) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION); if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.POST_NOTIFICATIONS); if (!permissions.isEmpty()) ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), LOCATION_REQUEST); }
    /**
     * Formats elapsed milliseconds as HH:MM:SS; for example 3725000 ms gives "01:02:05".
     */
    private static String formatDuration(long ms) { long s=ms/1000; return String.format(Locale.FRANCE,"%02d:%02d:%02d",s/3600,s/60%60,s%60); }
    /**
     * Formats milliseconds as MM:SS with minutes not wrapped at 60; for example 75000 ms gives
     * "01:15" and 3900000 ms gives "65:00".
     */
    private static String formatDelta(long ms) { long s=ms/1000; return String.format(Locale.FRANCE,"%02d:%02d",s/60,s%60); }
}
