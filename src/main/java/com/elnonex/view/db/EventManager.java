/*
 * Turns client events into stored Event rows and drives the trip lifecycle from them. A start
 * orphans older ongoing trips, opens a new one, resets the running score and queues an address
 * lookup. Other events attach to the ongoing or last trip, and an end event closes a pending trip
 * and triggers processing. Scores are routed to ScoreManager and linked by trip start time.
 */
package com.elnonex.view.db;

import android.content.Context;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.jobs.LoadAddressJob;
import com.elnonex.view.models.Event;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.tripcom.TripScore;
import com.elnonex.view.utils.UUIDGenerator;

import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

/**
 * Stores the events the client receives and keeps the local trips they start and end.
 */
public class EventManager extends EntityManager<Event> {
    private static EventManager instance;

    public static EventManager get() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    // Built on first use from the application context obtained through UIlib, so
                    // the application must already have registered.
                    instance = new EventManager(UIlib.get().getApplicationContext());
                }
            }
        }
        return instance;
    }

    public EventManager(Context context) {
        super(Event.class, context);
    }

    /**
     * TRIP_START turns older ONGOING trips INVALID and opens a new ONGOING trip; TRIP_END closes the
     * ongoing trip as PROCESSING. Every event is stored with its trip's row id.
     */
    public Event save(com.elnonex.client.Event clientEvent) {
        final TripManager tripManager = TripManager.get();
        // eventTime arrives as a string. A non-numeric value throws NumberFormatException here,
        // before any trip or row changes.
        final Event event = new Event(clientEvent.getEventType(), Long.parseLong(clientEvent.getEventTime()),
                clientEvent.getLatitude(), clientEvent.getLongitude(), clientEvent.getMagnitude(),
                clientEvent.getDuration());
        // Every stored event gets a fresh generated id.
        event.setEventId(UUIDGenerator.nextString());
        final String type = event.getEventType();
        Trip trip;
        if (ClientEvent.TRIP_START.getEventType().equals(type)) {
            // Old ongoing trips are orphaned before the new one is created, so the new trip is not
            // marked as well.
            tripManager.markPreviousOngoingTripAsOrphan();
            trip = tripManager.createOngoingTrip(event);
            // Restarts the running score from the trip's first event time and position.
            TripScore.reset(event.getEventTime(), event.getLatitude(), event.getLongitude());
            // The address lookup runs later through the job queue and is keyed by the new trip's
            // row id.
            UIlib.get().getJobManager().addJob(new LoadAddressJob(trip.getId(), event.getLatitude(), event.getLongitude()));
        } else {
            trip = tripManager.getOngoingTrip();
            if (trip == null) {
                // With no ongoing trip, the event joins the most recent trip. If there is none,
                // tripId keeps its default of 0.
                trip = tripManager.last();
            }
        }
        if (trip != null) {
            event.setTripId(trip.getId());
        }
        // The event row is written before the trip is closed, so it already carries the trip id
        // when processing starts.
        create(event);
        // Only a pending trip is closed, so an end event attached to an already closed trip
        // changes nothing but its own row.
        if (trip != null && ClientEvent.TRIP_END.getEventType().equals(type) && trip.isPending()) {
            trip.setEndTime(event.getEventTime());
            trip.setEndLatitude(event.getLatitude());
            trip.setEndLongitude(event.getLongitude());
            // Times are in milliseconds. Example: a start at 1,000,000 and an end at 1,600,000
            // give (600,000) / 1000 = 600 seconds.
            trip.setTimeTravelled((event.getEventTime() - trip.getStartTime()) / 1000);
            trip.setStatus(Trip.Status.PROCESSING.ordinal());
            tripManager.update(trip);
            // Runs only after the trip is saved as PROCESSING, so the processing pass sees the
            // closed trip.
            tripManager.checkProcessingTrips(null);
        }
        return event;
    }

    /**
     * Links the score to the trip that started at its start time and stores it as a new row.
     */
    public void saveScore(ScoreRec score) {
        // Matches on the score's start time. With no such trip, tripId is left as the record
        // carried it.
        final Trip trip = TripManager.get().getTripStartedAt(score.startTime);
        if (trip != null) {
            score.setTripId(trip.getId());
        }
        // Clears any id the record carried before create stores it.
        score.id = 0;
        ScoreManager.get().create(score);
    }

    public Event getEventByTimestamp(long timestamp) {
        // Returns only the first match, so events sharing a timestamp yield one of them.
        return readFirst(select().where("eventTime", Is.EQUAL, timestamp));
    }

    public List<Event> getEventsForTrip(Trip trip) {
        // The trip's events come back in time order, ascending.
        return readAll(select().where("tripId", Is.EQUAL, trip.getId()).orderBy("eventTime", true));
    }
}
