package fr.bravetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fr.bravetia.stubs.LoopbackUrls;
import fr.bravetia.stubs.StandInServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Plays Android's part for the tests: launches the app, taps views by their text, delivers GPS
 * fixes and starts the service with the intents that the app asked Android to start.
 */
final class Driver {
    private Driver() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static MainActivity launch(boolean granted) {
        try { StandInServer.start(); } catch (IOException error) { throw new AssertionError(error); }
        ValueAnimator.setDurationScale(0); // animations off, as a device's developer option sets it
        if (granted) shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /** Lets the app's background work answer, on the main thread too, until done or the seconds are up. */
    static void until(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
    }

    /** Waits until a view shows the prefix. */
    static TextView await(MainActivity activity, String prefix) throws InterruptedException {
        until(10, () -> !all(activity.getWindow().getDecorView(), prefix).isEmpty());
        return find(activity.getWindow().getDecorView(), prefix);
    }

    /** Waits for a dialog newer than this one. */
    static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        until(10, () -> dialog() != previous);
        return dialog();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Views whose text (or description) starts with the prefix, in screen order. */
    static List<TextView> all(View root, String prefix) {
        ArrayList<TextView> found = new ArrayList<>();
        collect(root, prefix, found);
        return found;
    }

    private static void collect(View view, String prefix, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(prefix)
                || prefix.equals(String.valueOf(view.getContentDescription())))) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), prefix, found);
    }

    static TextView find(View root, String prefix) {
        List<TextView> found = all(root, prefix);
        if (found.isEmpty()) throw new AssertionError("no view shows " + prefix + " in " + texts(root));
        return found.get(0);
    }

    static String text(MainActivity activity, String prefix) { return find(activity.getWindow().getDecorView(), prefix).getText().toString(); }

    /** The first view of this type in the tree, or null. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static EditText field(View view) { return first(view, EditText.class); }

    static void click(View root, String prefix) { find(root, prefix).performClick(); idle(); }

    static void click(MainActivity activity, String prefix) { click(activity.getWindow().getDecorView(), prefix); }

    static List<String> texts(View root) {
        ArrayList<String> texts = new ArrayList<>();
        for (TextView view : all(root, "")) texts.add(view.getText().toString());
        return texts;
    }

    /** One GPS fix, as the receiver gets it, delivered to every listener on these contexts. */
    static void gps(double lat, double lon, float speedMs, float accuracy, Context... contexts) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat); fix.setLongitude(lon); fix.setSpeed(speedMs);
        if (accuracy >= 0) fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        for (Context context : contexts) shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    static MapView map(View view) { return first(view, MapView.class); }

    /** The map's marker with this title, or null. */
    static Marker marker(MainActivity activity, String title) {
        for (Overlay overlay : map(activity.getWindow().getDecorView()).getOverlays())
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle())) return (Marker) overlay;
        return null;
    }

    static void pass(long seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** Saves a ride as the service does, with points one second apart along these coordinates. */
    static long saveRide(String name, long startedAt, long durationMs, double distanceM, double... latLon) {
        ArrayList<TrackPoint> track = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) track.add(new TrackPoint(startedAt + i * 500L, latLon[i], latLon[i + 1], 35, 20));
        return new RideDatabase(app()).saveRide(startedAt, durationMs, distanceM, 30, (float) (distanceM / durationMs * 3600), track, name, false, 0);
    }

    /** What a server of the test's own answers: a status and a body for a path, query and body. */
    interface Reply { Object[] answer(String path, String query, String body) throws Exception; }

    /** Points the app's https requests at a server of the test's own, for answers the stand-in never gives. */
    static HttpServer answer(List<String> requests, Reply reply) throws IOException {
        StandInServer.start(); // installs the https to loopback factory
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                Object[] answer = reply.answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), body);
                byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception error) { exchange.sendResponseHeaders(500, -1); }
            exchange.close();
        });
        own.start();
        System.setProperty(LoopbackUrls.PORT, String.valueOf(own.getAddress().getPort()));
        return own;
    }

    /** Picks an item of a ride card's menu, as a tap on it would. */
    static void menu(MainActivity activity, String rideName, int itemId) {
        click(activity, "Options pour " + rideName);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    /** Geocoder addresses for the tests: each lookup answers the locality set here. */
    @Implements(Geocoder.class)
    public static class Places {
        /** The locality of each latitude band, from its southern edge. */
        static final TreeMap<Double, String> localities = new TreeMap<>();
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.FRANCE);
            address.setAdminArea("Isère");
            if (localities.floorEntry(latitude) != null) address.setLocality(localities.floorEntry(latitude).getValue());
            return Collections.singletonList(address);
        }
    }

    /** Starts the service with the next intent the app asked Android to start. */
    static ServiceController<TrackingService> startService(ServiceController<TrackingService> running) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) throw new AssertionError("the app started no service");
        ServiceController<TrackingService> service = running != null ? running : Robolectric.buildService(TrackingService.class, intent).create();
        send(service, intent);
        return service;
    }

    /** Delivers an intent to the service, as Android does for startService. */
    static void send(ServiceController<TrackingService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** Taps the distance display, which cycles travelled, remaining, travelled over total. */
    static void cycleDistance(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        View stat = (View) (all(root, "DISTANCE").isEmpty() ? find(root, "PARCOURUE") : find(root, "DISTANCE")).getParent();
        if (!"Changer l’affichage de la distance".equals(stat.getContentDescription())) throw new AssertionError("not the distance display");
        stat.performClick(); idle();
    }
}
