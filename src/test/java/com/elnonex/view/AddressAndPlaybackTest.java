package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

public class AddressAndPlaybackTest extends AppHarness {
    private static final double[][] ROUTE = {{37.3894, -122.0819}, {37.3600, -122.0500}, {37.3318, -122.0312}};

    @Test
    public void startAddressIsGeocodedOnce() throws Exception {
        Trip empty = storedTrip(1000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        Trip named = storedTrip(2000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        TripManager.get().setStartAddress(named, "Home");
        Recorder recorder = new Recorder();
        UIlib.get().getJobManager().addJob(new LoadAddressJob(empty.getId(), 37.3318, -122.0312));
        UIlib.get().getJobManager().addJob(new LoadAddressJob(named.getId(), 37.3318, -122.0312));
        waitFor(() -> TripManager.get().load(empty.getId()).getStrtAddr() != null);
        assertEquals("1 Infinite Loop, Cupertino, CA 95014, USA", TripManager.get().load(empty.getId()).getStrtAddr());
        assertNotNull(recorder.find(TripDataUpdatedEvent.class));
        waitFor(() -> UIlib.get().getJobManager().count() == 0);
        assertEquals("Home", TripManager.get().load(named.getId()).getStrtAddr());
    }

    @Test
    public void playbackReplaysTheTripShiftedToNow() throws Exception {
        signedUp("1515");
        Trip recorded = storedTrip(1000000L, Trip.Status.COMPLETED.ordinal(), ROUTE);
        ScoreRec score = new ScoreRec();
        score.totalScore = 66;
        score.setTripId(recorded.getId());
        ScoreManager.get().create(score);
        long before = System.currentTimeMillis();
        Prefs.get().setPlaybackMode(true);
        UIlib.get().getJobManager().addJob(new PlaybackJob(recorded.getId(), 0));
        waitFor(() -> TripManager.get().all().size() == 2
                && ScoreManager.get().getByTripId(TripManager.get().last().getId()) != null);
        Prefs.get().setPlaybackMode(false);
        Trip replayed = TripManager.get().last();
        assertTrue(replayed.getStartTime() >= before);
        assertEquals(ROUTE.length, EventManager.get().getEventsForTrip(replayed).size());
        assertEquals(66, ScoreManager.get().getByTripId(replayed.getId()).totalScore);
        assertNotNull(TripManager.get().getTripStartedAt(1000000L));
    }
}
