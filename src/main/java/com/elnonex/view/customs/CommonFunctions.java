/*
 * Turns an encoded polyline into map points by reusing GoogleMapServices' decoder, copying each
 * Pair's first and second components into a LatLng in that order.
 */
package com.elnonex.view.customs;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.elnonex.view.geo.GoogleMapServices;

import java.util.ArrayList;
import java.util.List;

public class CommonFunctions {
    /**
     * Decodes an encoded polyline into map points.
     */
    public static List<LatLng> decodePoly(String encoded) {
        // An empty decode gives an empty list.
        List<LatLng> points = new ArrayList<LatLng>();
        for (Pair<Double, Double> point : GoogleMapServices.decodePolyline(encoded)) {
            points.add(new LatLng(point.first, point.second));
        }
        return points;
    }
}
