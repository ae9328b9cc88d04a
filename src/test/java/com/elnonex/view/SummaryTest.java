/*
 * Exercises the summary page of MainActivity's pager. Tests store trips, and sometimes a score or
 * a direction, then start the activity. Each waits for the summary's main view to show before
 * reading its labels and the GoogleMap, which keeps every polyline and marker added to it. The
 * cases are a stored direction, a processing trip drawn from its route, and a trip selected before
 * the map is ready.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.elnonex.view.activities.MainActivity;
import com.elnonex.view.db.ScoreManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.MapSelectedEvent;
import com.elnonex.view.events.TripSelectedEvent;
import com.elnonex.view.fragments.SummaryFragment;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;

public class SummaryTest extends AppHarness {
    /**
     * Three points from start to end; counts are asserted as ROUTE.length, so adding a point
     * changes the expected polyline and marker sizes.
     */
    private static final double[][] ROUTE = {{37.3894, -122.0819}, {37.3600, -122.0500}, {37.3318, -122.0312}};

    /**
     * Asks the pager's adapter for page 1 and casts the result, so the summary must stay at that
     * position.
     */
    static SummaryFragment summary(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return (SummaryFragment) pager.getAdapter().instantiateItem(pager, 1);
    }

    /**
     * Containers reuse inner ids such as tvTop, so the label is looked up inside its container.
     */
    static String text(View root, int container, int id) {
        return ((TextView) root.findViewById(container).findViewById(id)).getText().toString();
    }

    @Test
    public void showsLastTripWithScoresRouteAndEventMarkers() throws Exception {
        Trip trip = storedTrip(1700000000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        trip.setDistanceTravelled(10000);
        trip.setDirections(new Gson().toJson(new GoogleMapServices.Direction("A", "B", 10000, 600,
                Arrays.asList(new Pair<>(37.3894, -122.0819), new Pair<>(37.3318, -122.0312)),
                Collections.singletonList(0L))));
        trip.setTimezone("Pacific/Kiritimati");
        TripManager.get().update(trip);
        ScoreRec score = new ScoreRec();
        score.accelScore = 81;
        score.corneringScore = 72;
        score.fuelScore = 93;
        score.totalScore = 84;
        score.setTripId(trip.getId());
        ScoreManager.get().create(score);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("motionlib_show_events", true).commit();

        MainActivity activity = startMain();
        Recorder recorder = new Recorder();
        final View root = summary(activity).getView();
        waitFor(() -> root.findViewById(R.id.view_main).getVisibility() == View.VISIBLE);
        assertEquals("2 min", text(root, R.id.lnDurationControl, R.id.tvTop));
        // The 10000 metres set above are 10000 / 1609.344 ≈ 6.214 miles, shown with two decimals.
        assertEquals("6.21 MI", text(root, R.id.lnDistanceControl, R.id.tvTop));
        // The expected times use the trip's stored zone rather than the device's, so the label
        // must also be formatted in Pacific/Kiritimati.
        DateFormat tripTime = android.text.format.DateFormat.getTimeFormat(activity);
        tripTime.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        assertEquals(tripTime.format(new Date(trip.getStartTime())) + "-" + tripTime.format(new Date(trip.getEndTime())),
                text(root, R.id.lnTimeControl, R.id.tvTop));
        // Blue shows the acceleration score (81) and red shows the total (84).
        assertEquals("81", ((TextView) root.findViewById(R.id.tvBlueNumber)).getText().toString());
        assertEquals("84", ((TextView) root.findViewById(R.id.tvRedNumber)).getText().toString());

        GoogleMap map = ((MapView) root.findViewById(R.id.map_view)).getMap();
        assertEquals(1, map.getPolylines().size());
        // The direction set above holds two points, so the single polyline has two points and the
        // three route points are not drawn as a line.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // 2 + 3 = 5: one marker per stored route point, drawn because motionlib_show_events was
        // set true, plus two more.
        assertEquals(2 + ROUTE.length, map.getMarkers().size());

        View bottom = root.findViewById(R.id.view_bottom);
        root.findViewById(R.id.button_size).performClick();
        assertEquals(View.GONE, bottom.getVisibility());
        root.findViewById(R.id.button_size).performClick();
        assertEquals(View.VISIBLE, bottom.getVisibility());

        waitFor(() -> recorder.find(MapSelectedEvent.class) != null);
        assertEquals(trip, recorder.find(MapSelectedEvent.class).trip);
    }

    @Test
    public void processingTripIsDrawnFromEventsAndGetsItsRoute() throws Exception {
        signedUp("3003");
        final Trip trip = storedTrip(1700000000000L, Trip.Status.PROCESSING.ordinal(), ROUTE);
        View root = summary(startMain()).getView();
        waitFor(() -> root.findViewById(R.id.view_main).getVisibility() == View.VISIBLE);
        GoogleMap map = ((MapView) root.findViewById(R.id.map_view)).getMap();
        // With no direction yet, the processing trip's polyline has one point per route point.
        assertEquals(ROUTE.length, map.getPolylines().get(0).getPoints().size());
        // Reloaded on every poll so the status comes from storage rather than from the copy held
        // here.
        waitFor(() -> TripManager.get().load(trip.getId()).getStatus() == Trip.Status.COMPLETED.ordinal());
        assertNotNull(TripManager.get().getDirection(TripManager.get().load(trip.getId())));
    }

    @Test
    public void tripSelectedBeforeTheMapIsReadyIsDrawnOnceItIs() throws Exception {
        Trip selected = storedTrip(1700000000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        // This later two-point trip means that a three-point polyline proves the selected trip was
        // drawn.
        storedTrip(1700100000000L, Trip.Status.COMPLETED.ordinal(), ROUTE[0], ROUTE[1]);
        MainActivity activity = startMain();
        SummaryFragment fragment = new SummaryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        // Posted right after commitNow, before any map-ready callback posted to the main looper
        // has run, so the fragment must keep the trip until the map arrives.
        EventBus.getDefault().post(new TripSelectedEvent(selected));
        GoogleMap map = ((MapView) fragment.getView().findViewById(R.id.map_view)).getMap();
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals(ROUTE.length, map.getPolylines().get(0).getPoints().size());
    }
}
