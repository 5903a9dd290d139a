/*
 * Stand-in for the app's outside services, run in-process on a free loopback port:
 * Wikipedia's geo search (GET /<lang>/w/api.php?list=geosearch), Nominatim's search (GET /search)
 * and an OSRM route service (GET /route/v1/<profile>/<lon>,<lat>;<lon>,<lat>).
 * Every answer is computed from the places and streets of stubs/heidelberg.json.
 */
package de.renvifen.guideme.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {
    private static final double EARTH_RADIUS = 6371010;
    private static final Pattern GEO_SEARCH = Pattern.compile("/(\\w+)/w/api\\.php");
    private static final Pattern ROUTE = Pattern.compile("/route/v1/\\w+/([-0-9.]+),([-0-9.]+);([-0-9.]+),([-0-9.]+)");

    /** The town of the data file; each place is also a node of the street graph. */
    public static final String town;
    public static final List<JSONObject> places = new ArrayList<>();
    /** street name of the edge between two place ids, both ways */
    private static final Map<String, Map<String, String>> streets = new HashMap<>();

    static {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/heidelberg.json")), StandardCharsets.UTF_8));
            town = data.getString("town");
            JSONArray p = data.getJSONArray("places");
            for (int i = 0; i < p.length(); i++) {
                places.add(p.getJSONObject(i));
                streets.put(p.getJSONObject(i).getString("id"), new HashMap<>());
            }
            JSONArray s = data.getJSONArray("streets");
            for (int i = 0; i < s.length(); i++) {
                JSONArray nodes = s.getJSONObject(i).getJSONArray("nodes");
                for (int n = 0; n + 1 < nodes.length(); n++) {
                    streets.get(nodes.getString(n)).put(nodes.getString(n + 1), s.getJSONObject(i).getString("name"));
                    streets.get(nodes.getString(n + 1)).put(nodes.getString(n), s.getJSONObject(i).getString("name"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/heidelberg.json unreadable", e);
        }
    }

    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Base URL of this server, for the app's service settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    /** The places with a title containing query, ignoring case, inside the box. */
    public static List<JSONObject> find(String query, double south, double west, double north, double east) {
        List<JSONObject> found = new ArrayList<>();
        String q = query.toLowerCase();
        for (JSONObject p : places) {
            boolean named = p.optString("de").toLowerCase().contains(q) || p.optString("en").toLowerCase().contains(q);
            double lat = p.optDouble("lat"), lon = p.optDouble("lon");
            if (named && lat >= south && lat <= north && lon >= west && lon <= east)
                found.add(p);
        }
        return found;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            Matcher geo = GEO_SEARCH.matcher(path), route = ROUTE.matcher(path);
            if (path.equals("/search")) {
                body = search(q).toString();
            } else if (geo.matches()) {
                body = geoSearch(geo.group(1), q).toString();
            } else if (route.matches()) {
                JSONObject answer = route(Double.parseDouble(route.group(2)), Double.parseDouble(route.group(1)),
                        Double.parseDouble(route.group(4)), Double.parseDouble(route.group(3)));
                status = answer.getString("code").equals("Ok") ? 200 : 400;
                body = answer.toString();
            } else {
                status = 404;
                body = "{}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Nominatim: viewbox is two corners, x1,y1,x2,y2. */
    private JSONArray search(Map<String, String> q) throws Exception {
        // Real Nominatim treats viewbox only as a preference unless bounded=1 is sent, while this
        // stub always drops places outside the box and ignores every other parameter, such as
        // limit.
        String[] box = q.get("viewbox").split(",");
        double x1 = Double.parseDouble(box[0]), y1 = Double.parseDouble(box[1]);
        double x2 = Double.parseDouble(box[2]), y2 = Double.parseDouble(box[3]);
        JSONArray hits = new JSONArray();
        for (JSONObject p : find(q.get("q"), Math.min(y1, y2), Math.min(x1, x2), Math.max(y1, y2), Math.max(x1, x2))) {
            hits.put(new JSONObject().put("lat", String.valueOf(p.getDouble("lat"))).put("lon", String.valueOf(p.getDouble("lon")))
                    .put("display_name", p.getString("de") + ", " + town));
        }
        return hits;
    }

    /** MediaWiki geo search: the places titled in lang within gsradius, nearest first. */
    private JSONObject geoSearch(String lang, Map<String, String> q) throws Exception {
        String[] coord = q.get("gscoord").split("\\|");
        double lat = Double.parseDouble(coord[0]), lon = Double.parseDouble(coord[1]);
        double radius = Double.parseDouble(q.get("gsradius"));
        int limit = Integer.parseInt(q.get("gslimit"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject p : places) {
            double d = distance(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
            // MediaWiki refuses a gsradius outside 10 to 10000 metres, while this stub accepts any
            // radius.
            if (p.has(lang) && d <= radius)
                hits.add(new JSONObject().put("title", p.getString(lang)).put("lat", p.getDouble("lat"))
                        .put("lon", p.getDouble("lon")).put("dist", Math.round(d * 10) / 10.0).put("ns", 0));
        }
        hits.sort((a, b) -> Double.compare(a.optDouble("dist"), b.optDouble("dist")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < hits.size() && i < limit; i++)
            list.put(hits.get(i));
        return new JSONObject().put("batchcomplete", "").put("query", new JSONObject().put("geosearch", list));
    }

    private static JSONObject nearest(double lat, double lon) throws Exception {
        JSONObject best = null;
        for (JSONObject p : places)
            if (best == null || distance(lat, lon, p.getDouble("lat"), p.getDouble("lon"))
                    < distance(lat, lon, best.getDouble("lat"), best.getDouble("lon")))
                best = p;
        return best;
    }

    private static double distance(JSONObject a, JSONObject b) throws Exception {
        return distance(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon"));
    }

    /** OSRM: Dijkstra over the streets between the places nearest the two points. */
    private JSONObject route(double fromLat, double fromLon, double toLat, double toLon) throws Exception {
        // Real OSRM snaps each point to the nearest road, while this stub snaps it to the nearest
        // place of the data file, so the route starts and ends on places, not on the requested
        // points.
        JSONObject from = nearest(fromLat, fromLon), to = nearest(toLat, toLon);
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject p : places)
            byId.put(p.getString("id"), p);
        Map<String, Double> dist = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        List<String> open = new ArrayList<>(byId.keySet());
        dist.put(from.getString("id"), 0.0);
        while (!open.isEmpty()) {
            String u = null;
            for (String id : open)
                if (dist.containsKey(id) && (u == null || dist.get(id) < dist.get(u)))
                    u = id;
            if (u == null || u.equals(to.getString("id")))
                break;
            open.remove(u);
            for (String v : streets.get(u).keySet()) {
                double d = dist.get(u) + distance(byId.get(u), byId.get(v));
                if (open.contains(v) && (!dist.containsKey(v) || d < dist.get(v))) {
                    dist.put(v, d);
                    previous.put(v, u);
                }
            }
        }
        if (!dist.containsKey(to.getString("id")))
            return new JSONObject().put("code", "NoRoute").put("message", "Impossible route between points");
        List<String> path = new ArrayList<>();
        for (String id = to.getString("id"); id != null; id = previous.get(id))
            path.add(0, id);
        // OSRM sends steps only when the request asks for steps=true and also returns waypoints,
        // durations and geometry; this stub always sends steps, and its answer carries only steps
        // and distances.
        JSONArray steps = new JSONArray();
        for (int i = 0; i < path.size(); i++) {
            JSONObject node = byId.get(path.get(i));
            boolean last = i == path.size() - 1;
            steps.put(new JSONObject()
                    .put("name", last ? "" : streets.get(path.get(i)).get(path.get(i + 1)))
                    .put("distance", last ? 0 : distance(node, byId.get(path.get(i + 1))))
                    .put("maneuver", new JSONObject().put("type", last ? "arrive" : i == 0 ? "depart" : "turn")
                            .put("location", new JSONArray().put(node.getDouble("lon")).put(node.getDouble("lat")))));
        }
        double total = dist.get(to.getString("id"));
        JSONObject leg = new JSONObject().put("steps", steps).put("distance", total);
        JSONObject route = new JSONObject().put("distance", total).put("legs", new JSONArray().put(leg));
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route));
    }
}
