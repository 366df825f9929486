package com.music.player.mp3player.white.audio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * The playback engine: the play queue of media-store audio ids, the MediaPlayer, the audio
 * effects, and the events the screens follow. Screens reach it only through
 * media.playback.MediaPlaybackService2.
 */
public class MediaPlaybackService extends Service {

    // WRITE_SETTINGS is a special permission only from Android 6 on; before that it is granted.
    public static final boolean requiresWriteSettingsCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
