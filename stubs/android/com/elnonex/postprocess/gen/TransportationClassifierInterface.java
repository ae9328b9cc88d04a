/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

import java.util.ArrayList;

/**
 * No classifier is available here: classify finds no result.
 */
public class TransportationClassifierInterface {
    private static final TransportationClassifierInterface INSTANCE = new TransportationClassifierInterface();

    public static TransportationClassifierInterface get() {
        return INSTANCE;
    }

    public ArrayList<TransportationResult> classify(ArrayList<RoadEventPoint> points, TransportationParams params) {
        return new ArrayList<TransportationResult>();
    }
}
