/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

public class LocateSmartSettings {
    private static double minConfidenceThreshold;

    public static void setMinConfidenceThreshold(double threshold) {
        minConfidenceThreshold = threshold;
    }
}
