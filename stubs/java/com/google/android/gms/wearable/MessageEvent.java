/* Stand-in for Google Play services' wearable MessageEvent: a message from the paired watch. */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
