package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): callbacks of an ad unit.
 */
public interface AdListener {
    /**
     * Lacks onAdClicked and onLoggingImpression, which the SDK's listener also has.
     */
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
