/*
 * Robolectric tests of MediaStoreUtils' track actions, using a plain AppCompatActivity as host
 * over the sample tracks. Each test calls one action and then checks what it left behind: the
 * latest dialog, the default ringtone, the next started activity, or the intent wrapped inside it.
 * okOnLatestDialog confirms a dialog and lets its posted work run. The ringtone tests cover both
 * the case where the write-settings app op is allowed and the case where it is refused and the
 * permission screen is opened instead.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.Activity_permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {

    long[] ids;
    AppCompatActivity host;

    @Before
    public void setUp() {
        ids = TestMedia.setUp();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Presses the positive button, then idles the main looper for a second so the confirmed action
     * finishes.
     */
    void okOnLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void setAsRingtoneMakesTheSongTheDefaultAndKeepsItInTheSongs() {
        MediaStoreUtils.setAsRingtone(host, ids[1], "Low Hum");
        okOnLatestDialog();
        Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[1]);
        // The default ringtone becomes the song's own media URI, built from its id.
        assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(host, RingtoneManager.TYPE_RINGTONE));
        Cursor songs = MediaStoreUtils.queryAllSongs(host);
        // Setting the ringtone must not remove the track from the song list, so the count stays at
        // all samples.
        assertEquals(ids.length, songs.getCount());
        songs.close();
    }

    @Test
    public void setAsRingtoneWithoutWriteSettingsAsksForIt() {
        AppOpsManager appOps = (AppOpsManager) host.getSystemService(Context.APP_OPS_SERVICE);
        // Refusing the write-settings op makes setAsRingtone start Activity_permission instead of
        // changing settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.getPackageName(), AppOpsManager.MODE_ERRORED);
        MediaStoreUtils.setAsRingtone(host, ids[1], "Low Hum");
        Intent ask = shadowOf(host).getNextStartedActivity();
        assertEquals(Activity_permission.class.getName(), ask.getComponent().getClassName());
        // The test expects this exact value in the "what_permission" extra.
        assertEquals(2423, ask.getIntExtra("what_permission", 0));
        Activity_permission permission = Robolectric.buildActivity(Activity_permission.class, ask).setup().get();
        Intent settings = shadowOf(permission).getNextStartedActivity();
        // Activity_permission opens the system's manage-write-settings screen for this package.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());
        okOnLatestDialog();
        // Confirming the dialog without the permission leaves no default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void detailsShowTheTracksFields() {
        MediaStoreUtils.showTrackInfo(host, ids[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Title : Long Wave"));
        assertTrue(text, text.contains("Location : " + TestMedia.file("long_wave.mp3").getAbsolutePath()));
    }

    @Test
    public void shareSendsTheFileThroughTheProviderAndSearchAsksForTheTrack() {
        MediaStoreUtils.shareTracks(host, new long[]{ids[0]}, false);
        // The started activity carries the send intent inside EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's own provider, as a content URI built from its path
        // under external storage.
        assertEquals("content://com.music.player.mp3player.white.provider/external/Music/long_wave.mp3", stream.toString());
        // The read-grant flag lets the receiving app open that provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        MediaStoreUtils.searchTrack(host, ids[0], 103);
        Intent search = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
        // The search query begins with the track's title.
        assertTrue(search.getStringExtra(SearchManager.QUERY).startsWith("Long Wave"));
    }
}
