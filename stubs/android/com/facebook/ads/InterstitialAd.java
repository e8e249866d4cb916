// Stand-in for the Audience Network Android SDK: no registry serves it, so this shows no ads and answers every interstitial load with "no fill".
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** An interstitial that never fills. */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    /** Posts onError(this, NO_FILL) to the config's listener on the main looper. */
    public void loadAd(LoadAdConfig config) {
        InterstitialAdListener listener = config.listener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(this, AdError.NO_FILL));
        }
    }

    /** Nothing is loaded, so nothing shows. */
    public boolean show() {
        return false;
    }

    /** Nothing is held, so nothing is released. */
    public void destroy() {
    }

    /** Load settings; serves as its own builder. */
    public static final class LoadAdConfig {
        private InterstitialAdListener listener;

        public LoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
