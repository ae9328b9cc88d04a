/*
 * Stand-in for the native post-processing library (JNI, not available here): plain Java with the
 * members the app calls. No classifier runs here, so the threshold is taken and has no effect.
 */
package com.elnonex.postprocess.gen;

public class LocateSmartSettings {
    public static void setMinConfidenceThreshold(double threshold) {
    }
}
