// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (the
// availability check of MediaUtils.checkPlayServices): stands for a phone with Play services, see
// GoogleApiAvailabilityLight. The error dialog only tells the code it got.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The dialog offers no install or update button, and requestCode is unused.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services: " + errorCode).create();
    }
}
