/* Stand-in for Google Play services' wearable DataEventBuffer; the app reads nothing from it. */
package com.google.android.gms.wearable;

public class DataEventBuffer {

}
