/*
 * Handles the result of a remote config fetch and activate. On success it copies three values into
 * the default preferences, and on failure it writes nothing. The same strings serve as remote
 * config keys and as preference keys, so readers of the preferences use the keys shown here.
 */
package app.music.player.core.base.listener;

import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import app.util.MediaUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

/**
 * Once remote config is fetched and activated, copies the values the app reads into the default
 * preferences: the interstitial switch and delay (seconds, a long) and the promoted video player.
 */
public class RemoteConfigListener implements OnCompleteListener<Boolean> {
    public final MainActivity activity;
    public final FirebaseRemoteConfig config;

    public RemoteConfigListener(MainActivity activity, FirebaseRemoteConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onComplete(@NonNull Task<Boolean> task) {
        if (!task.isSuccessful()) {
            // A failed fetch leaves the values stored earlier in place.
            return;
        }
        // The video player key comes from a string resource, unlike the other two keys.
        String videoPlayerKey = activity.getString(R.string.video_plyr_key);
        // A single editor writes all three values together with one apply.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(MediaUtils.showInterstitialKey, config.getBoolean(MediaUtils.showInterstitialKey))
                .putLong(MediaUtils.interDelaySecKey, config.getLong(MediaUtils.interDelaySecKey))
                .putString(videoPlayerKey, config.getString(videoPlayerKey))
                .apply();
    }
}
