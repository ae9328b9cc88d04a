/*
 * Posted with a Trip; MapViewFragment uses only that trip's id to reload and show it.
 */
package com.elnonex.view.events;

import com.elnonex.view.models.Trip;

public class MapSelectedEvent {
    public final Trip trip;
    public MapSelectedEvent(Trip trip) {
        this.trip = trip;
    }
}
