/*
 * Data record for one trip event, filled field by field by ClientOper and turned into JSON by Gson
 * for the server and the file queue. Fields are package-private so code in this package sets them
 * directly, while getters expose them elsewhere. eventId is transient, so Java serialization and
 * Gson's default settings both leave it out, and the eventType string carries the type instead.
 */
package com.elnonex.client;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.libif.JSONHelper;

import java.io.Serializable;

public class Event implements Serializable {

    private static final long serialVersionUID = -7037225802584716766L;
    public int eventNumber;
    String eventType;
    String eventTime;
    double latitude;
    double longitude;
    double magnitude;
    long duration;
    transient ClientEvent eventId;
    public String tripId;

    public Event() {
    }


    public String getEventType() {
        return eventType;
    }

    public String getEventTime() {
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

    public int getEventNumber() {
        return eventNumber;
    }

    /**
     * Parses through JSONHelper and casts the result to Event.
     */
    public static Event valueOf(String jsonMsg) {
        return (Event) JSONHelper.toObject(jsonMsg, Event.class);
    }

    /**
     * Leaves eventNumber, eventId and tripId at their defaults.
     */
    public Event(String eventType, String eventTime, double latitude,
                 double longitude, double magnitude, long duration) {
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.magnitude = magnitude;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "Event{" +
                "eventId=" + eventId +
                ", eventNumber=" + eventNumber +
                ", eventType='" + eventType + '\'' +
                ", eventTime='" + eventTime + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", magnitude=" + magnitude +
                ", duration=" + duration +
                '}';
    }
}
