/*
 * Checks that trips recorded on this device and trips the server lists for the same account merge
 * in TripManager without duplicates. recordElsewhere uploads a trip through Client.sendToServer as
 * another device would. The tests then sync from UIlib's trip list and check trip ids, events,
 * status, timezone and the stored direction. TripStatus.isDeleteTrip is checked on its own.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.elnonex.client.Client;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDatasetUpdatedEvent;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.jobs.LoadTripsJob;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.TripStatus;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SyncTest extends AppHarness {
    private static final long LOCAL = 1700000000000L;
    private static final long REMOTE = 1700100000000L;

    /**
     * Builds start, cornering and end events a minute apart, then an UPDATE_SCORE naming the same
     * start time; app is the account sent with them.
     */
    static void recordElsewhere(String app, long start) {
        Client.sendToServer("[" + HistoryTest.event("TRIP_START", start, 37.3894, -122.0819) + ","
                + HistoryTest.event("CORNERING", start + 60000, 37.3600, -122.0500) + ","
                + HistoryTest.event("TRIP_END", start + 120000, 37.3318, -122.0312) + ","
                + "{\"eventType\":\"UPDATE_SCORE\",\"obj\":{\"startTime\":" + start + ",\"totalScore\":77}}]", app, null);
    }

    @Test
    public void serverTripsAreMergedWithTheLocalOnes() throws Exception {
        signedUp("1212");
        drive(LOCAL, new double[]{37.3894, -122.0819}, new double[]{37.3318, -122.0312});
        recordElsewhere("1212", REMOTE);
        waitFor(() -> {
            List<Trip> trips = UIlib.get().getTrips(1212L, 0, 25);
            // Polls until the server lists both trips and the one at index 1 carries a score.
            return trips.size() == 2 && trips.get(1).getScoreRec() != null;
        });
        // Created before the job is queued so that its TripDatasetUpdatedEvent cannot be missed.
        Recorder recorder = new Recorder();
        UIlib.get().getJobManager().addJob(new LoadTripsJob(1212L, 0, 25));
        waitFor(() -> recorder.find(TripDatasetUpdatedEvent.class) != null);

        assertEquals(2, TripManager.get().all().size());
        Trip local = TripManager.get().getTripStartedAt(LOCAL);
        // The local trip's id is T, then the account, a dash and its start time:
        // T1212-1700000000000.
        assertEquals("T1212-" + LOCAL, local.getTripId());
        assertTrue(local.isSynced());
        Trip remote = TripManager.get().getTripStartedAt(REMOTE);
        assertEquals(3, EventManager.get().getEventsForTrip(remote).size());
        waitFor(() -> TripManager.get().load(remote.getId()).getStatus() == Trip.Status.COMPLETED.ordinal());

        // A second sync of the same list must add nothing: there are still 2 trips and 6 events, 3
        // of them the remote trip's.
        TripManager.get().sync(UIlib.get().getTrips(1212L, 0, 25));
        assertEquals(2, TripManager.get().all().size());
        assertEquals(6, EventManager.get().select().count());
    }

    @Test
    public void serverDirectionIsWrappedAndKept() throws Exception {
        signedUp("1213");
        recordElsewhere("1213", REMOTE);
        GoogleMapServices.Direction direction = new GoogleMapServices.Direction("A", "B", 7500, 540,
                Arrays.asList(new Pair<>(37.3894, -122.0819), new Pair<>(37.3318, -122.0312)));
        // Uploads a direction for the remote trip, named by account and start time, and must
        // report success.
        assertTrue(UIlib.get().updateTripParams(1213L, REMOTE, direction));

        TripManager.get().sync(UIlib.get().getTrips(1213L, 0, 25));
        Trip trip = TripManager.get().getTripStartedAt(REMOTE);
        assertEquals(Trip.Status.COMPLETED.ordinal(), trip.getStatus());
        assertEquals("America/Los_Angeles", trip.getTimezone());
        GoogleMapServices.Direction stored = TripManager.get().getDirection(trip);
        assertNotNull(stored);
        assertEquals(2, stored.points.size());
        assertEquals(37.3318, stored.points.get(1).first, 0);
    }

    @Test
    public void shortOrSlowTripsAreDeleted() {
        // Results -1, 1 and 0 are all covered. The last two cases differ only by zero second and
        // fourth arguments, which turn a kept trip (0) into -1.
        assertEquals(-1, TripStatus.isDeleteTrip(10, 100, 10, 100));
        assertEquals(1, TripStatus.isDeleteTrip(20, 10, 2000, 100));
        assertEquals(0, TripStatus.isDeleteTrip(5000, 300, 5000, 300));
        assertEquals(-1, TripStatus.isDeleteTrip(5000, 0, 5000, 0));
    }
}
