// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailabilityLight: stands for
// a phone on which Play services is installed and up to date, so every check answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Too high a minimum gives SERVICE_MISSING, not update-required.
        return minApkVersion <= GOOGLE_PLAY_SERVICES_VERSION_CODE
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
