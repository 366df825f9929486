package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): callbacks of a native ad.
 */
public interface NativeAdListener extends AdListener {
}
