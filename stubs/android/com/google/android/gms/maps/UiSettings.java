/*
 * Stand-in for the Google Maps Android SDK (renderer and Play services are not available here).
 * Nothing is drawn, so the settings are taken and have no effect.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
