/*
 * Lists the motion-library event kinds, each carrying the type string it is known by. EventManager
 * compares stored event types against these strings to tell trip starts and ends from other
 * events.
 */
package com.elnonex.commonlib.libif;

/**
 * Kinds of event the motion library reports; eventType is the name sent to the server.
 */
public enum ClientEvent {
    TRIP_START("TRIP_START"),
    TRIP_END("TRIP_END"),
    CONFIRM_TRIP_ENDED("CONFIRM_TRIP_ENDED"),
    CORNERING("CORNERING"),
    HARD_CORNERING("HARD_CORNERING"),
    UPDATE_SCORE("UPDATE_SCORE");

    /**
     * Public and final, so callers may read it directly or through getEventType. Each constant's
     * string is the same as its own name.
     */
    public final String eventType;

    ClientEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
