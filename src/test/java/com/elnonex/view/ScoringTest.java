/*
 * Checks trip scoring. A driven trip gets a stored ScoreRec that is also sent to the user's trip
 * list, and ProcForScore.getLevel maps readings to levels. Hard events between TripScore.reset and
 * calcScore lower the scores, and the latest score falls back to the cache. TripScore keeps static
 * state, so each test calls init first, and the gyro flag is restored in finally.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elnonex.commonlib.utils.Cache;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.ScoreManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ComMessage;
import com.elnonex.view.tripcom.ProcForScore;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.tripcom.TripScore;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ScoringTest extends AppHarness {
    @Test
    public void confirmedTripIsScoredStoredAndSent() throws Exception {
        signedUp("1111");
        long start = 1700000000000L;
        // drive feeds the three fixes as a trip starting at start, and the trip and its score
        // appear asynchronously.
        drive(start, new double[]{37.3894, -122.0819}, new double[]{37.3600, -122.0500}, new double[]{37.3318, -122.0312});
        waitFor(() -> TripManager.get().getTripStartedAt(start) != null
                && ScoreManager.get().getByTripId(TripManager.get().getTripStartedAt(start).getId()) != null);
        ScoreRec score = ScoreManager.get().getByTripId(TripManager.get().getTripStartedAt(start).getId());
        // Scores lie in the range (0, 100].
        assertTrue(score.totalScore > 0 && score.totalScore <= 100);

        waitFor(() -> {
            List<Trip> trips = UIlib.get().getTrips(1111L, 0, 10);
            return trips.size() == 1 && trips.get(0).getScoreRec() != null;
        });
        // The sent score must equal the stored one.
        assertEquals(score.totalScore, UIlib.get().getTrips(1111L, 0, 10).get(0).getScoreRec().totalScore);
    }

    @Test
    public void levelsCountWholeIncrementsAboveTheThreshold() {
        assertEquals(3, ProcForScore.getLevel(true, 3.0, 5));
        assertEquals(0, ProcForScore.getLevel(true, 1.9, 5));
        assertEquals(1, ProcForScore.getLevel(false, 3.5, 3));
        assertEquals(0, ProcForScore.getLevel(true, 99, 7));
    }

    @Test
    public void hardBrakingLowersTheAccelerationAndTotalScores() {
        TripScore.init();
        // The flag is static, so it is switched back in finally to keep it from leaking into other
        // tests.
        TripScore.setIsGyroAvailable(true);
        try {
            TripScore.reset(0, 37.3894, -122.0819);
            // A one-hour trip of 3600000 ms with no events scores 100 in acceleration and in
            // total.
            TripScore.calcScore(3600000, 3600000, 37.3318, -122.0312);
            ScoreRec clean = TripScore.getLatestScoreMsg().getObj();
            assertEquals(100, clean.accelScore);
            assertEquals(100, clean.totalScore);
            assertEquals(0, clean.startTime);

            // reset opens a new trip at 4000000 ms, which the record's startTime must show.
            TripScore.reset(4000000, 37.3894, -122.0819);
            for (int i = 0; i < 10; i++) {
                // Ten high readings go through getLevel inside the trip opened by reset, and the
                // lower accelScore shows they reach TripScore's state.
                ProcForScore.getLevel(true, 7.0, 2);
            }
            TripScore.calcScore(7600000, 7600000, 37.3318, -122.0312);
            ScoreRec braking = TripScore.getLatestScoreMsg().getObj();
            assertNotNull(braking);
            assertTrue(braking.accelScore < 100);
            assertTrue(braking.totalScore < clean.totalScore);
            assertEquals(4000000, braking.startTime);
        } finally {
            TripScore.setIsGyroAvailable(false);
        }
    }

    @Test
    public void latestScoreIsReadFromTheCacheWhenNoneIsInMemory() {
        TripScore.init();
        ComMessage<ScoreRec> stored = new ComMessage<>();
        stored.setObj(new ScoreRec());
        stored.obj.startTime = 4000000;
        // The TypeToken subclass keeps the generic type ComMessage<ScoreRec> for the cache, which
        // erasure would otherwise lose.
        Cache.getInstance(RuntimeEnvironment.getApplication()).putObject("latestScoreComMsg", stored,
                new TypeToken<ComMessage<ScoreRec>>() {}.getType());
        // After init no score is held in memory, so the value comes from the cache entry stored
        // under latestScoreComMsg.
        assertEquals(4000000, TripScore.getLatestScoreRec().startTime);
    }
}
