/*
 * Stand-in for the native post-processing library (JNI, not available here): plain Java with the
 * members the app calls. No route refinement runs here, so its tuning values are taken and have no
 * effect.
 */
package com.elnonex.postprocess.gen;

public class TripDirectionSettings {
    public static void setCoordDistanceCoef(double value) {
    }

    public static void setSignificantlyBigCoef(double value) {
    }

    public static void setCorneringCoordDistanceCoef(double value) {
    }

    public static void setCorneringSignificantlyBigCoef(double value) {
    }

    public static void setEdgePriorityPointsCount(int value) {
    }

    public static void setStraightRoadMaxTurnScore(double value) {
    }

    public static void setCorneringPointCount(int value) {
    }
}
