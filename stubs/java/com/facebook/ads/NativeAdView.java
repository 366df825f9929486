/*
 * Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): there is no ad
 * network here, so every load ends in "no fill" and no ad is ever shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    // Never reached here (no ad loads); an empty view stands for the rendered ad.
    public static View render(Context context, NativeAd nativeAd) {
        return new View(context);
    }
}
