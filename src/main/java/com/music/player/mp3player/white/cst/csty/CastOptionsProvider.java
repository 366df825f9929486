/*
 * Builds Cast options whose notification offers rewind, play/pause, forward and stop-casting. Both
 * the notification tap target and the expanded controller point to ExpandedControlsActivity in
 * this package. The receiver application id is a fixed literal rather than a string resource, and
 * the media options flow from NotificationOptions into CastMediaOptions and then into CastOptions.
 */
package com.music.player.mp3player.white.cst.csty;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {

        // The order of this list matters, because the compact-view indices below refer to
        // positions in it.
        List<String> buttonActions = Arrays.asList("com.google.android.gms.cast.framework.action.REWIND", "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK", "com.google.android.gms.cast.framework.action.FORWARD", "com.google.android.gms.cast.framework.action.STOP_CASTING");

        // Indices 1 and 3 select TOGGLE_PLAYBACK and STOP_CASTING for the compact view. Rewind at
        // 0 and forward at 2 appear only in the expanded notification.
        int[] compatButtonActionsIndices = new int[] { 1, 3};

        NotificationOptions.Builder notificationOptions = new NotificationOptions.Builder();
        notificationOptions.setActions(buttonActions, compatButtonActionsIndices);

        // The notification tap opens the same activity that serves as the expanded controller.
        notificationOptions.setTargetActivityClassName(ExpandedControlsActivity.class.getName());

        CastMediaOptions.Builder castMediaOptioncBuilder = new CastMediaOptions.Builder();
        castMediaOptioncBuilder.setNotificationOptions(notificationOptions.build());

        castMediaOptioncBuilder.setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName());

        CastMediaOptions mediaOptions = castMediaOptioncBuilder.build();

        // Unlike the two providers in the parent package, session resume and reconnection are left
        // unset and context is never read.
        CastOptions.Builder options = new CastOptions.Builder();
        // This is a fixed literal, whereas the other two providers read the cast_id resource
        // through context.
        options.setReceiverApplicationId("YOUR_CAST_APP_ID");
        options.setCastMediaOptions(mediaOptions);
        return options.build();
    }


    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
