/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

/**
 * Tuning values of the route refinement; kept, as no refinement runs here.
 */
public class TripDirectionSettings {
    private static double coordDistanceCoef;
    private static double significantlyBigCoef;
    private static double corneringCoordDistanceCoef;
    private static double corneringSignificantlyBigCoef;
    private static int edgePriorityPointsCount;
    private static double straightRoadMaxTurnScore;
    private static int corneringPointCount;

    public static void setCoordDistanceCoef(double value) {
        coordDistanceCoef = value;
    }

    public static void setSignificantlyBigCoef(double value) {
        significantlyBigCoef = value;
    }

    public static void setCorneringCoordDistanceCoef(double value) {
        corneringCoordDistanceCoef = value;
    }

    public static void setCorneringSignificantlyBigCoef(double value) {
        corneringSignificantlyBigCoef = value;
    }

    public static void setEdgePriorityPointsCount(int value) {
        edgePriorityPointsCount = value;
    }

    public static void setStraightRoadMaxTurnScore(double value) {
        straightRoadMaxTurnScore = value;
    }

    public static void setCorneringPointCount(int value) {
        corneringPointCount = value;
    }
}
