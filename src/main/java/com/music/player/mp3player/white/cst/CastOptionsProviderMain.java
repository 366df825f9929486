/*
 * Builds the Cast framework settings for a media notification with play/pause toggle and
 * stop-casting buttons that opens MainActivity. It also sets a separate expanded controller
 * screen, session resume, the reconnection service, and the receiver id read from the cast_id
 * string resource. getCastOptions assembles these through nested builders: NotificationOptions,
 * then CastMediaOptions, then CastOptions. No additional session providers are supplied.
 */
package com.music.player.mp3player.white.cst;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.cst.csty.ExpandedControlsActivity;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProviderMain implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {

        List<String> buttonActions = Arrays.asList("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK", "com.google.android.gms.cast.framework.action.STOP_CASTING");
        // These are indices into buttonActions for the compact notification view. 0 is toggle
        // playback and 1 is stop casting, so both buttons appear there as well.
        int[] compatButtonActionsIndices = new int[] { 0, 1 };

        NotificationOptions.Builder notificationOptions = new NotificationOptions.Builder();
        notificationOptions.setActions(buttonActions, compatButtonActionsIndices);

        // Tapping the notification opens MainActivity, while the expanded controller set below is
        // ExpandedControlsActivity.
        notificationOptions.setTargetActivityClassName(MainActivity.class.getName());

        CastMediaOptions.Builder castMediaOptioncBuilder = new CastMediaOptions.Builder();
        castMediaOptioncBuilder.setNotificationOptions(notificationOptions.build());
        castMediaOptioncBuilder.setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName());

        CastMediaOptions castMediaOptions = castMediaOptioncBuilder.build();

        CastOptions.Builder options = new CastOptions.Builder();
        // Asks the framework to resume a saved session and keep the reconnection service running,
        // so a dropped connection to the receiver can be picked up again.
        options.setResumeSavedSession(true);
        options.setEnableReconnectionService(true);
        options.setCastMediaOptions(castMediaOptions);
        options.setReceiverApplicationId(context.getString(R.string.cast_id));
        return options.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
