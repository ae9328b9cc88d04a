/* Stand-in for the Google Maps Android SDK (renderer and Play services are not available here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Either a target or a zoom level.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
