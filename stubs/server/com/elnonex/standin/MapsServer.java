/*
 * Stand-in for Google's map web services (directions, geocode, timezone at maps.googleapis.com):
 * results are computed from the request. Routes are straight legs through the given points at a
 * fixed speed; places and zones come from the gazetteer data file. Once a key's daily quota (setting
 * maps.daily.quota, default 2500 requests) is used up, it answers OVER_QUERY_LIMIT with the daily
 * message.
 */
package com.elnonex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class MapsServer implements HttpHandler {
    private static final double DRIVING_SPEED = 14.0;
    private static final double WALKING_SPEED = 1.4;
    private final List<String[]> places = StandInServers.rows("places.csv");
    private final Map<String, Integer> requestsToday = new HashMap<>();
    private LocalDate today;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServers.parameters(exchange, StandInServers.body(exchange));
        String key = q.getOrDefault("key", "");
        JsonObject reply;
        if (overQuota(key)) {
            reply = status("OVER_QUERY_LIMIT", "You have exceeded your daily request quota for this API.");
        } else {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/directions/json")) {
                reply = directions(q);
            } else if (path.endsWith("/geocode/json")) {
                reply = geocode(q);
            } else if (path.endsWith("/timezone/json")) {
                reply = timezone(q);
            } else {
                reply = status("INVALID_REQUEST", "unknown service");
            }
        }
        StandInServers.send(exchange, reply);
    }

    private boolean overQuota(String key) {
        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        if (!now.equals(today)) {
            today = now;
            requestsToday.clear();
        }
        int count = requestsToday.merge(key, 1, Integer::sum);
        return count > Integer.getInteger("maps.daily.quota", 2500);
    }

    private static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        if (message != null) {
            reply.addProperty("error_message", message);
        }
        return reply;
    }

    private JsonObject directions(Map<String, String> q) {
        List<double[]> points = new ArrayList<>();
        points.add(latLng(q.get("origin")));
        String waypoints = q.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String waypoint : waypoints.split("\\|")) {
                points.add(latLng(waypoint));
            }
        }
        points.add(latLng(q.get("destination")));
        boolean transit = "transit".equals(q.get("mode"));
        if (transit) {
            points = List.of(points.get(0), points.get(points.size() - 1));
        }
        JsonArray legs = new JsonArray();
        double previousBearing = Double.NaN;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i);
            double[] b = points.get(i + 1);
            double metres = StandInServers.metres(a[0], a[1], b[0], b[1]);
            double bearing = Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
            String endAddress = nearest(b)[0];
            JsonObject leg = span(a, b, metres, transit ? WALKING_SPEED : DRIVING_SPEED);
            JsonObject step = leg.deepCopy();
            step.addProperty("travel_mode", transit ? "WALKING" : "DRIVING");
            step.addProperty("html_instructions", instruction(previousBearing, bearing, endAddress));
            previousBearing = bearing;
            leg.addProperty("start_address", nearest(a)[0]);
            leg.addProperty("end_address", endAddress);
            JsonArray steps = new JsonArray();
            steps.add(step);
            leg.add("steps", steps);
            legs.add(leg);
        }
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encode(points));
        JsonObject route = new JsonObject();
        route.addProperty("summary", "");
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject reply = status("OK", null);
        reply.add("routes", routes);
        return reply;
    }

    private static String instruction(double previousBearing, double bearing, String towards) {
        if (Double.isNaN(previousBearing)) {
            return "Head toward <b>" + towards + "</b>";
        }
        double turn = ((bearing - previousBearing) % 360 + 540) % 360 - 180;
        if (Math.abs(turn) < 30) {
            return "Continue toward <b>" + towards + "</b>";
        }
        return "Turn " + (turn > 0 ? "right" : "left") + " toward <b>" + towards + "</b>";
    }

    private static JsonObject span(double[] a, double[] b, double metres, double speed) {
        JsonObject span = new JsonObject();
        span.add("start_location", StandInServers.point(a[0], a[1]));
        span.add("end_location", StandInServers.point(b[0], b[1]));
        span.add("distance", value(Math.round(metres), Math.round(metres) + " m"));
        long seconds = Math.round(metres / speed);
        span.add("duration", value(seconds, (seconds / 60) + " mins"));
        List<double[]> line = new ArrayList<>();
        line.add(a);
        line.add(b);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(line));
        span.add("polyline", polyline);
        return span;
    }

    private static JsonObject value(long value, String text) {
        JsonObject object = new JsonObject();
        object.addProperty("value", value);
        object.addProperty("text", text);
        return object;
    }

    private JsonObject geocode(Map<String, String> q) {
        double[] at = latLng(q.get("latlng"));
        String[] place = nearest(at);
        if (place == null) {
            return status("ZERO_RESULTS", null);
        }
        JsonObject geometry = new JsonObject();
        geometry.add("location", StandInServers.point(Double.parseDouble(place[1]), Double.parseDouble(place[2])));
        geometry.addProperty("location_type", "APPROXIMATE");
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", place[0]);
        result.addProperty("place_id", "place-" + places.indexOf(place));
        result.add("geometry", geometry);
        result.add("address_components", new JsonArray());
        result.add("types", new JsonArray());
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject reply = status("OK", null);
        reply.add("results", results);
        return reply;
    }

    private JsonObject timezone(Map<String, String> q) {
        String[] place = nearest(latLng(q.get("location")));
        if (place == null) {
            return status("ZERO_RESULTS", null);
        }
        TimeZone zone = TimeZone.getTimeZone(place[3]);
        long when = Long.parseLong(q.getOrDefault("timestamp", "0")) * 1000;
        JsonObject reply = status("OK", null);
        reply.addProperty("timeZoneId", zone.getID());
        reply.addProperty("timeZoneName", zone.getDisplayName());
        reply.addProperty("rawOffset", zone.getRawOffset() / 1000);
        reply.addProperty("dstOffset", (zone.getOffset(when) - zone.getRawOffset()) / 1000);
        return reply;
    }

    private String[] nearest(double[] at) {
        String[] best = null;
        double bestMetres = Double.MAX_VALUE;
        for (String[] place : places) {
            double metres = StandInServers.metres(at[0], at[1], Double.parseDouble(place[1]), Double.parseDouble(place[2]));
            if (metres < bestMetres) {
                bestMetres = metres;
                best = place;
            }
        }
        return best;
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /**
     * The encoded polyline format: 1e-5 degree deltas in 5-bit chunks offset by 63.
     */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
