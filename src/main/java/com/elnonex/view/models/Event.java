/*
 * Maps one row of the Events table through droidparts annotations. EventManager builds it from a
 * client event, assigns eventId and tripId, and reads rows back by time or trip.
 */
package com.elnonex.view.models;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * A stored trip event. The field names are the JSON names the trip server uses; tripId holds the
 * local row id of the trip.
 */
@Table(name = "Events")
public class Event extends Entity {
    /**
     * A generated id that EventManager.save assigns to each row it stores.
     */
    @Column(nullable = true)
    private String eventId;
    /**
     * Defaults to 0 when no trip is linked.
     */
    @Column
    private long tripId;
    @Column(nullable = true)
    private String eventType;
    /**
     * In milliseconds; EventManager divides the difference between two such times by 1000 to get
     * seconds.
     */
    @Column
    private long eventTime;
    @Column
    private double latitude;
    @Column
    private double longitude;
    @Column
    private double magnitude;
    @Column
    private long duration;

    /**
     * The no-arg constructor lets droidparts build instances when reading rows.
     */
    public Event() {
    }

    /**
     * Leaves eventId and tripId for the caller to set.
     */
    public Event(String eventType, long eventTime, double latitude, double longitude,
                 double magnitude, long duration) {
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.magnitude = magnitude;
        this.duration = duration;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public String getEventType() {
        return eventType;
    }

    public long getEventTime() {
        return eventTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public long getDuration() {
        return duration;
    }
}
