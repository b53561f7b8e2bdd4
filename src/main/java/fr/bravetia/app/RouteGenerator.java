/*
 * Generates cycling routes by calling remote routing services on one background thread and
 * delivering each result or error on the Android main thread. generate builds a loop: it asks
 * Valhalla servers for a route through five points on a circle around the start, checks each
 * answer's road classes and surfaces with a trace_attributes call, then tests its geometry for a
 * true loop and an acceptable length, and falls back to one GraphHopper round trip checked by
 * isSafe. findDestinations geocodes a query with the Photon service, and routeTo asks Valhalla for
 * a point-to-point route. Each of the three request methods first stops the running task and
 * connection kept in currentTask and activeConnection.
 */
package fr.bravetia.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class RouteGenerator {
    /**
     * Receives either a plan or an error message: on success the error is null, and on failure the
     * plan is null; it is always invoked through the main-thread Handler.
     */
    public interface Callback {
        void complete(RoutePlan plan, String error);
    }

    /**
     * Same contract for geocoding, except that the list is never null: an empty list comes with an
     * error message, either "Destination introuvable" or a converted exception message.
     */
    public interface DestinationCallback {
        void complete(List<Destination> destinations, String error);
    }

    /**
     * Immutable geocoding result with coordinates in degrees; toString returns the formatted
     * label, so it can be displayed directly.
     */
    public static final class Destination {
        public final String label;
        public final double latitude;
        public final double longitude;

        Destination(String label, double latitude, double longitude) {
            this.label = label;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override public String toString() { return label; }
    }

    /**
     * Order matters: generate tries the first server eight times with different seeds and the
     * second only once. Each entry must end in "/route?json=", because the request JSON is
     * appended URL-encoded and validateValhallaRoute derives the trace_attributes endpoint by
     * replacing that suffix.
     */
    private static final String[] VALHALLA_SERVERS = {
            "https://valhalla.cycling.example/route?json=",
            "https://valhalla1.openstreetmap.de/route?json="
    };
    /**
     * Upper bound, in meters, on an unbroken run of departmental road, applied both to Valhalla
     * edges and to GraphHopper road-class intervals; the running total resets on any other road.
     */
    private static final double MAX_MAJOR_ROAD_METERS = 2000.0;

    /**
     * One worker thread runs tasks strictly one after another, so a new request waits behind a
     * cancelled one until that one notices the interruption or loses its connection.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every callback is posted through it, so callers can update the UI
     * directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread writes it while cancel() reads it on the caller's thread.
     * Disconnecting it makes a blocked network read fail, which interrupting the thread does not
     * do for HttpURLConnection.
     */
    private volatile HttpURLConnection activeConnection;
    /**
     * Latest submitted task, cancelled with interruption by the next request or by cancel().
     */
    private volatile Future<?> currentTask;
    /**
     * Written by requestGraphHopper() and read by isSafe() within the same task. They are reset
     * on every GraphHopper call and are never null after one.
     */
    private JSONArray planRoadClasses;
    private JSONArray planSurfaces;

    /**
     * Disconnecting makes the pending read throw, and cancel(true) sets the interrupt flag; the
     * task then skips its callback at its next isInterrupted check, so a cancelled request
     * normally posts nothing.
     */
    public synchronized void cancel() {
        if (activeConnection != null) activeConnection.disconnect();
        if (currentTask != null) currentTask.cancel(true);
        activeConnection = null;
        currentTask = null;
    }

    /**
     * Searches for a loop of about distanceKm around the start. A Valhalla plan is accepted only
     * if it passed validateValhallaRoute inside requestValhalla and also passes isRealLoop and
     * isDistanceAcceptable. If no plan passes, one GraphHopper round trip is tried; otherwise the
     * last error, or a tolerance message, is posted.
     */
    public synchronized void generate(double latitude, double longitude, int distanceKm, boolean mtb, Callback callback) {
        if (activeConnection != null) activeConnection.disconnect();
        if (currentTask != null) currentTask.cancel(true);
        currentTask = executor.submit(() -> {
            // Profile name put into the GraphHopper fallback plan, which would otherwise carry the
            // generic "bike" profile it was requested with.
            final String profile = mtb ? "mtb" : "racingbike";
            String lastError = "Aucune boucle sûre n’a été trouvée.";
            // Set when a route came back but failed the loop or length test. It later replaces
            // lastError with the tolerance message, even if a later attempt ended in an exception.
            boolean rejectedMalformedLoop = false;
            Random random = new Random();
            for (int server = 0; server < VALHALLA_SERVERS.length; server++) {
                // With two servers this allows at most 8 + 1 = 9 Valhalla requests.
                int attempts = server == 0 ? 8 : 1;
                for (int attempt = 0; attempt < attempts; attempt++) {
                    if (Thread.currentThread().isInterrupted()) return;
                    try {
                        // The seed only sets the starting angle of the through points (seed % 360
                        // in requestValhalla), so repeated attempts rotate the circle. Any
                        // exception here, including a failed safety check, moves on to the next
                        // attempt.
                        RoutePlan plan = requestValhalla(VALHALLA_SERVERS[server], latitude, longitude, distanceKm, mtb, random.nextInt(999999));
                        if (!isRealLoop(plan.points)) {
                            rejectedMalformedLoop = true;
                            lastError = "Le parcours revenait trop souvent sur ses pas. Recherche d’une vraie boucle";
                            continue;
                        }
                        if (!isDistanceAcceptable(plan.distanceM, distanceKm)) {
                            rejectedMalformedLoop = true;
                            lastError = "La boucle trouvée était trop éloignée de la distance souhaitée";
                            continue;
                        }
                        // Re-checked after the network work, so a request cancelled while it ran
                        // reports no result.
                        if (Thread.currentThread().isInterrupted()) return;
                        main.post(() -> callback.complete(plan, null));
                        return;
                    } catch (Exception ex) {
                        lastError = friendlyError(ex);
                    }
                }
            }

            // The loop runs at most once; an exception whose message names the key or the service
            // stops it early.
            for (int attempt = 0; attempt < 1 && !Thread.currentThread().isInterrupted(); attempt++) {
                // Adding 1 keeps the seed at 1 or above.
                int seed = random.nextInt(999999) + 1;
                // GraphHopper takes the target length in meters; for example, 25 km becomes 25000.
                int requestedMeters = distanceKm * 1000;
                try {
                    RoutePlan fallback = requestGraphHopper(latitude, longitude, requestedMeters, "bike", seed);
                    // Rebuilt only to swap the "bike" profile name for the caller's profile; the
                    // points, distance, duration, seed and instructions are reused as they are.
                    RoutePlan candidate = new RoutePlan(fallback.points, fallback.distanceM, fallback.durationMs, profile, fallback.seed, fallback.instructions);
                    // isSafe reads planRoadClasses and planSurfaces, which requestGraphHopper() has
                    // just overwritten. The single-thread executor runs one task at a time, so
                    // these fields belong to this candidate.
                    if (isSafe(candidate.points, planRoadClasses, planSurfaces, mtb) && isRealLoop(candidate.points) && isDistanceAcceptable(candidate.distanceM, distanceKm)) {
                        main.post(() -> callback.complete(candidate, null));
                        return;
                    }
                    lastError = "Les propositions empruntaient un grand axe sur plus de 2 km. Réessayez pour générer une autre boucle.";
                } catch (Exception ex) {
                    lastError = friendlyError(ex);
                    // Matches the texts that requestGraphHopper throws for a 401 or 403 status and
                    // for a failed response without a provider message.
                    if (lastError.contains("clé") || lastError.contains("service")) break;
                }
            }
            if (Thread.currentThread().isInterrupted()) return;
            if (rejectedMalformedLoop) {
                // Mirrors isDistanceAcceptable: 50 % below 10 km and 20 % otherwise, so 8 km
                // prints ±50 %.
                int tolerance = distanceKm < 10 ? 50 : 20;
                lastError = "Aucune vraie boucle dans la tolérance de ±" + tolerance + " % n’a été trouvée près de votre position. Essayez une distance légèrement supérieure.";
            }
            String finalError = lastError;
            main.post(() -> callback.complete(null, finalError));
        });
    }

    /**
     * Geocodes the query with Photon, biased toward the given position, and asks for at most five
     * results. Because it calls cancel() first, a search also aborts any route generation in
     * progress.
     */
    public synchronized void findDestinations(String query, double nearLatitude, double nearLongitude, DestinationCallback callback) {
        cancel();
        currentTask = executor.submit(() -> {
            try {
                // Locale.US keeps a dot as the decimal separator whatever the device locale; for
                // example, 45.75 becomes "45.750000".
                String endpoint = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(query, "UTF-8")
                        + "&limit=5&lang=fr&lat=" + String.format(Locale.US, "%.6f", nearLatitude)
                        + "&lon=" + String.format(Locale.US, "%.6f", nearLongitude);
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                activeConnection = connection;
                connection.setRequestProperty("User-Agent", "Cyclivio/0.2.10-beta (app.cycling.example)");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(8000);
                int code;
                String body;
                try {
                    code = connection.getResponseCode();
                    // On an error status the error stream is read instead; it may be null, and
                    // read() turns null into an empty string.
                    body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                } finally {
                    // Cleared only if no newer request has replaced it, so that request's handle
                    // is not lost. The connection is disconnected either way.
                    if (activeConnection == connection) activeConnection = null;
                    connection.disconnect();
                }
                // The status is checked only after the connection is closed, so the body has
                // already been read.
                if (code < 200 || code >= 300) throw new IllegalStateException("recherche d’adresse indisponible");
                // A missing "features" array gives an empty list rather than an exception.
                JSONArray features = new JSONObject(body).optJSONArray("features");
                ArrayList<Destination> destinations = new ArrayList<>();
                if (features != null) {
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject feature = features.getJSONObject(i);
                        JSONObject properties = feature.optJSONObject("properties");
                        // A feature without geometry throws a JSONException and aborts the whole
                        // search, while one without properties or with fewer than two coordinates
                        // is only skipped.
                        JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
                        if (properties == null || coordinates.length() < 2) continue;
                        String name = properties.optString("name", "Destination");
                        // The city falls back to the district, then to an empty string.
                        String city = properties.optString("city", properties.optString("district", ""));
                        String region = properties.optString("county", "");
                        // For example, name "Gare", city "Lyon" and county "Rhône" give "Gare,
                        // Lyon — Rhône". A city equal to the name, ignoring case, is left out, and
                        // so is a county equal to the city.
                        StringBuilder label = new StringBuilder(name);
                        if (!city.isEmpty() && !city.equalsIgnoreCase(name)) label.append(", ").append(city);
                        if (!region.isEmpty() && !region.equalsIgnoreCase(city)) label.append(" — ").append(region);
                        // GeoJSON puts longitude before latitude, so index 1 holds the latitude.
                        destinations.add(new Destination(label.toString(), coordinates.getDouble(1), coordinates.getDouble(0)));
                    }
                }
                if (Thread.currentThread().isInterrupted()) return;
                main.post(() -> callback.complete(destinations, destinations.isEmpty() ? "Destination introuvable" : null));
            } catch (Exception ex) {
                // A cancelled search usually lands here when cancel() disconnects its connection,
                // and no callback is posted in that case.
                if (Thread.currentThread().isInterrupted()) return;
                String error = friendlyError(ex);
                main.post(() -> callback.complete(new ArrayList<>(), error));
            }
        });
    }

    /**
     * Point-to-point route to a chosen destination. Each Valhalla server is tried once in order,
     * and the first route that passes validateValhallaRoute wins. No loop or length test applies,
     * and there is no GraphHopper fallback.
     */
    public synchronized void routeTo(double startLatitude, double startLongitude, Destination destination, boolean mtb, Callback callback) {
        cancel();
        currentTask = executor.submit(() -> {
            String lastError = "Aucun itinéraire cyclable n’a été trouvé vers cette destination.";
            for (String server : VALHALLA_SERVERS) {
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    RoutePlan plan = requestDestinationValhalla(server, startLatitude, startLongitude, destination.latitude, destination.longitude, mtb);
                    if (Thread.currentThread().isInterrupted()) return;
                    main.post(() -> callback.complete(plan, null));
                    return;
                } catch (Exception ex) {
                    lastError = friendlyError(ex);
                }
            }
            if (Thread.currentThread().isInterrupted()) return;
            String finalError = lastError;
            main.post(() -> callback.complete(null, finalError));
        });
    }

    /**
     * Builds a loop request: the start, five through points on a circle, then the start again. The
     * radius makes the circle's circumference equal the requested distance; for 30 km, r = 30 /
     * (2π) ≈ 4.77 km.
     */
    private RoutePlan requestValhalla(String server, double latitude, double longitude, int distanceKm, boolean mtb, int seed) throws Exception {
        // A radius of at least 0.12 km keeps very small or zero distances from collapsing all
        // points onto the start.
        double radiusKm = Math.max(0.12, distanceKm / (2.0 * Math.PI));
        // For example, seed 123456 gives 336° as the angle of the first through point.
        double angleOffset = Math.toRadians(seed % 360);
        double latOffset = radiusKm / 111.32;
        // One degree of latitude is taken as 111.32 km, and longitude degrees are widened by 1 /
        // cos(latitude); at 45° the offset is about 4.77 / (111.32 × 0.707) ≈ 0.061°. The cosine
        // is floored at 0.25, so above about 75.5° the offset stops growing.
        double lonOffset = radiusKm / (111.32 * Math.max(0.25, Math.cos(Math.toRadians(latitude))));
        JSONArray locations = new JSONArray()
                .put(location(latitude, longitude, "break"));
        for (int i = 0; i < 5; i++) {
            // Points are 72° apart; latitude moves with sin and longitude with cos, so an angle of
            // 0 places a point due east of the start.
            double angle = angleOffset + i * (Math.PI * 2.0 / 5.0);
            locations.put(location(latitude + Math.sin(angle) * latOffset,
                    longitude + Math.cos(angle) * lonOffset, "through"));
        }
        locations.put(location(latitude, longitude, "break"));
        // The same costing options are used by requestDestinationValhalla: the mountain profile
        // uses roads less and has no surface penalty, while the road profile fully avoids bad
        // surfaces.
        JSONObject bicycle = new JSONObject()
                .put("bicycle_type", mtb ? "mountain" : "road")
                .put("use_roads", mtb ? 0.1 : 0.22)
                .put("use_hills", 0.5)
                .put("avoid_bad_surfaces", mtb ? 0.0 : 1.0);
        JSONObject request = new JSONObject()
                .put("locations", locations)
                .put("costing", "bicycle")
                .put("costing_options", new JSONObject().put("bicycle", bicycle))
                .put("directions_options", new JSONObject().put("units", "kilometers").put("language", "fr-FR"));
        String endpoint = server + URLEncoder.encode(request.toString(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // Registered so cancel() can disconnect it; the finally block clears it only if no newer
        // request has replaced it.
        activeConnection = connection;
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(12000);
            int code = connection.getResponseCode();
            String body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (code < 200 || code >= 300) throw new IllegalStateException("Valhalla indisponible (" + code + ")");
            // Throws if the route uses a national road, follows a departmental road too long or,
            // for road bikes, leaves paved ground; in generate that rejects the attempt.
            validateValhallaRoute(server, body, mtb);
            return parseValhalla(body, mtb ? "mtb" : "racingbike", seed);
        } finally {
            if (activeConnection == connection) activeConnection = null;
            connection.disconnect();
        }
    }

    private RoutePlan requestDestinationValhalla(String server, double startLatitude, double startLongitude, double endLatitude, double endLongitude, boolean mtb) throws Exception {
        JSONArray locations = new JSONArray()
                .put(location(startLatitude, startLongitude, "break"))
                .put(location(endLatitude, endLongitude, "break"));
        JSONObject bicycle = new JSONObject()
                .put("bicycle_type", mtb ? "mountain" : "road")
                .put("use_roads", mtb ? 0.1 : 0.22)
                .put("use_hills", 0.5)
                .put("avoid_bad_surfaces", mtb ? 0.0 : 1.0);
        JSONObject request = new JSONObject()
                .put("locations", locations)
                .put("costing", "bicycle")
                .put("costing_options", new JSONObject().put("bicycle", bicycle))
                .put("directions_options", new JSONObject().put("units", "kilometers").put("language", "fr-FR"));
        String endpoint = server + URLEncoder.encode(request.toString(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        activeConnection = connection;
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(12000);
            int code = connection.getResponseCode();
            String body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (code < 200 || code >= 300) throw new IllegalStateException("Valhalla indisponible (" + code + ")");
            validateValhallaRoute(server, body, mtb);
            // Seed 0 and a "destination_" profile mark point-to-point plans.
            return parseValhalla(body, mtb ? "destination_mtb" : "destination_road", 0);
        } finally {
            if (activeConnection == connection) activeConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Joins the legs into one point list and maps each maneuver's leg-local begin_shape_index onto
     * it. For example, a first leg of 10 points has offset 0. For the second leg the offset is 9,
     * because its first point repeats the previous leg's last point and is dropped, so a maneuver
     * at index 3 of leg two points to 12.
     */
    private RoutePlan parseValhalla(String json, String profile, int seed) throws Exception {
        JSONObject trip = new JSONObject(json).getJSONObject("trip");
        JSONObject summary = trip.getJSONObject("summary");
        JSONArray legs = trip.getJSONArray("legs");
        ArrayList<GeoPoint> points = new ArrayList<>();
        ArrayList<NavigationInstruction> instructions = new ArrayList<>();
        for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
            JSONObject leg = legs.getJSONObject(legIndex);
            List<GeoPoint> shape = decodePolyline6(leg.getString("shape"));
            int offset = points.isEmpty() ? 0 : points.size() - 1;
            JSONArray maneuvers = leg.optJSONArray("maneuvers");
            if (maneuvers != null) {
                for (int i = 0; i < maneuvers.length(); i++) {
                    JSONObject maneuver = maneuvers.getJSONObject(i);
                    int shapeIndex = maneuver.optInt("begin_shape_index", 0);
                    // The text falls back to the verbal pre-transition instruction, then to
                    // "Continuez".
                    String rawText = maneuver.optString("instruction", maneuver.optString("verbal_pre_transition_instruction", "Continuez"));
                    int valhallaType = maneuver.optInt("type", 0);
                    String spoken = simpleInstruction(rawText, valhallaType);
                    instructions.add(new NavigationInstruction(shapeIndex + offset, spoken, maneuverIcon(valhallaType, rawText)));
                }
            }
            // Drops the joint point shared with the previous leg, which keeps the offsets above
            // correct.
            if (!points.isEmpty() && !shape.isEmpty()) shape.remove(0);
            points.addAll(shape);
        }
        if (points.size() < 2) throw new IllegalStateException("Valhalla n’a renvoyé aucune trace cyclable");
        // The length arrives in km (kilometers were requested) and the time in seconds; for
        // example, 31.2 km becomes 31200 m and 5400 s becomes 5400000 ms.
        return new RoutePlan(points, summary.getDouble("length") * 1000.0,
                Math.round(summary.getDouble("time") * 1000.0), profile, seed, instructions);
    }

    /**
     * Posts each leg's encoded shape to trace_attributes on the same server and checks the matched
     * edges in order. It rejects national roads, departmental runs over MAX_MAJOR_ROAD_METERS and,
     * for road bikes, any unpaved or off-road edge.
     */
    private void validateValhallaRoute(String server, String json, boolean mtb) throws Exception {
        JSONArray legs = new JSONObject(json).getJSONObject("trip").getJSONArray("legs");
        // Declared outside the leg loop, so a departmental run that crosses a leg boundary is
        // still counted as one run.
        double continuousDeptMeters = 0;
        for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
            String shape = legs.getJSONObject(legIndex).getString("shape");
            JSONObject body = new JSONObject()
                    .put("encoded_polyline", shape)
                    .put("costing", "bicycle")
                    .put("shape_match", "edge_walk")
                    .put("units", "kilometers")
                    .put("filters", new JSONObject()
                            .put("action", "include")
                            .put("attributes", new JSONArray()
                                    .put("edge.names")
                                    .put("edge.length")
                                    .put("edge.road_class")
                                    .put("edge.use")
                                    .put("edge.unpaved")
                                    .put("edge.surface")
                                    .put("edge.speed_limit")));
            // For example, ".../route?json=" becomes ".../trace_attributes".
            String endpoint = server.replace("/route?json=", "/trace_attributes");
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            activeConnection = connection;
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(12000);
                connection.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // buffering it again.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.getOutputStream().write(payload);
                int code = connection.getResponseCode();
                String response = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                if (code < 200 || code >= 300) throw new IllegalStateException("contrôle de sécurité indisponible (" + code + ")");
                JSONArray edges = new JSONObject(response).optJSONArray("edges");
                // An empty match counts as a failure, so a route that cannot be checked is
                // rejected.
                if (edges == null || edges.length() == 0) throw new IllegalStateException("le contrôle de sécurité n’a reconnu aucun axe");
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject edge = edges.getJSONObject(i);
                    String roadClass = edge.optString("road_class", "").toLowerCase(Locale.ROOT);
                    String use = edge.optString("use", "").toLowerCase(Locale.ROOT);
                    String surface = edge.optString("surface", "").toLowerCase(Locale.ROOT);
                    // Edge length arrives in km; for example, 0.35 becomes 350 m.
                    double meters = edge.optDouble("length", 0) * 1000.0;
                    boolean hasNationalRoadName = hasRoadReference(edge.optJSONArray("names"), "N");
                    boolean hasDepartmentalName = hasRoadReference(edge.optJSONArray("names"), "D");
                    // For example, a primary road named "D 906" is not counted here and falls
                    // under the departmental rule below instead.
                    boolean isUnderNationalJurisdiction = roadClass.equals("motorway")
                            || roadClass.equals("trunk")
                            || hasNationalRoadName
                            || (roadClass.equals("primary") && !hasDepartmentalName);
                    // More than 5 m on such a road rejects the whole route; shorter pieces, such
                    // as a crossing, pass.
                    if (isUnderNationalJurisdiction && meters > 5.0) {
                        throw new IllegalStateException("le parcours proposé empruntait une route nationale");
                    }
                    boolean isDepartmental = hasDepartmentalName || roadClass.equals("secondary");
                    if (isDepartmental) {
                        // For example, 1500 m and then 600 m of departmental edges in a row reach
                        // 2100 m and throw, while any non-departmental edge between them resets
                        // the count to zero.
                        continuousDeptMeters += meters;
                        if (continuousDeptMeters > MAX_MAJOR_ROAD_METERS) {
                            throw new IllegalStateException("le parcours proposé suivait une départementale sur plus de 2 km");
                        }
                    } else {
                        continuousDeptMeters = 0;
                    }
                    // For road bikes, any edge flagged unpaved or with an off-road use or surface
                    // rejects the route, however short it is.
                    if (!mtb && (edge.optBoolean("unpaved", false) || isOffRoadUse(use) || isOffRoadSurface(surface))) {
                        throw new IllegalStateException("le parcours route proposé quittait une chaussée revêtue");
                    }
                }
            } finally {
                if (activeConnection == connection) activeConnection = null;
                connection.disconnect();
            }
        }
    }

    /**
     * Looks for a road number made of the prefix, optional spaces or a hyphen, then digits, not
     * preceded by another letter; names are upper-cased first. With prefix "N", the names "n7", "N
     * 12" and "N-7" match, but "RN7" does not, because a letter comes before the N.
     */
    private static boolean hasRoadReference(JSONArray names, String prefix) {
        if (names == null) return false;
        for (int i = 0; i < names.length(); i++) {
            String value = names.optString(i, "").toUpperCase(Locale.ROOT).trim();
            if (value.matches(".*(^|[^A-Z])" + prefix + "\\s*-?\\s*\\d+.*")) return true;
        }
        return false;
    }

    /**
     * Valhalla edge uses treated as off-road for road bikes; the caller lower-cases the value
     * before comparing.
     */
    private static boolean isOffRoadUse(String use) {
        return use.equals("track") || use.equals("mountain_bike") || use.equals("footway")
                || use.equals("steps") || use.equals("rail") || use.equals("other");
    }

    /**
     * Edge surfaces treated as off-road for road bikes, compared in lower case.
     */
    private static boolean isOffRoadSurface(String surface) {
        return surface.equals("compacted") || surface.equals("dirt") || surface.equals("gravel")
                || surface.equals("path") || surface.equals("impassable");
    }

    private static JSONObject location(double latitude, double longitude, String type) throws Exception {
        return new JSONObject().put("lat", latitude).put("lon", longitude).put("type", type);
    }

    /**
     * Decodes a polyline with six decimal places. Each point stores latitude and longitude
     * differences from the previous point, so the sums carry across iterations; for example, an
     * accumulated 45123456 gives 45.123456°.
     */
    private static List<GeoPoint> decodePolyline6(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int latitude = 0;
        int longitude = 0;
        while (index < encoded.length()) {
            int[] lat = decodeValue(encoded, index);
            index = lat[1];
            latitude += lat[0];
            int[] lon = decodeValue(encoded, index);
            index = lon[1];
            longitude += lon[0];
            points.add(new GeoPoint(latitude / 1_000_000.0,
                    longitude / 1_000_000.0));
        }
        return points;
    }

    /**
     * Reads one variable-length value from start: each character minus 63 gives five data bits,
     * lowest chunk first, and the bit 0x20 means another chunk follows. The low bit of the result
     * marks a negative number, so 4 decodes to 2 and 5 to ~2 = -3. Returns the value and the index
     * just past it.
     */
    private static int[] decodeValue(String encoded, int start) {
        int result = 0;
        int shift = 0;
        int value;
        do {
            value = encoded.charAt(start++) - 63;
            result |= (value & 0x1F) << shift;
            shift += 5;
        } while (value >= 0x20 && start < encoded.length());
        int decoded = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
        return new int[] {decoded, start};
    }

    /**
     * Requests one round trip of about distanceM meters, with unencoded coordinates, elevation and
     * road_class and surface details, using the key from BuildConfig URL-encoded into the query.
     */
    private RoutePlan requestGraphHopper(double lat, double lon, int distanceM, String profile, int seed) throws Exception {
        String apiKey = BuildConfig.GRAPHHOPPER_API_KEY;
        // Locale.US formats the coordinates with seven decimals and a dot separator.
        String endpoint = String.format(Locale.US,
                "https://graphhopper.com/api/1/route?point=%.7f,%.7f&profile=%s&algorithm=round_trip&round_trip.distance=%d&round_trip.seed=%d&points_encoded=false&elevation=true&details=road_class&details=surface&locale=fr&key=%s",
                lat, lon, profile, distanceM, seed, URLEncoder.encode(apiKey, "UTF-8"));

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        activeConnection = connection;
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            String body = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            // A 401 or 403 status gives the key message, which makes generate stop; other failures
            // prefer the provider's own "message" field.
            if (code == 401 || code == 403) throw new IllegalStateException("clé GraphHopper absente ou invalide");
            if (code < 200 || code >= 300) {
                String providerMessage;
                // An empty or non-JSON body gets the generic message.
                try { providerMessage = new JSONObject(body).optString("message", ""); } catch (JSONException notJson) { providerMessage = ""; }
                throw new IllegalStateException(providerMessage.isEmpty()
                        ? "service d’itinéraires indisponible (" + code + ")" : providerMessage);
            }

            JSONObject root = new JSONObject(body);
            JSONArray paths = root.optJSONArray("paths");
            if (paths == null || paths.length() == 0) {
                throw new IllegalStateException("aucun chemin cyclable trouvé près de votre position");
            }

            JSONObject first = paths.getJSONObject(0);
            // With points_encoded=false each coordinate is an array of longitude, latitude and
            // optional elevation; a missing elevation becomes 0.
            JSONArray coords = first.getJSONObject("points").getJSONArray("coordinates");
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (int i = 0; i < coords.length(); i++) {
                JSONArray c = coords.getJSONArray(i);
                points.add(new GeoPoint(c.getDouble(1), c.getDouble(0),
                        c.length() > 2 ? c.getDouble(2) : 0.0));
            }
            JSONObject details = first.optJSONObject("details");
            // Missing details become empty arrays, which isSafe accepts as having nothing to
            // check.
            planRoadClasses = details == null ? new JSONArray() : details.optJSONArray("road_class");
            if (planRoadClasses == null) planRoadClasses = new JSONArray();
            planSurfaces = details == null ? new JSONArray() : details.optJSONArray("surface");
            if (planSurfaces == null) planSurfaces = new JSONArray();
            ArrayList<NavigationInstruction> instructions = new ArrayList<>();
            JSONArray rawInstructions = first.optJSONArray("instructions");
            if (rawInstructions != null) {
                for (int i = 0; i < rawInstructions.length(); i++) {
                    JSONObject rawInstruction = rawInstructions.getJSONObject(i);
                    JSONArray interval = rawInstruction.optJSONArray("interval");
                    // Each instruction is anchored at the first point index of its interval, or at
                    // 0 when there is no interval.
                    int pointIndex = interval == null ? 0 : interval.optInt(0, 0);
                    String rawText = rawInstruction.optString("text", "Continuez");
                    int sign = rawInstruction.optInt("sign", 0);
                    instructions.add(new NavigationInstruction(pointIndex, simpleGraphHopperInstruction(sign, rawText), graphHopperIcon(sign, rawText)));
                }
            }

            // GraphHopper already gives the distance in meters and the time in milliseconds, so
            // the time is only rounded.
            return new RoutePlan(points, first.getDouble("distance"), Math.round(first.getDouble("time")), profile, seed, instructions);
        } finally {
            if (activeConnection == connection) activeConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Checks GraphHopper detail intervals of the form start index, end index, value against the
     * point list. It rejects national roads over 5 m, road-bike-forbidden classes over 30 m,
     * departmental runs over MAX_MAJOR_ROAD_METERS and, for road bikes, risky surfaces over 30 m.
     */
    private static boolean isSafe(List<GeoPoint> points,
                                  JSONArray roadClasses,
                                  JSONArray surfaces,
                                  boolean mtb) throws Exception {
        // An empty road-class list accepts the route at once, so its surfaces are not checked
        // either.
        if (roadClasses.length() == 0) return true;
        double continuousDeptMeters = 0;
        for (int i = 0; i < roadClasses.length(); i++) {
            JSONArray detail = roadClasses.getJSONArray(i);
            int start = Math.max(0, detail.getInt(0));
            // Indices are clamped into the list; for example, an interval of -1 to 250 on 200
            // points covers 0 to 199.
            int end = Math.min(points.size() - 1, detail.getInt(1));
            String roadClass = detail.optString(2, "").toLowerCase(Locale.ROOT);
            // Primary counts as national outright here, unlike in the Valhalla check, because no
            // road names are requested from GraphHopper.
            boolean isNationalRoad = roadClass.equals("motorway")
                    || roadClass.equals("trunk")
                    || roadClass.equals("primary");
            boolean isDepartmentalRoad = roadClass.equals("secondary");
            if (isNationalRoad && segmentDistance(points, start, end) > 5.0) return false;
            if (!mtb && isForbiddenForRoadBike(roadClass) && segmentDistance(points, start, end) > 30.0) return false;
            // Consecutive secondary intervals add up, and any other class resets the total, as in
            // validateValhallaRoute.
            if (isDepartmentalRoad) {
                continuousDeptMeters += segmentDistance(points, start, end);
                if (continuousDeptMeters > MAX_MAJOR_ROAD_METERS) return false;
            } else {
                continuousDeptMeters = 0;
            }
        }
        if (!mtb) {
            for (int i = 0; i < surfaces.length(); i++) {
                JSONArray detail = surfaces.getJSONArray(i);
                int start = Math.max(0, detail.getInt(0));
                int end = Math.min(points.size() - 1, detail.getInt(1));
                String surface = detail.optString(2, "").toLowerCase(Locale.ROOT);
                // For road bikes, a puncture-risk surface longer than 30 m rejects the route.
                if (isPunctureRiskSurface(surface) && segmentDistance(points, start, end) > 30.0) return false;
            }
        }
        return true;
    }

    private static boolean isForbiddenForRoadBike(String roadClass) {
        return roadClass.equals("track") || roadClass.equals("path") || roadClass.equals("bridleway")
                || roadClass.equals("footway") || roadClass.equals("steps") || roadClass.equals("construction");
    }

    private static boolean isPunctureRiskSurface(String surface) {
        return surface.equals("unpaved") || surface.equals("compacted") || surface.equals("fine_gravel")
                || surface.equals("gravel") || surface.equals("ground") || surface.equals("dirt")
                || surface.equals("earth") || surface.equals("grass") || surface.equals("sand")
                || surface.equals("mud") || surface.equals("woodchips") || surface.equals("pebblestone");
    }

    /**
     * Sums the hop lengths in meters from start to end; start greater than or equal to end gives
     * 0.
     */
    private static double segmentDistance(List<GeoPoint> points, int start, int end) {
        double meters = 0;
        for (int i = start; i < end; i++) {
            meters += points.get(i).distanceToAsDouble(points.get(i + 1));
        }
        return meters;
    }

    /**
     * Treats a route as a loop when it has at least three points, ends within 120 m of its start,
     * and at most 8 % of its length retraces an already travelled hop in either direction. At most
     * 8 % of its corridor cell visits may be returns.
     */
    private static boolean isRealLoop(List<GeoPoint> points) {
        if (points == null || points.size() < 3) return false;
        if (points.get(0).distanceToAsDouble(points.get(points.size() - 1)) > 120) return false;

        Set<String> seen = new HashSet<>();
        double totalMeters = 0;
        double retraceMeters = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            GeoPoint from = points.get(i);
            GeoPoint to = points.get(i + 1);
            double meters = from.distanceToAsDouble(to);
            // Hops under 0.5 m are skipped, so duplicate or near-identical points count neither as
            // length nor as retrace.
            if (meters < 0.5) continue;
            totalMeters += meters;
            String a = pointKey(from);
            String b = pointKey(to);
            // Sorting the two keys maps A→B and B→A to the same edge, so going back along the same
            // points counts as a retrace.
            String edge = a.compareTo(b) <= 0 ? (a + '|' + b) : (b + '|' + a);
            if (!seen.add(edge)) retraceMeters += meters;
        }
        // For example, 10 km in total with 900 m retraced gives 0.09 and fails.
        return totalMeters > 0 && (retraceMeters / totalMeters) <= 0.08
                && corridorRetraceRatio(points) <= 0.08;
    }

    /**
     * For example, 8 km gives ±50 %, so 4000 to 12000 m; 30 km gives ±20 %, so 24000 to 36000 m;
     * both bounds are inclusive.
     */
    private static boolean isDistanceAcceptable(double actualMeters, int requestedKilometers) {
        double targetMeters = requestedKilometers * 1000.0;
        double tolerance = requestedKilometers < 10 ? 0.5 : 0.2;
        return actualMeters >= targetMeters * (1.0 - tolerance)
                && actualMeters <= targetMeters * (1.0 + tolerance);
    }

    /**
     * Rounds to a grid of 1e-5 degrees, about 1.1 m in latitude, so nearly identical points share
     * a key.
     */
    private static String pointKey(GeoPoint point) {
        long latitude = Math.round(point.getLatitude() * 100_000.0);
        long longitude = Math.round(point.getLongitude() * 100_000.0);
        return latitude + ":" + longitude;
    }

    // Share of grid cells entered again well after their first visit, to catch routes that double back in the same corridor.
    private static double corridorRetraceRatio(List<GeoPoint> points) {
        // Cells are 1/5000 of a degree of latitude, about 22 m, with longitude scaled by the
        // cosine of the first point's latitude (floored at 0.25) to keep cells roughly square. A
        // run of points in one cell counts as one visit. For example, a cell first seen at visit 2
        // and seen again at visit 9 counts as a return (7 > 6), but not at visit 7.
        Map<String, Integer> firstVisit = new HashMap<>();
        String previous = "";
        int visits = 0;
        int repeatedVisits = 0;
        double longitudeScale = Math.max(0.25, Math.cos(Math.toRadians(points.get(0).getLatitude())));
        for (GeoPoint point : points) {
            long latitudeCell = Math.round(point.getLatitude() * 5_000.0);
            long longitudeCell = Math.round(point.getLongitude() * longitudeScale * 5_000.0);
            String key = latitudeCell + ":" + longitudeCell;
            if (key.equals(previous)) continue;
            Integer firstIndex = firstVisit.get(key);
            if (firstIndex != null && visits - firstIndex > 6) repeatedVisits++;
            else if (firstIndex == null) firstVisit.put(key, visits);
            previous = key;
            visits++;
        }
        // Empty input gives 1.0, which fails the 0.08 threshold.
        return visits == 0 ? 1.0 : (double) repeatedVisits / visits;
    }

    /**
     * Matches French keywords in order, so a text containing both "gauche" and "demi-tour" gets
     * the left arrow.
     */
    private static String maneuverIcon(int valhallaType, String instruction) {
        String text = instruction.toLowerCase(Locale.ROOT);
        if (text.contains("gauche")) return "↰";
        if (text.contains("droite")) return "↱";
        if (text.contains("demi-tour") || text.contains("demi tour")) return "↶";
        if (valhallaType == 26 || text.contains("destination")) return "⚑";
        return "↑";
    }

    /**
     * Reduces an instruction to one of six fixed phrases; the U-turn is checked before left and
     * right here, unlike in maneuverIcon.
     */
    private static String simpleInstruction(String instruction, int valhallaType) {
        String text = instruction.toLowerCase(Locale.ROOT);
        if (text.contains("demi-tour") || text.contains("demi tour")) return "Faites demi-tour";
        if (text.contains("gauche")) return "Tournez à gauche";
        if (text.contains("droite")) return "Tournez à droite";
        if (text.contains("rond-point") || text.contains("giratoire")) return "Au rond-point, suivez l’itinéraire";
        if (valhallaType == 26 || text.contains("destination") || text.contains("arriv")) return "Vous êtes arrivé";
        return "Continuez tout droit";
    }

    /**
     * Signs -3 to -1 give left, 1 to 3 give right, ±98 give a U-turn and 4 a flag; any other sign
     * falls back to keyword matching on the text.
     */
    private static String graphHopperIcon(int sign, String text) {
        if (sign == -3 || sign == -2 || sign == -1) return "↰";
        if (sign == 1 || sign == 2 || sign == 3) return "↱";
        if (sign == -98 || sign == 98) return "↶";
        if (sign == 4) return "⚑";
        return maneuverIcon(0, text);
    }

    /**
     * Sign 6 gives the roundabout phrase; any unlisted sign goes to simpleInstruction with type 0,
     * so only keywords decide.
     */
    private static String simpleGraphHopperInstruction(int sign, String text) {
        if (sign == -98 || sign == 98) return "Faites demi-tour";
        if (sign == -3 || sign == -2 || sign == -1) return "Tournez à gauche";
        if (sign == 1 || sign == 2 || sign == 3) return "Tournez à droite";
        if (sign == 4) return "Vous êtes arrivé";
        if (sign == 6) return "Au rond-point, suivez l’itinéraire";
        return simpleInstruction(text, 0);
    }

    /**
     * Turns an exception message into a sentence by upper-casing the first character with French
     * rules and appending a period; for example, "valhalla indisponible (502)" becomes "Valhalla
     * indisponible (502).". A null message gives a generic text.
     */
    private static String friendlyError(Exception ex) {
        String message = ex.getMessage();
        if (message == null) return "Erreur pendant la génération du trajet.";
        return message.substring(0, 1).toUpperCase(Locale.FRANCE) + message.substring(1) + ".";
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Line breaks are dropped, which JSON parsing
     * tolerates, and a null stream gives an empty string.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }
}
