/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

public class TransportationParams {
    private final int expectedGPSPointCount;
    private final TransportationType userType;

    public TransportationParams(int expectedGPSPointCount, TransportationType userType) {
        this.expectedGPSPointCount = expectedGPSPointCount;
        this.userType = userType;
    }
}
