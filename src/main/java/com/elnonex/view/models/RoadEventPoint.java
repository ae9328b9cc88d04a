/*
 * Extends Point with one of three kinds: start/end, corner or plain trip point, either given
 * directly or derived from a client event type string. Trip start or trip end gives
 * START_OR_END_POINT, and cornering or hard cornering gives CORNER_POINT. Any other string, null
 * included, gives TRIP_POINT. The kind is serialized under the JSON key "type".
 */
package com.elnonex.view.models;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.elnonex.commonlib.libif.ClientEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RoadEventPoint extends Point {

    @SerializedName("type")
    private final @PointType int mType;

    public final static int START_OR_END_POINT   = 0;
    public final static int CORNER_POINT         = 1;
    public final static int TRIP_POINT           = 2;

    public RoadEventPoint(double lat, double lng, long time, double speed, @NonNull String eventType) {
        super(lat, lng, time, speed);
        mType = convertType(eventType);
    }

    /**
     * The type is stored unchecked here; PointType is a source-only lint check, so any int is
     * accepted at runtime.
     */
    public RoadEventPoint(double lat, double lng, long time, double speed, int type) {
        super(lat, lng, time, speed);
        this.mType = type;
    }

    private @PointType int convertType(@NonNull String eventType) {
        // Null is still handled despite @NonNull, because the annotation is not enforced at
        // runtime.
        if(eventType == null) {
            return TRIP_POINT;
        }
        if(ClientEvent.TRIP_START.getEventType().contentEquals(eventType)
            || ClientEvent.TRIP_END.getEventType().contentEquals(eventType)) {
            return START_OR_END_POINT;
        } else if (ClientEvent.CORNERING.getEventType().contentEquals(eventType)
                || ClientEvent.HARD_CORNERING.getEventType().contentEquals(eventType)) {
            return CORNER_POINT;
        } else {
            return TRIP_POINT;
        }
    }

    public final boolean isStartOrEndPoint() {
        return mType == START_OR_END_POINT;
    }

    public final boolean isCornerPoint() {
        return mType == CORNER_POINT;
    }

    public final boolean isTripPoint() {
        return mType == TRIP_POINT;
    }

    public @PointType int getType() {
        return mType;
    }

    /**
     * One coordinate alone being exactly -1 or 0 marks the point invalid, e.g. lat 0 with lng 24.5
     * returns false.
     */
    public boolean isPositionValid() {
        double lat = getLat();
        double lng = getLng();
        // -1 and 0 mark a missing position
        if(lat == -1 || lng == -1 || lat == 0 || lng == 0) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RoadEventPoint{" +
                "super=" + super.toString() +
                ", mType=" + mType +
                '}';
    }

    /**
     * With source retention the check exists only for lint; at runtime the kind is a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({START_OR_END_POINT, CORNER_POINT, TRIP_POINT})
    public @interface PointType {}
}
