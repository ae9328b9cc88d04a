/*
 * Checks the parking spots screen after a GPS fix. It marks nearby spots around a 300 m circle and
 * draws a route to a tapped marker. Where no spots exist it shows a toast and a test button. It
 * follows the location only while the activity is resumed. openAt opens the screen through the
 * menu and feeds it a simulated fix.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.elnonex.view.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class ParkingSpotsTest extends AppHarness {
    private static View openAt(MainActivity activity, double lat, double lng) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_parking));
        // Commits the fragment transaction, so the screen has registered for location before the
        // fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the location callback, which is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    @Test
    public void spotsNearTheFixAreMarkedAndATapDrawsTheRoute() throws Exception {
        signedUp("5005");
        View view = openAt(startMain(), 37.3894, -122.0819);
        GoogleMap map = ((MapView) view.findViewById(R.id.map_view)).getMap();
        // Markers are added asynchronously, so the test waits until four exist around this fix.
        waitFor(() -> map.getMarkers().size() == 4);
        assertEquals(300, map.getCircles().get(0).getRadius(), 0);
        // Marker titles give the distance in kilometres with three decimals, all under 1 km here.
        assertTrue(map.getMarkers().get(0).getTitle().matches("0\\.\\d{3}km"));

        // A tap on a marker loads a route, drawn as one polyline with at least its two ends.
        map.clickMarker(map.getMarkers().get(0));
        waitFor(() -> map.getPolylines().size() == 1);
        assertTrue(map.getPolylines().get(0).getPoints().size() >= 2);
    }

    @Test
    public void noSpotsShowsToastAndTestButtonWithTenMarkers() throws Exception {
        signedUp("5006");
        // There are no spots near this fix, so the empty-state path runs.
        View view = openAt(startMain(), 52.5170, 13.3889);
        View button = view.findViewById(R.id.button_test);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(view.getContext().getString(R.string.message_no_spots), ShadowToast.getTextOfLatestToast());
        // The test button places ten markers and keeps a single circle.
        button.performClick();
        GoogleMap map = ((MapView) view.findViewById(R.id.map_view)).getMap();
        assertEquals(10, map.getMarkers().size());
        assertEquals(1, map.getCircles().size());
    }

    @Test
    public void pausedScreenStopsFollowingTheLocationUntilItResumes() throws Exception {
        signedUp("5007");
        // The activity is built through a controller so that the test can pause and resume the
        // same activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openAt(main.get(), 37.3894, -122.0819);
        ShadowLocationManager locations = shadowOf((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        main.pause();
        // Pausing removes the GPS request, and resuming registers exactly one again rather than a
        // second one.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        main.resume();
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
