// Stand-in for the Google Maps Android SDK: play-services-maps never calls onMapReady without the Google Play services app, so this keeps the map's state in memory so each call takes effect.
package com.google.android.gms.maps;

/** The map's UI switches; they are only stored. */
public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
