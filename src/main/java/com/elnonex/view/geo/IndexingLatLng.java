/*
 * Pairs a coordinate with its source point's position in the input list, so reduced sets can be
 * mapped back to their events.
 */
package com.elnonex.view.geo;

import com.google.maps.model.LatLng;

/**
 * Added index feature for LatLng
 */
public class IndexingLatLng extends LatLng {

    private final int index;

    public IndexingLatLng(double lat, double lng, int index) {
        super(lat, lng);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
