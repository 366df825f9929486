/*
 * Shared fixture for the player tests. start() clears the static binding state that earlier tests
 * left behind and grants storage permissions. It also makes AsyncTask work run inline, seeds the
 * sample tracks through TestMedia and starts the playback service, leaving ids, service and binder
 * in static fields that tests copy right after calling it. idle advances the paused main looper by
 * virtual time, and title reads a track's title back from the media store so tests can compare it
 * with what the screens show.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

import app.util.MediaStoreUtils;
import media.playback.IMediaPlaybackService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** Plays the host's part for the player tests: sample tracks, the playback service and its binding. */
public final class PlayerHost {
    public static long[] ids;
    public static MediaPlaybackService service;
    public static IMediaPlaybackService binder;

    private PlayerHost() {
    }

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Bindings of earlier tests live in static fields.
        MediaStoreUtils.musicService = null;
        MediaStoreUtils.serviceBindings.clear();
        MainActivity.playbackService = null;
        // Running AsyncTask bodies on the calling thread makes background loading finish
        // synchronously, so tests only need to idle the looper for posted UI work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ids = TestMedia.setUp();
        service = TestMedia.startService();
        // Calling onBind directly and wrapping the result with asInterface gives tests the same
        // interface clients use, without a real service connection.
        binder = IMediaPlaybackService.MediaPlaybackStub.asInterface(service.onBind(new Intent()));
    }

    public static void idle(long ms) {
        // Time is virtual: idle(500) runs every main-looper task due within the next 500 ms at
        // once, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String title(long id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title"}, "_id=" + id, null, null);
        // Filtering on _id gives at most one row, and column 0 is the title because it is the only
        // projected column.
        c.moveToFirst();
        String title = c.getString(0);
        c.close();
        return title;
    }
}
