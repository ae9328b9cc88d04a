/*
 * Wraps a JSON text string that cannot change after construction and is returned unchanged by
 * getJson.
 */
package com.elnonex.view.events;

public class TripEvent {
    private final String json;

    public TripEvent(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
