/*
 * Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): there is no ad
 * network here, so every load ends in "no fill" and no ad is ever shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
