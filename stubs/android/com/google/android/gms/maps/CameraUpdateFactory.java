// Stand-in for the Google Maps Android SDK: play-services-maps never calls onMapReady without the Google Play services app, so this keeps the map's state in memory so each call takes effect.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    /**
     * Centres on the bounds at the largest zoom where they fit the map view less the padding
     * (Web Mercator, 256 px tiles; 1080x1920 while the view has no size). A single point keeps the zoom.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            View view = map.fragment.getView();
            boolean sized = view != null && view.getWidth() > 0 && view.getHeight() > 0;
            double width = Math.max(1, (sized ? view.getWidth() : 1080) - 2 * padding);
            double height = Math.max(1, (sized ? view.getHeight() : 1920) - 2 * padding);
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            float zoom = map.getCameraPosition().zoom;
            if (lngSpan > 0 || latSpan > 0) {
                zoom = (float) Math.min(log2(width * 360 / (256 * lngSpan)),
                        log2(height * 2 * Math.PI / (256 * latSpan)));
            }
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
