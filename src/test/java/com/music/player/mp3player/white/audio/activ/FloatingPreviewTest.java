/*
 * startedService builds Audio_prev_flt from a VIEW intent and polls for the service start it
 * produces. The start intent carries an ACTION_START action and the extras "uri" (the source as
 * given) and "id" (the album id as a String). The overlay test checks that the settings screen is
 * asked for instead, and that closing it without the permission finishes the screen. The last test
 * runs fltser directly, with ShadowMediaPlayer media info keyed by data source, and checks play,
 * pause, seek and close. pathOf, albumIdOf and durationOf read MediaStore columns of the TestMedia
 * rows.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.audio.service.fltser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;

/** An audio file opened from outside: Audio_prev_flt hands it to the floating player fltser. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPreviewTest {

    private Application app;
    private long[] ids;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ids = TestMedia.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private Intent startedService(Intent view) {
        Robolectric.buildActivity(Audio_prev_flt.class, view).setup();
        // Polls up to 20 times with 50 ms sleeps, about one second, and gives up with null.
        // Peeking first means the intent is consumed only once it is there.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).peekNextStartedService();
            if (started != null) {
                // Consuming the intent lets the next call in the same test see the following
                // start, not this one.
                return shadowOf(app).getNextStartedService();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
    }

    @Test
    public void fileAndContentUrisReachTheFloatingPlayerWithTheAlbum() {
        // With overlays allowed, the screen goes straight to starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        File file = new File(pathOf(ids[0]));
        Intent start = startedService(view(Uri.fromFile(file)));
        assertNotNull(start);
        assertEquals(fltser.class.getName(), start.getComponent().getClassName());
        assertEquals("video.player.videoplayer.music.player.musicplayer.ACTION_START", start.getAction());
        // For a file URI, "id" is the album id of that track's row.
        assertEquals(String.valueOf(albumIdOf(ids[0])), start.getStringExtra("id"));

        Uri content = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[1]);
        start = startedService(view(content));
        assertNotNull(start);
        // A content URI is passed on unchanged in "uri", and its album id is found too.
        assertEquals(content.toString(), start.getStringExtra("uri"));
        assertEquals(String.valueOf(albumIdOf(ids[1])), start.getStringExtra("id"));

        // a plain path, with no scheme, goes to the player as it is
        start = startedService(view(Uri.parse(file.getPath())));
        assertNotNull(start);
        assertEquals(file.getPath(), start.getStringExtra("uri"));
    }

    @Test
    public void withoutTheOverlayPermissionTheSettingsScreenIsAsked() {
        ShadowSettings.setCanDrawOverlays(false);
        Audio_prev_flt activity = Robolectric.buildActivity(Audio_prev_flt.class,
                view(Uri.fromFile(new File(pathOf(ids[0]))))).setup().get();
        // Without the overlay permission, the test expects the settings screen to be asked with
        // request code 2084 and no service to start.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(2084, asked.requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        // Coming back still without it closes the screen.
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFloatingPlayerPlaysPausesSeeksAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        Uri file = Uri.fromFile(new File(pathOf(ids[0])));
        // A preparation delay of 0 means this file becomes prepared at once when the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, file),
                new ShadowMediaPlayer.MediaInfo(durationOf(ids[0]), 0));
        Intent start = new Intent("video.player.videoplayer.music.player.musicplayer.ACTION_START")
                .putExtra("uri", file.toString())
                .putExtra("id", String.valueOf(albumIdOf(ids[0])));
        // a file opened while another is still preparing (for 500 ms) takes its place
        Uri other = Uri.fromFile(new File(pathOf(ids[1])));
        // The other file takes 500 ms to prepare, so it is still preparing when the second start
        // command arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, other),
                new ShadowMediaPlayer.MediaInfo(durationOf(ids[1]), 500));
        Intent earlier = new Intent(start).putExtra("uri", other.toString());
        // The service is created with the slower file's intent. Start id 1 opens that file, and
        // start id 2 then replaces it with the first file.
        ServiceController<fltser> controller = Robolectric.buildService(fltser.class, earlier).create();
        // as on a device, a player call in a state that does not allow it throws
        shadowOf(controller.get().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.startCommand(0, 1);
        controller.withIntent(start).startCommand(0, 2);
        // The replacement must not stop the service. After idling, the duration matching ids[0]
        // shows that the second intent won.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        fltser service = controller.get();
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(durationOf(ids[0]), service.mediaPlayer.getDuration());
        // The total time label is filled in once the file is prepared.
        assertFalse(((TextView) service.floatingView.findViewById(R.id.totaltime)).getText().toString().isEmpty());

        // The play button toggles playback, so a click while playing pauses.
        service.floatingView.findViewById(R.id.play_btn).performClick();
        assertFalse(service.mediaPlayer.isPlaying());

        // The drag sequence is start tracking, progress 500 from the user, then stop. The test
        // expects this to seek to half the duration, within 50 ms.
        service.onStartTrackingTouch(service.seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.onProgressChanged(service.seekBar, 500, true);
        service.onStopTrackingTouch(service.seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(durationOf(ids[0]) / 2, service.mediaPlayer.getCurrentPosition(), 50);

        // The close button makes the service stop itself.
        service.floatingView.findViewById(R.id.close_button).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String pathOf(long id) {
        return column(id, MediaStore.Audio.Media.DATA);
    }

    private long albumIdOf(long id) {
        return Long.parseLong(column(id, MediaStore.Audio.Media.ALBUM_ID));
    }

    private int durationOf(long id) {
        return Integer.parseInt(column(id, MediaStore.Audio.Media.DURATION));
    }

    /**
     * Reads the single row for the id and returns that column as a String. Each helper parses this
     * value as it needs.
     */
    private String column(long id, String column) {
        android.database.Cursor c = app.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                new String[]{column}, null, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }
}
