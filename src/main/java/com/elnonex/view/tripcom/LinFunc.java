/*
 * Stores the slope of the line through two points, with a caller-given offset as intercept. The
 * output field is left for callers to write.
 */
package com.elnonex.view.tripcom;


public class LinFunc {
    int offset;
    float slope;
    float output;

    public LinFunc(int aStartX, int aEndX, int aStartY, int aEndY, int aOffset) {
        offset = aOffset;
        // The float cast makes this a float division, so equal X values give an infinite or NaN
        // slope instead of an exception.
        slope = ((float) aStartY - aEndY) / (aStartX - aEndX);
    }

    public void update(int aStartX, int aEndX, int aStartY, int aEndY, int aOffset) {
        offset = aOffset;
        slope = ((float) aStartY - aEndY) / (aStartX - aEndX);
    }

}
