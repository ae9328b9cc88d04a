/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

/**
 * Same order as TripDetails.TripType.
 */
public enum TransportationType {
    NONE, CAR, PASSENGER, SUBWAY, RAILWAY, BUS, BIKING, PLANE, HIDDEN
}
