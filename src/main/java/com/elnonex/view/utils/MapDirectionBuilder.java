/*
 * Builds a Directions web-service request URL for driving between two points with optional
 * intermediate stops, and turns the JSON reply into a map polyline. Callers set the endpoints and
 * stops with origin, destination and waypoints, or all at once with points, which samples the
 * stops down to at most eight. build then writes every coordinate with six decimals, and parse
 * decodes the first route's overview polyline through CommonFunctions.decodePoly.
 */
package com.elnonex.view.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.customs.CommonFunctions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDirectionBuilder {
    /**
     * Cap applied only by points; waypoints() adds any number of stops.
     */
    private final static int MAX_GOOGLE_WAYPOINTS = 8;
    private LatLng origin;
    private LatLng destination;
    private List<LatLng> waypoints = new ArrayList<LatLng>();

    public MapDirectionBuilder origin(final LatLng origin) {
        this.origin = origin;
        return this;
    }

    public MapDirectionBuilder destination(final LatLng destination) {
        this.destination = destination;
        return this;
    }

    /**
     * Appends rather than replaces, so repeated calls and a later points call all add to the same
     * list.
     */
    public MapDirectionBuilder waypoints(final List<LatLng> waypoints) {
        this.waypoints.addAll(waypoints);

        return this;
    }

    /**
     * Takes the first point as origin and the last as destination, so the list needs at least two
     * entries; with one, the second remove runs on an empty list and throws. The caller's list is
     * copied first and so is left unchanged.
     */
    public MapDirectionBuilder points(final List<LatLng> points) {
        final List<LatLng> eventPoints = new ArrayList<LatLng>(points);

        origin = eventPoints.remove(0);
        destination = eventPoints.remove(eventPoints.size() - 1);

        final int totalWaypoints = eventPoints.size();
        if (totalWaypoints > MAX_GOOGLE_WAYPOINTS) {
            // The step is a fraction, so with 20 middle points it is 2.5 and indices 0, 2, 5, ...,
            // 17 are taken.
            final double step = (double) totalWaypoints / MAX_GOOGLE_WAYPOINTS;
            for (int i = 0; i < MAX_GOOGLE_WAYPOINTS; i++) {
                // floor keeps every index below totalWaypoints, because i*step is at most 7/8 of
                // it.
                final int index = (int) Math.floor(i * step);
                waypoints.add(eventPoints.get(index));
            }
        } else {
            waypoints.addAll(eventPoints);
        }

        return this;
    }

    public String build()
            throws UnsupportedEncodingException {

        final StringBuilder builder = new StringBuilder(
                "http://maps.googleapis.com/maps/api/directions/json");

        // Locale.US forces a dot as decimal separator, so coordinates stay valid in the query
        // whatever the device locale.
        builder.append('?').append("origin=").append(String.format(Locale.US, "%.6f,%.6f", origin.latitude, origin.longitude));
        builder.append('&').append("destination=").append(String.format(Locale.US, "%.6f,%.6f", destination.latitude, destination.longitude));

        if (!waypoints.isEmpty()) {
            final StringBuilder builderWaypoints = new StringBuilder();

            for (final LatLng waypoint: waypoints) {
                if (builderWaypoints.length() > 0) {
                    builderWaypoints.append('|');
                }

                builderWaypoints.append(String.format(Locale.US, "%.6f,%.6f", waypoint.latitude, waypoint.longitude));
            }

            // Stops are joined with '|' and the whole string is URL-encoded, so each separator is
            // sent as %7C.
            builder.append("&waypoints=").append(URLEncoder.encode(builderWaypoints.toString(), "UTF8"));
        }

        // Requests a single route, which is why parse reads only routes[0].
        builder.append("&sensor=false&mode=driving&alternatives=false");

        return builder.toString();
    }

    public PolylineOptions parse(final String response) {
        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray routeArray = json.getJSONArray("routes");
            // An empty routes array throws here and ends in the catch below.
            final JSONObject routes = routeArray.getJSONObject(0);
            final JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            final String encodedString = overviewPolylines.getString("points");

            final List<LatLng> list = CommonFunctions.decodePoly(encodedString);

            final PolylineOptions pos = new PolylineOptions();
            for (int z = 0; z < list.size(); z++) {
                pos.add(list.get(z));
            }
            return pos;
        } catch (Exception e) {
            L.e("Error parsing response", e);
            return null;
        }
    }
}
