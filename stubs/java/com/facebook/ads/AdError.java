package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the error handed to a listener
 * when an ad can't be served. The placeholder network always serves, so none is made.
 */
public class AdError {
}
