// Stand-in for the Google Maps Android SDK: play-services-maps never calls onMapReady without the Google Play services app, so this keeps the map's state in memory so each call takes effect.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: holds the bitmap it was made from. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Test hook (not in the real SDK): the bitmap, possibly null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
