/*
 * Drives local trip building through EventManager.save. Each TRIP_START opens a trip keyed by its
 * start time, and a TRIP_END closes the open trip, filling its end time, end fix and duration. A
 * start with no end before the next start is left INVALID. Completion to COMPLETED happens later,
 * so the last check polls.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;

import com.elnonex.client.Event;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.models.Trip;

import org.junit.Test;

public class LocalTripsTest extends AppHarness {
    @Test
    public void tripStartOpensAndTripEndClosesTheLocalTrip() throws Exception {
        signedUp("1010");
        EventManager events = EventManager.get();
        // Times are epoch-millisecond strings. This start at 1000 is followed by another
        // TRIP_START instead of a TRIP_END.
        events.save(new Event("TRIP_START", "1000", 37.3894, -122.0819, 1, 0));
        long start = 1700000000000L;
        events.save(new Event("TRIP_START", Long.toString(start), 37.3894, -122.0819, 1, 0));
        events.save(new Event("CORNERING", Long.toString(start + 60000), 37.3600, -122.0500, 1, 0));
        events.save(new Event("TRIP_END", Long.toString(start + 120000), 37.3318, -122.0312, 1, 0));

        Trip orphan = TripManager.get().getTripStartedAt(1000);
        assertEquals(Trip.Status.INVALID.ordinal(), orphan.getStatus());
        final Trip trip = TripManager.get().getTripStartedAt(start);
        assertEquals(start + 120000, trip.getEndTime());
        assertEquals(37.3318, trip.getEndLatitude(), 0);
        // The 120000 ms between start and end are counted in seconds.
        assertEquals(120, trip.getTimeTravelled());
        // Start, cornering and end belong to this trip; the orphan's start does not.
        assertEquals(3, events.getEventsForTrip(trip).size());

        waitFor(() -> TripManager.get().load(trip.getId()).getStatus() == Trip.Status.COMPLETED.ordinal());
    }
}
