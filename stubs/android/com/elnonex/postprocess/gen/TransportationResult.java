/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

public class TransportationResult {
    private final TransportationType type;
    private final double confidence;

    public TransportationResult(TransportationType type, double confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public TransportationType getType() {
        return type;
    }

    public double getConfidence() {
        return confidence;
    }
}
