package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): a native ad. loadAd serves the
 * placeholder ad on the main thread and tells the listener; NativeAdView.render draws it.
 */
public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private NativeAdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Never reports onError: every load succeeds unless destroy came first.
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdHeadline() {
        // The headline is always the fixed text "Ad" once loaded.
        return loaded ? "Ad" : null;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
