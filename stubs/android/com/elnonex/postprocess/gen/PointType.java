/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

public enum PointType {
    START_OR_END_POINT, CORNER_POINT, TRIP_POINT
}
