/*
 * Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): there is no ad
 * network here, so every load ends in "no fill" and no ad is ever shown.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean adLoaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    // No fill: the ad never loads.
    @Override
    public void loadAd() {
        adLoaded = false;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public boolean show() {
        return adLoaded;
    }

    @Override
    public void destroy() {
        adLoaded = false;
    }
}
