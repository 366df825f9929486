package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (not served): callbacks of a native ad.
 */
public interface NativeAdListener extends AdListener {
}
