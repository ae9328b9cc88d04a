/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

public class RoadEventPoint extends LatLng {
    private final long time;
    private final double speed;
    private final PointType type;

    public RoadEventPoint(double lat, double lng, long time, double speed, PointType type) {
        super(lat, lng);
        this.time = time;
        this.speed = speed;
        this.type = type;
    }

    public boolean isValid() {
        return getLat() != 0 && getLng() != 0 && getLat() != -1 && getLng() != -1;
    }
}
