/*
 * Exercises GoogleMapServices and the URL builders against the harness's answered web requests.
 * The tests cover reverse geocoding, timezone lookup, directions, polyline decoding, great-circle
 * distance, waypoint selection for long trips, locale-independent number formatting and the null
 * result of an error reply. System properties and the default locale are process-wide, so each
 * test that changes them restores them in finally.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.Event;
import com.elnonex.view.utils.MapDirectionBuilder;
import com.elnonex.view.utils.StaticMapBuilder;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MapServicesTest extends AppHarness {
    @Test
    public void webCallsAreAnsweredFromTheRequest() throws Exception {
        GoogleMapServices maps = GoogleMapServices.get();
        assertEquals("200 E Santa Clara St, San Jose, CA 95113, USA", maps.getAddress(37.3382, -121.8863));
        GoogleMapServices.Timezone zone = maps.getTimezone(41.88, -87.63);
        assertEquals("America/Chicago", zone.id);
        // The offset is in seconds: -21600 is minus six hours.
        assertEquals(-21600, zone.offset);

        GoogleMapServices.Direction direction = maps.getDirection(Arrays.asList(new Pair<>(37.3894, -122.0819),
                new Pair<>(37.3600, -122.0500), new Pair<>(37.3318, -122.0312)));
        double straight = GoogleMapServices.getDistanceTo(new LatLng(37.3894, -122.0819), new LatLng(37.36, -122.05))
                + GoogleMapServices.getDistanceTo(new LatLng(37.36, -122.05), new LatLng(37.3318, -122.0312));
        // The route length must be within 1% of the summed straight-line legs between the three
        // fixes.
        assertEquals(straight, direction.distance, straight * 0.01);
        // The direction holds one point per input fix, and its start and end addresses are taken
        // from the reply.
        assertEquals(3, direction.points.size());
        assertEquals("500 Castro St, Mountain View, CA 94041, USA", direction.startAddress);
        assertEquals("1 Infinite Loop, Cupertino, CA 95014, USA", direction.endAddress);
        assertTrue(direction.duration > 0);
    }

    @Test
    public void polylineDecodesToDegrees() {
        List<Pair<Double, Double>> points = GoogleMapServices.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).first, 1e-9);
        assertEquals(-120.2, points.get(0).second, 1e-9);
        assertEquals(43.252, points.get(2).first, 1e-9);
        assertEquals(-126.453, points.get(2).second, 1e-9);
        // One degree of latitude along a meridian is about 110574 m, and the tolerance is 10 m.
        assertEquals(110574, GoogleMapServices.getDistanceTo(new LatLng(0, 10), new LatLng(1, 10)), 10);
    }

    @Test
    public void directionUrlSpreadsEightWaypointsOverTheTrip() {
        List<Pair<Double, Double>> points = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            // Latitudes run from 37.00 to 37.21 in steps of 0.01, all on one meridian, so each
            // point is identified by its latitude.
            points.add(new Pair<>(37.0 + i / 100.0, -122.0));
        }
        String url = GoogleMapServices.get().buildDirectionUrl(points);
        assertTrue(url.contains("origin=37.000000,-122.000000"));
        assertTrue(url.contains("destination=37.210000,-122.000000"));
        String waypoints = url.substring(url.indexOf("&waypoints=") + 11);
        // %7C is the URL-encoded | that separates the waypoints.
        assertEquals(8, waypoints.split("%7C").length);
        // 20 inner points at a step of 2.5: the last waypoint is inner point 17 of 0..19.
        assertTrue(waypoints.startsWith("37.010000,") && waypoints.endsWith("37.180000,-122.000000"));
    }

    @Test
    public void coordinatesKeepTheirDotInACommaLocale() throws Exception {
        Locale device = Locale.getDefault();
        // The German locale writes decimals with a comma, so any coordinate formatted with the
        // default locale would read 37,500000 and fail the contains checks.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("200 E Santa Clara St, San Jose, CA 95113, USA",
                    GoogleMapServices.get().getAddress(37.3382, -121.8863));
            String url = GoogleMapServices.get().buildDirectionUrl(Arrays.asList(new Pair<>(37.5, -122.25),
                    new Pair<>(37.0, -122.0), new Pair<>(37.25, -121.5)));
            assertTrue(url.contains("origin=37.500000,-122.250000&destination=37.250000,-121.500000"));
            // Three points leave one inner point, which becomes the only waypoint.
            assertTrue(url.endsWith("waypoints=37.000000,-122.000000"));
            url = new MapDirectionBuilder().points(Arrays.asList(new LatLng(37.5, -122.25), new LatLng(37.0, -122.0),
                    new LatLng(37.25, -121.5))).build();
            assertTrue(url.contains("origin=37.500000,-122.250000&destination=37.250000,-121.500000"));
            // MapDirectionBuilder URL-encodes the comma inside a waypoint as %2C, unlike
            // buildDirectionUrl.
            assertTrue(url.contains("waypoints=37.000000%2C-122.000000&"));
            assertTrue(new StaticMapBuilder().setEvents(Arrays.asList(new Event("TRIP_START", 1, 37.5, -122.25, 0, 0)))
                    .buildUrl().endsWith("|weight:3.0|37.500000,-122.250000"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void errorReplyGivesNoAddress() throws Exception {
        // A quota of 0 makes the answered request an error reply, which getAddress turns into
        // null.
        System.setProperty("maps.daily.quota", "0");
        try {
            assertNull(GoogleMapServices.get().getAddress(37.3382, -121.8863));
        } finally {
            System.clearProperty("maps.daily.quota");
        }
    }
}
