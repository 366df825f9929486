package com.facebook.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): a full-screen ad. loadAd serves the
 * placeholder ad on the main thread; show puts it on screen once per load.
 */
public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        // Always loads after one main-thread turn, with no request and no listener told;
        // isAdLoaded stays false until then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !destroyed;
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
                .setTitle("Ad").setMessage(placementId).setPositiveButton(android.R.string.ok, null).show();
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
