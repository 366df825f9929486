// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtilLight: only the
// check the app calls; a missing Play services is the only error the user can resolve here.
package com.google.android.gms.common;

public class GooglePlayServicesUtilLight {
    public static boolean isUserRecoverableError(int errorCode) {
        // Unlike the SDK, update-required and disabled count as unrecoverable.
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
