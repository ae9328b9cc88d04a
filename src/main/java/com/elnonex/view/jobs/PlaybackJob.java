/*
 * Replays a stored trip's events as if they were happening now, while playback mode is on in
 * Prefs. onRun reads the trip by id and shifts every event time by the gap between now and the
 * trip start. It saves each shifted event as a numbered client Event with a one-second pause after
 * each, and collects the start, end and confirm-ended times into a ScoreRec built from the trip's
 * scores. After saving that score it enqueues a new PlaybackJob for the same trip and delay, so
 * replay loops until the mode is off or the trip can't be read.
 */
package com.elnonex.view.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.models.Event;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.utils.Prefs;

import java.util.List;

public class PlaybackJob extends Job {
    /**
     * Pause in milliseconds after each saved event, so a trip of N events takes at least N seconds
     * to replay.
     */
    private final static long PAUSE_BETWEEN_EVENTS = 1000;
    private final long tripId;
    private final long delay;

    public PlaybackJob(long tripId, long delay) {
        // Sharing the "playback" group makes the queue run these jobs one at a time.
        super(new Params(Priority.LOW).groupBy("playback").delayInMs(delay));
        this.tripId = tripId;
        // Kept so the next job in the loop waits the same delay.
        this.delay = delay;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Checked on every run; turning the mode off ends the loop because no follow-up job is
        // added.
        if(!Prefs.get().isPlaybackModeIsOn()) {
            return;
        }
        Trip trip = TripManager.get().read(this.tripId);
        if(trip == null) {
            return;
        }
        // Offset that shifts the recorded trip times to the present
        long timeOffset = System.currentTimeMillis() - trip.getStartTime();
        // With a trip start of 1,000,000 ms and now at 5,000,000 ms the offset is 4,000,000, so an
        // event recorded at 1,060,000 is replayed as 5,060,000.
        List<Event> records = EventManager.get().getEventsForTrip(trip);
        // Scores and coordinates are copied from the stored trip; only the three timestamps set in
        // the loop get shifted values.
        ScoreRec scoreRec = new ScoreRec();
        scoreRec.accelScore = trip.getScoreRec().accelScore;
        scoreRec.corneringScore = trip.getScoreRec().corneringScore;
        scoreRec.endLat = trip.getScoreRec().endLat;
        scoreRec.endLongit = trip.getScoreRec().endLongit;
        scoreRec.fuelScore = trip.getScoreRec().fuelScore;
        scoreRec.startLat = trip.getScoreRec().startLat;
        scoreRec.startLongit = trip.getScoreRec().startLongit;
        scoreRec.totalScore = trip.getScoreRec().totalScore;
        // Numbering starts at 1 for the first event in list order.
        int eventNumber = 0;
        for (Event record : records) {
            ++eventNumber;
            com.elnonex.client.Event event = createEvent(record, timeOffset);
            event.eventNumber = eventNumber;
            EventManager.get().save(event);
            try {
                Thread.sleep(PAUSE_BETWEEN_EVENTS);
            } catch (InterruptedException e) {
                // An interrupt during the pause is only logged, and replay goes on with the next
                // event.
                L.e(e);
            }
            // A timestamp is set only when a matching event type appears; otherwise this loop
            // leaves that field untouched.
            if (ClientEvent.TRIP_START.getEventType().equals(record.getEventType())) {
                scoreRec.startTime = record.getEventTime() + timeOffset;
            } else if (ClientEvent.TRIP_END.getEventType().equals(record.getEventType())) {
                scoreRec.endTime = record.getEventTime() + timeOffset;
            } else if (ClientEvent.CONFIRM_TRIP_ENDED.getEventType().equals(record.getEventType())) {
                scoreRec.confirmTripEndedTimestamp = record.getEventTime() + timeOffset;
            }

        }
        EventManager.get().saveScore(scoreRec);
        // Re-enqueuing itself repeats the same trip after delay ms, for as long as the checks at
        // the top pass.
        UIlib.get().getJobManager().addJob(new PlaybackJob(this.tripId, this.delay));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any failure ends this run, and with no follow-up added it also ends the playback loop.
        return false;
    }

    /**
     * Builds the client event with its time shifted by timeOffset and passed as a decimal string.
     */
    private com.elnonex.client.Event createEvent(Event eventModel, long timeOffset) {
        return new com.elnonex.client.Event(
                eventModel.getEventType(),
                Long.toString(eventModel.getEventTime() + timeOffset),
                eventModel.getLatitude(),
                eventModel.getLongitude(),
                eventModel.getMagnitude(),
                eventModel.getDuration()
        );
    }
}
