/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

public class LatLng {
    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
