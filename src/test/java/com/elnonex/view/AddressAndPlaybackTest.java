/*
 * Checks two background jobs run through UIlib's JobManager. LoadAddressJob must fill a trip's
 * start address only when none is set, and post TripDataUpdatedEvent. PlaybackJob, while playback
 * mode is on, must store the recorded trip again as new trips with their own events and score.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.db.ScoreManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.jobs.LoadAddressJob;
import com.elnonex.view.jobs.PlaybackJob;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.utils.Prefs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AddressAndPlaybackTest extends AppHarness {
    private static final double[][] ROUTE = {{37.3894, -122.0819}, {37.3600, -122.0500}, {37.3318, -122.0312}};

    @Test
    public void startAddressIsGeocodedOnce() throws Exception {
        Trip empty = storedTrip(1000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        Trip named = storedTrip(2000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        TripManager.get().setStartAddress(named, "Home");
        // Made before the jobs are queued, so the TripDataUpdatedEvent they post is caught.
        Recorder recorder = new Recorder();
        UIlib.get().getJobManager().addJob(new LoadAddressJob(empty.getId(), 37.3318, -122.0312));
        UIlib.get().getJobManager().addJob(new LoadAddressJob(named.getId(), 37.3318, -122.0312));
        waitFor(() -> TripManager.get().load(empty.getId()).getStrtAddr() != null);
        assertEquals("1 Infinite Loop, Cupertino, CA 95014, USA", TripManager.get().load(empty.getId()).getStrtAddr());
        assertNotNull(recorder.find(TripDataUpdatedEvent.class));
        // Waiting for an empty queue makes sure the job for the named trip has run before its
        // address is checked to still be the one set above.
        waitFor(() -> UIlib.get().getJobManager().count() == 0);
        assertEquals("Home", TripManager.get().load(named.getId()).getStrtAddr());
    }

    /**
     * Replayed trips that got their score, oldest first.
     */
    private static List<Trip> replays(long since) {
        // A trip counts only if it started at or after since and has a score; inserting at index 0
        // reverses the order that all() yields.
        List<Trip> replays = new ArrayList<>();
        for (Trip trip : TripManager.get().all()) {
            if (trip.getStartTime() >= since && ScoreManager.get().getByTripId(trip.getId()) != null) {
                replays.add(0, trip);
            }
        }
        return replays;
    }

    @Test
    public void playbackReplaysTheTripShiftedToNowAgainAndAgain() throws Exception {
        signedUp("1515");
        Trip recorded = storedTrip(1000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        ScoreRec score = new ScoreRec();
        // replays only counts trips that have a score, and each replay's score is expected to be
        // copied from this one.
        score.totalScore = 66;
        score.setTripId(recorded.getId());
        ScoreManager.get().create(score);
        // The recorded trip started at 1000000 ms, long before this moment, so replays never
        // counts it.
        final long before = System.currentTimeMillis();
        Prefs.get().setPlaybackMode(true);
        UIlib.get().getJobManager().addJob(new PlaybackJob(recorded.getId(), 0));
        waitFor(() -> replays(before).size() == 2);
        // Playback is turned off as soon as two replays exist, so no more are made during the
        // asserts.
        Prefs.get().setPlaybackMode(false);
        Trip replayed = replays(before).get(1);
        // A replay must carry one event per route point, three here.
        assertEquals(ROUTE.length, EventManager.get().getEventsForTrip(replayed).size());
        assertEquals(66, ScoreManager.get().getByTripId(replayed.getId()).totalScore);
        // The recorded trip itself must remain stored.
        assertNotNull(TripManager.get().getTripStartedAt(1000000L));
    }
}
