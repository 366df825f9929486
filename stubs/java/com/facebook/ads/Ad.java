/*
 * Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): there is no ad
 * network here, so every load ends in "no fill" and no ad is ever shown.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
