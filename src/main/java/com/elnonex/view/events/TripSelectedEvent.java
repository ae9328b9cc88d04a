/*
 * Carries a Trip; HistoryFragment posts it when a list row is clicked.
 */
package com.elnonex.view.events;

import com.elnonex.view.models.Trip;

public class TripSelectedEvent {
    public final Trip trip;
    public TripSelectedEvent(Trip trip) {
        this.trip = trip;
    }
}
