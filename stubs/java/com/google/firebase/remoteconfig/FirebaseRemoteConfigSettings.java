package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (firebase-config is not served): fetch settings; the
 * stand-in has no server to fetch from, so they hold the defaults only.
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings(Builder builder) {
    }

    /**
     * This Builder has no setters, unlike the real Builder, which offers fetch-interval and
     * timeout options.
     */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
