/*
 * Produces Cast options with no media notification and with MainActivity as the expanded
 * controller screen. Session resume, reconnection and the cast_id receiver resource are otherwise
 * set the same way as in CastOptionsProviderMain.
 */
package com.music.player.mp3player.white.cst;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import java.util.List;

public class CstOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        CastMediaOptions.Builder castMediaOptioncBuilder = new CastMediaOptions.Builder();
        // Passing null builds media options without a Cast notification, so unlike the other
        // providers no notification buttons or tap target are defined here.
        castMediaOptioncBuilder.setNotificationOptions(null);
        // The expanded controller points at MainActivity rather than a dedicated controls screen.
        castMediaOptioncBuilder.setExpandedControllerActivityClassName(MainActivity.class.getName());

        CastMediaOptions castMediaOptions = castMediaOptioncBuilder.build();

        CastOptions.Builder options = new CastOptions.Builder();
        options.setResumeSavedSession(true);
        options.setEnableReconnectionService(true);
        options.setCastMediaOptions(castMediaOptions);
        // Same cast_id resource as CastOptionsProviderMain. The session resume and reconnection
        // settings above match it as well.
        options.setReceiverApplicationId(context.getString(R.string.cast_id));
        return options.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond those the framework sets up from
        // getCastOptions.
        return null;
    }
}
