// Stand-in for the Google Maps Android SDK: play-services-maps never calls onMapReady without the Google Play services app, so this keeps the map's state in memory so each call takes effect.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/** A camera move, worked out against the map when it is applied. */
public final class CameraUpdate {
    final Function<GoogleMap, CameraPosition> target;

    CameraUpdate(Function<GoogleMap, CameraPosition> target) {
        this.target = target;
    }
}
