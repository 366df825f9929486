package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): an ad network that serves one
 * plain placeholder ad. Base type of every ad unit.
 */
public interface Ad {
    String getPlacementId();

    void loadAd();

    void destroy();
}
