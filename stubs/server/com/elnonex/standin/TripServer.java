/*
 * Stand-in for the trip server (events.tripdata.example, api.tripdata.example), in memory. Its
 * sign-up is a licence check that always refuses here.
 */
package com.elnonex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TripServer implements HttpHandler {
    private final Map<String, List<JsonObject>> events = new HashMap<>();
    private final Map<String, List<JsonObject>> scores = new HashMap<>();
    private final Map<String, JsonObject> params = new HashMap<>();
    private final Map<String, JsonObject> infos = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String body = StandInServers.body(exchange);
        Map<String, String> q = StandInServers.parameters(exchange, body);
        String app = q.get("applicationNumber");
        String path = exchange.getRequestURI().getPath();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "startSignup":
            case "confirmSignup":
                reply(exchange, false, "licence number not accepted", null);
                break;
            case "recordEvents":
                record(app, JsonParser.parseString(q.get("events")).getAsJsonArray());
                reply(exchange, true, "recorded", null);
                break;
            case "trips": {
                List<JsonObject> trips = trips(app);
                int from = Math.max(0, q.containsKey("from") ? Integer.parseInt(q.get("from")) : 0);
                int to = Math.min(trips.size(), q.containsKey("to") ? Integer.parseInt(q.get("to")) : trips.size());
                JsonArray page = new JsonArray();
                for (int i = from; i < to; i++) {
                    page.add(trips.get(i));
                }
                reply(exchange, true, null, page);
                break;
            }
            case "parking_spots":
                reply(exchange, true, null, spots(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
                        Double.parseDouble(q.get("distance"))));
                break;
            case "update_trip_params":
            case "update_trip_info": {
                String id = tripId(app, Long.parseLong(q.get("tripStartTime")));
                boolean found = find(id) != null;
                if (found) {
                    JsonObject stored = JsonParser.parseString(body).getAsJsonObject();
                    if (q.containsKey("timeZone")) {
                        stored.addProperty("timeZone", q.get("timeZone"));
                        stored.addProperty("timeZoneOffset", Long.parseLong(q.get("timeZoneOffset")));
                    }
                    (path.endsWith("params") ? params : infos).put(id, stored);
                }
                reply(exchange, found, found ? null : "no trip starts then", null);
                break;
            }
            default:
                reply(exchange, false, "unknown call", null);
        }
    }

    private void record(String app, JsonArray items) {
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            if (object.has("obj")) {
                JsonObject score = object.getAsJsonObject("obj").deepCopy();
                score.remove("id");
                scores.computeIfAbsent(app, k -> new ArrayList<>()).add(score);
            } else {
                JsonObject event = new JsonObject();
                for (String name : new String[]{"eventType", "latitude", "longitude", "magnitude", "duration"}) {
                    event.add(name, object.get(name));
                }
                event.addProperty("eventTime", object.get("eventTime").getAsLong());
                events.computeIfAbsent(app, k -> new ArrayList<>()).add(event);
            }
        }
    }

    private static String tripId(String app, long start) {
        return "T" + app + "-" + start;
    }

    private JsonObject find(String id) {
        String app = id.substring(1, id.indexOf('-'));
        for (JsonObject trip : trips(app)) {
            if (trip.get("tripId").getAsString().equals(id)) {
                return trip;
            }
        }
        return null;
    }

    /**
     * A trip runs from a TRIP_START event to the next TRIP_END; newest first.
     */
    private List<JsonObject> trips(String app) {
        List<JsonObject> recorded = new ArrayList<>(events.getOrDefault(app, new ArrayList<>()));
        recorded.sort(Comparator.comparingLong(e -> e.get("eventTime").getAsLong()));
        List<JsonObject> trips = new ArrayList<>();
        JsonArray current = null;
        for (JsonObject event : recorded) {
            String type = event.get("eventType").getAsString();
            if (type.equals("TRIP_START")) {
                current = new JsonArray();
            }
            if (current == null) {
                continue;
            }
            current.add(event);
            if (type.equals("TRIP_END")) {
                trips.add(0, trip(app, current));
                current = null;
            }
        }
        return trips;
    }

    private JsonObject trip(String app, JsonArray tripEvents) {
        JsonObject first = tripEvents.get(0).getAsJsonObject();
        JsonObject last = tripEvents.get(tripEvents.size() - 1).getAsJsonObject();
        long start = first.get("eventTime").getAsLong();
        long end = last.get("eventTime").getAsLong();
        double distance = 0;
        JsonObject previous = null;
        for (JsonElement element : tripEvents) {
            JsonObject event = element.getAsJsonObject();
            double lat = event.get("latitude").getAsDouble();
            double lng = event.get("longitude").getAsDouble();
            if (lat == 0 || lng == 0 || lat == -1 || lng == -1) {
                continue;
            }
            if (previous != null) {
                distance += StandInServers.metres(previous.get("latitude").getAsDouble(),
                        previous.get("longitude").getAsDouble(), lat, lng);
            }
            previous = event;
        }
        JsonObject trip = new JsonObject();
        String id = tripId(app, start);
        trip.addProperty("tripId", id);
        trip.addProperty("applicationNumber", Long.parseLong(app));
        trip.addProperty("startTime", start);
        trip.addProperty("endTime", end);
        trip.add("startLatitude", first.get("latitude"));
        trip.add("startLongitude", first.get("longitude"));
        trip.add("endLatitude", last.get("latitude"));
        trip.add("endLongitude", last.get("longitude"));
        trip.addProperty("distanceTravelled", distance);
        trip.addProperty("timeTravelled", (end - start) / 1000);
        trip.add("events", tripEvents);
        for (JsonObject score : scores.getOrDefault(app, new ArrayList<>())) {
            if (score.get("startTime").getAsLong() == start) {
                trip.add("scoreRec", score);
            }
        }
        JsonObject direction = params.get(id);
        if (direction != null) {
            JsonArray points = new JsonArray();
            for (JsonElement point : direction.getAsJsonArray("points")) {
                points.add(point);
            }
            trip.addProperty("directions", points.toString());
            trip.add("strtAddr", direction.get("startAddress"));
            trip.add("endAddr", direction.get("endAddress"));
            trip.add("timezone", direction.get("timeZone"));
            trip.add("timezoneOffset", direction.get("timeZoneOffset"));
        }
        JsonObject info = infos.get(id);
        if (info != null) {
            trip.add("confidence", info.get("confidence"));
            trip.add("detectedMacAddress", info.get("detectedMacAddress"));
        }
        return trip;
    }

    private static JsonArray spots(double lat, double lon, double km) {
        JsonArray result = new JsonArray();
        for (String[] row : StandInServers.rows("parking_spots.csv")) {
            double spotLat = Double.parseDouble(row[0]);
            double spotLng = Double.parseDouble(row[1]);
            double distance = StandInServers.metres(lat, lon, spotLat, spotLng) / 1000;
            if (distance <= km) {
                JsonObject spot = new JsonObject();
                spot.addProperty("latitude", spotLat);
                spot.addProperty("longitude", spotLng);
                spot.addProperty("distance", distance);
                result.add(spot);
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, boolean successful, String message, JsonElement details)
            throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("successful", successful);
        reply.addProperty("message", message);
        reply.add("details", details);
        StandInServers.send(exchange, reply);
    }
}
