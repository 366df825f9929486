package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): renders a loaded native ad as the
 * plain placeholder: its headline on a solid grey band.
 */
public class NativeAdView {
    public static View render(Context context, NativeAd nativeAd) {
        // Draws just the headline on a grey band, not the SDK's template.
        TextView view = new TextView(context);
        view.setText(nativeAd.getAdHeadline());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        return view;
    }
}
