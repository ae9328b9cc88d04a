/*
 * Holds a route's start and end addresses, distance, duration and point list, each set once in the
 * constructor and returned by getters. The fields are final, but the points list is stored as
 * passed, so changes the caller makes to that list remain visible here.
 */
package com.elnonex.view.geo;

import android.util.Pair;

import java.util.List;

public class ObfuscatedDirectionV1 {

    private final String startAddress;
    private final String endAddress;
    private final double distance;
    private final int duration;
    private final List<Pair<Double, Double>> points;

    public ObfuscatedDirectionV1(String startAddress, String endAddress,
            double distance, int duration, List<Pair<Double, Double>> points) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.distance = distance;
        this.duration = duration;
        this.points = points;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public double getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public List<Pair<Double, Double>> getPoints() {
        return points;
    }
}
