// Stand-in for the Audience Network Android SDK: no registry serves it, so this shows no ads and answers every interstitial load with "no fill".
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner slot that stays empty. */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
