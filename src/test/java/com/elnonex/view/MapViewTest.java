/*
 * Checks that the map fragment reacts to a MapSelectedEvent posted on the default EventBus. For a
 * completed trip it shows the distance and time, moves the camera and draws the route as one
 * polyline. Handling is asynchronous, so each test polls for a visible effect before asserting,
 * and a later trip that is not completed must remove the line of the one before.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.elnonex.view.activities.MainActivity;
import com.elnonex.view.events.MapSelectedEvent;
import com.elnonex.view.models.Trip;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;

import de.greenrobot.event.EventBus;

public class MapViewTest extends AppHarness {
    /**
     * Three fixes are reused for every stored trip, and the drawn polyline is expected to have
     * exactly this many points.
     */
    private static final double[][] ROUTE = {{37.3894, -122.0819}, {37.3600, -122.0500}, {37.3318, -122.0312}};

    @Test
    public void selectedTripShowsDistanceTimeAndRoute() throws Exception {
        Trip trip = storedTrip(1700000000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        trip.setDistanceTravelled(1609.34);
        // The distance is persisted before the map loads the trip. 1609.34 m is one mile, shown
        // below as 1.00 MI.
        com.elnonex.view.db.TripManager.get().update(trip);
        MainActivity activity = startMain();
        View map = activity.getSupportFragmentManager().findFragmentByTag("map").getView();
        EventBus.getDefault().post(new MapSelectedEvent(trip));
        waitFor(() -> ((TextView) map.findViewById(R.id.distanekm)).getText().length() > 0);
        assertEquals("1.00 MI", ((TextView) map.findViewById(R.id.distanekm)).getText().toString());
        // The time label holds a start-end range.
        assertTrue(((TextView) map.findViewById(R.id.timekm)).getText().toString().contains("-"));
        GoogleMap googleMap = ((MapView) map.findViewById(R.id.fullmap)).getMap();
        assertNotNull(googleMap.getCameraTarget());
        assertEquals(ROUTE.length, googleMap.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void tripThatIsNotCompletedClearsTheLineOfTheTripBefore() throws Exception {
        Trip completed = storedTrip(1700000000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        Trip partial = storedTrip(1700100000000L, Trip.Status.PARTIAL.ordinal(), ROUTE[0], ROUTE[1]);
        MainActivity activity = startMain();
        View map = activity.getSupportFragmentManager().findFragmentByTag("map").getView();
        GoogleMap googleMap = ((MapView) map.findViewById(R.id.fullmap)).getMap();
        EventBus.getDefault().post(new MapSelectedEvent(completed));
        // Waiting for the first line ensures the completed trip was handled before the second
        // event is posted.
        waitFor(() -> googleMap.getPolylines().size() == 1);
        TextView time = map.findViewById(R.id.timekm);
        String completedTime = time.getText().toString();
        EventBus.getDefault().post(new MapSelectedEvent(partial));
        // A changed time label is the sign that the partial trip was handled. The camera still
        // moves, but no line remains.
        waitFor(() -> !time.getText().toString().equals(completedTime));
        assertNotNull(googleMap.getCameraTarget());
        assertEquals(0, googleMap.getPolylines().size());
    }
}
