// Stand-in for the Audience Network Android SDK: no registry serves it, so this shows no ads and answers every interstitial load with "no fill".
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** Nothing to set up: no ads are ever served. */
    public static void initialize(Context context) {
    }
}
