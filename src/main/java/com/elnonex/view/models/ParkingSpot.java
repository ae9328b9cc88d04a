/*
 * Read-only holder for one parking spot: latitude, longitude and distance, each returned unchanged
 * by its getter, with no setters or constructor arguments to set them.
 */
package com.elnonex.view.models;

/**
 * A parking spot from the trip server; distance is in km from the asked position.
 */
public class ParkingSpot {
    private double latitude;
    private double longitude;
    private double distance;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }
}
