package com.elnonex.view.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Immutable position sample. Only lat and lng have explicit JSON names; time (ms) and speed (m/s)
 * serialize under their field names.
 */
public class Point implements Serializable{
    @SerializedName("lat")
    public final double lat;

    @SerializedName("lng")
    public final double lng;

    public final long time;

    public final double speed;

    public Point(double lat, double lng, long time, double speed) {
        this.lat = lat;
        this.lng = lng;
        this.time = time;
        this.speed = speed;
    }

    /**
     * Get latitude.
     * @return latitude
     */
    public final double getLat() {
        return lat;
    }

    /**
     * Get longitude.
     * @return longitude
     */
    public final double getLng() {
        return lng;
    }

    /**
     * Get the time
     * @return the time in milliseconds
     */
    public final long getTimeInMilisec() {
        return time;
    }


    /**
     * Get the speed
     * @return speed in meters per second
     */
    public final double getSpeedMetersPerSec() {
        return speed;
    }

    @Override
    public String toString() {
        return "Point{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", time=" + time +
                ", speed=" + speed +
                '}';
    }
}
