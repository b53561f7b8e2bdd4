// Stand-in for the routing, address-search and Google Drive servers: see the class comment.
package fr.bravetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app calls over HTTPS, which can't be had here. It computes each
 * answer from its request:
 * - Valhalla /route?json=… (a routing engine is not rebuilt): a trip through the requested
 *   locations in their order, in straight segments, with the departure, a turn at each through
 *   location and the arrival; /trace_attributes: one quiet paved residential edge per segment.
 * - Photon /api/?q=…: the places of places.tsv whose name or city holds the query, nearest first.
 * - Google Drive's files API (/drive/v3/files, /upload/drive/v3/files), a small working replacement:
 *   files kept in memory by id, listed by name and parent, created and replaced from multipart
 *   uploads, returned with alt=media. A request without a bearer token gets 401, an unknown id 404.
 * Any other path gets 404. It listens on a free loopback port that start() names in the system
 * property LoopbackUrls.PORT, where LoopbackUrls sends the app's https requests.
 */
public final class StandInServer {
    /** Metres between two points of a computed shape, at most. */
    private static final double STEP_METERS = 25;
    private static HttpServer server;

    private StandInServer() {}

    /** Starts the server once per JVM and points the app's https requests at it. */
    public static synchronized void start() throws IOException {
        LoopbackUrls.install();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::handle);
            server.start();
        }
        System.setProperty(LoopbackUrls.PORT, String.valueOf(server.getAddress().getPort()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/drive/") || path.startsWith("/upload/drive/")) drive(exchange, path, query);
            else if (path.endsWith("/route") && query.containsKey("json")) reply(exchange, 200, route(new JSONObject(query.get("json"))));
            else if (path.endsWith("/trace_attributes")) reply(exchange, 200, traceAttributes(new JSONObject(body(exchange))));
            else if (path.equals("/api/") || path.equals("/api")) reply(exchange, 200, places(query));
            else reply(exchange, 404, "{\"message\":" + JSONObject.quote("not found: " + path) + "}");
        } catch (Exception error) {
            reply(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}");
        }
    }

    static String route(JSONObject request) throws Exception {
        JSONArray locations = request.getJSONArray("locations");
        JSONObject options = request.optJSONObject("costing_options");
        JSONObject bicycle = options == null ? null : options.optJSONObject("bicycle");
        String bike = bicycle == null ? "road" : bicycle.optString("bicycle_type", "road");
        // Valhalla works travel time out from the cycling_speed option and the roads it takes;
        // this stub ignores cycling_speed and uses a fixed 16, 25 or 20 km/h. A missing
        // bicycle_type counts as "road" here.
        double kmh = bike.equalsIgnoreCase("mountain") ? 16 : bike.equalsIgnoreCase("road") ? 25 : 20;
        JSONArray legs = new JSONArray();
        double totalKm = 0;
        int legStart = 0;
        for (int i = 1; i < locations.length(); i++) {
            if (i < locations.length() - 1 && "through".equals(locations.getJSONObject(i).optString("type"))) continue;
            List<double[]> shape = new ArrayList<>();
            JSONArray maneuvers = new JSONArray();
            maneuvers.put(maneuver(0, "Partez vers " + direction(bearing(point(locations, legStart), point(locations, legStart + 1))) + ".", 1));
            double meters = 0;
            for (int j = legStart; j < i; j++) {
                double[] from = point(locations, j), to = point(locations, j + 1);
                if (j > legStart) {
                    double turn = normalize(bearing(from, to) - bearing(point(locations, j - 1), from));
                    // Every bend gets a left or right turn, however small, even a straight
                    // continuation. Valhalla gives continue, slight or sharp maneuvers, or none at
                    // all.
                    maneuvers.put(turn < 0 ? maneuver(shape.size() - 1, "Tournez à gauche.", 15) : maneuver(shape.size() - 1, "Tournez à droite.", 10));
                }
                double length = distance(from, to);
                int steps = Math.max(1, (int) Math.ceil(length / STEP_METERS));
                for (int s = j == legStart ? 0 : 1; s <= steps; s++)
                    shape.add(new double[]{from[0] + (to[0] - from[0]) * s / steps, from[1] + (to[1] - from[1]) * s / steps});
                meters += length;
            }
            maneuvers.put(maneuver(shape.size() - 1, "Vous êtes arrivé à destination.", 4));
            legs.put(new JSONObject().put("shape", encode(shape)).put("maneuvers", maneuvers)
                    .put("summary", new JSONObject().put("length", meters / 1000).put("time", meters / 1000 / kmh * 3600)));
            totalKm += meters / 1000;
            legStart = i;
        }
        // Lengths are always in kilometres. The units a request asks for in directions_options are
        // ignored, while Valhalla honours them.
        return new JSONObject().put("trip", new JSONObject().put("legs", legs).put("units", "kilometers").put("status", 0)
                .put("summary", new JSONObject().put("length", totalKm).put("time", totalKm / kmh * 3600))).toString();
    }

    static String traceAttributes(JSONObject request) throws Exception {
        List<double[]> shape = decode(request.getString("encoded_polyline"));
        JSONArray edges = new JSONArray();
        for (int i = 1; i < shape.size(); i++) {
            edges.put(new JSONObject().put("names", new JSONArray()).put("length", distance(shape.get(i - 1), shape.get(i)) / 1000)
                    .put("road_class", "residential").put("use", "road").put("surface", "paved_smooth").put("unpaved", false));
        }
        return new JSONObject().put("edges", edges).put("units", "kilometers").toString();
    }

    static String places(Map<String, String> query) throws Exception {
        String wanted = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        double[] near = {Double.parseDouble(query.getOrDefault("lat", "0")), Double.parseDouble(query.getOrDefault("lon", "0"))};
        List<String[]> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(StandInServer.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] place = line.split("\t"); // name, city, county, latitude, longitude
                // Photon does fuzzy full-text search. Here a place matches only when its name or
                // city contains the query as a plain substring, and an empty query finds nothing.
                if (!wanted.isEmpty() && (place[0].toLowerCase(Locale.ROOT).contains(wanted) || place[1].toLowerCase(Locale.ROOT).contains(wanted))) found.add(place);
            }
        }
        // Results are strictly sorted nearest first, where Photon only uses lat/lon as a bias. A
        // missing lat or lon counts as 0 here.
        found.sort((a, b) -> Double.compare(distance(near, coordinates(a)), distance(near, coordinates(b))));
        JSONArray features = new JSONArray();
        for (String[] place : found.subList(0, Math.min(found.size(), Integer.parseInt(query.getOrDefault("limit", "5"))))) {
            features.put(new JSONObject().put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(coordinates(place)[1]).put(coordinates(place)[0])))
                    .put("properties", new JSONObject().put("name", place[0]).put("city", place[1]).put("county", place[2])));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }

    /** Drive's files by id, in creation order: name, parents and content. */
    private static final Map<String, DriveFile> files = new LinkedHashMap<>();
    private static int lastId;

    private static final class DriveFile {
        String name;
        final List<String> parents = new ArrayList<>();
        byte[] content;
    }

    private static void drive(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted. Google Drive checks the token and its scopes.
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Request is missing a valid access token.\"}}");
            return;
        }
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = exchange.getRequestMethod();
        String id = path.replaceFirst("^(/upload)?/drive/v3/files/?", "");
        synchronized (files) {
            if (!id.isEmpty() && !files.containsKey(id)) {
                reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
            } else if (method.equals("GET") && id.isEmpty()) {
                // Only the terms name = '…' and '…' in parents are read from q. Drive's other
                // query terms (trashed, mimeType, and, or, not) are ignored rather than applied.
                Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(query.getOrDefault("q", ""));
                Matcher parent = Pattern.compile("'([^']*)'\\s+in\\s+parents").matcher(query.getOrDefault("q", ""));
                String space = query.getOrDefault("spaces", "drive");
                JSONArray found = new JSONArray();
                for (Map.Entry<String, DriveFile> file : files.entrySet()) {
                    if (found.length() >= Integer.parseInt(query.getOrDefault("pageSize", "100"))) break;
                    // spaces must equal "appDataFolder" as a whole. Drive also accepts a
                    // comma-separated list such as "drive,appDataFolder", which here would list
                    // only files outside appDataFolder.
                    if (space.equals("appDataFolder") != file.getValue().parents.contains("appDataFolder")) continue;
                    if (name.find(0) && !file.getValue().name.equals(name.group(1))) continue;
                    if (parent.find(0) && !file.getValue().parents.contains(parent.group(1))) continue;
                    // Each listed file carries only its id, whatever the fields parameter asks
                    // for.
                    found.put(new JSONObject().put("id", file.getKey()));
                }
                reply(exchange, 200, new JSONObject().put("files", found).toString());
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                // Content comes back as UTF-8 text with a JSON Content-Type. Bytes that are not
                // valid UTF-8 do not come back as uploaded, while Drive returns the stored bytes
                // unchanged.
                reply(exchange, 200, new String(files.get(id).content, StandardCharsets.UTF_8));
            } else if (path.startsWith("/upload/") && (method.equals("POST") && id.isEmpty() || method.equals("PATCH") && !id.isEmpty())) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
                String[] parts = boundary.find() ? ("\r\n" + body(exchange)).split("\r\n--" + Pattern.quote(boundary.group(1))) : new String[0];
                if (parts.length < 3) { reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Multipart body expected\"}}"); return; }
                JSONObject metadata = new JSONObject(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4));
                DriveFile file = id.isEmpty() ? new DriveFile() : files.get(id);
                if (id.isEmpty()) {
                    id = "file" + (++lastId);
                    JSONArray parents = metadata.optJSONArray("parents");
                    for (int i = 0; parents != null && i < parents.length(); i++) file.parents.add(parents.getString(i));
                    files.put(id, file);
                }
                file.name = metadata.optString("name", file.name == null ? "Untitled" : file.name);
                file.content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8);
                reply(exchange, 200, new JSONObject().put("id", id).toString());
            } else {
                // Metadata-only create and update (POST or PATCH on /drive/v3/files) get 405 here,
                // though Drive serves them. DELETE also gets 405.
                reply(exchange, 405, "{\"error\":{\"code\":405,\"message\":\"" + method + " not served here\"}}");
            }
        }
    }

    private static double[] coordinates(String[] place) { return new double[]{Double.parseDouble(place[3]), Double.parseDouble(place[4])}; }

    private static JSONObject maneuver(int index, String instruction, int type) throws Exception {
        return new JSONObject().put("begin_shape_index", index).put("instruction", instruction).put("type", type);
    }

    private static double[] point(JSONArray locations, int index) throws Exception {
        return new double[]{locations.getJSONObject(index).getDouble("lat"), locations.getJSONObject(index).getDouble("lon")};
    }

    private static String direction(double bearing) {
        String[] names = {"le nord", "le nord-est", "l’est", "le sud-est", "le sud", "le sud-ouest", "l’ouest", "le nord-ouest"};
        return names[(int) Math.round((bearing + 360) % 360 / 45) % 8];
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    private static double normalize(double angle) { return ((angle + 540) % 360) - 180; }

    /** Encoded polyline, precision 6: latitude then longitude, each a zigzag delta in 5-bit chunks. */
    public static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e6), lon = Math.round(p[1] * 1e6);
            for (long delta : new long[]{lat - lastLat, lon - lastLon}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) { out.append((char) ((0x20 | (value & 0x1f)) + 63)); value >>= 5; }
                out.append((char) (value + 63));
            }
            lastLat = lat; lastLon = lon;
        }
        return out.toString();
    }

    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        long[] values = new long[2];
        for (int index = 0; index < encoded.length(); ) {
            for (int k = 0; k < 2; k++) {
                long result = 0; int shift = 0, chunk;
                do { chunk = encoded.charAt(index++) - 63; result |= (long) (chunk & 0x1f) << shift; shift += 5; } while (chunk >= 0x20);
                values[k] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            points.add(new double[]{values[0] / 1e6, values[1] / 1e6});
        }
        return points;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
