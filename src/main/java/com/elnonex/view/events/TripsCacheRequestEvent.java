/*
 * Keeps the list reference passed in, in a final public field, so later changes to that list show
 * through.
 */
package com.elnonex.view.events;

import com.elnonex.view.models.Trip;

import java.util.List;

/**
 * Trips should be cached.
 */
public class TripsCacheRequestEvent {
    public final List<Trip> trips;
    public TripsCacheRequestEvent(List<Trip> trips) {
        this.trips = trips;
    }
}
