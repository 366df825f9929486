// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served by a
// registry; Play services does not exist on these machines). Only the member the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
