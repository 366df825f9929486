/* Stand-in for Google Play services' wearable DataEventBuffer; the app reads nothing from it. */
package com.google.android.gms.wearable;

public class DataEventBuffer {
    public int getCount() {
        return 0;
    }

    public void release() {
    }
}
