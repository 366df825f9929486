/*
 * Tests the list of saved cuts: each test first makes one cut, 1000 to 3000 ms of
 * morning_tone.mp3, with AudioEditor.saveCut into MP3Cutter on external storage, then taps the
 * list's first row and picks a menu action by index. AsyncTask work runs inline and each step
 * idles the main looper for a second, so loads and dialogs are done before the checks on started
 * intents, files and MediaStore rows.
 */
package com.music.player.mp3player.white.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.audio.activ.Activity_EditTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Activity_trimmedTest {

    File cut;
    Activity_trimmed activity;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread at once, so file loads end before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestMedia.setUp();
        // A static shared with AudioEditor, set each time so the cut and the list use the same
        // folder.
        AudioEditor.outputDir = new File(Environment.getExternalStorageDirectory(), "MP3Cutter");
        Intent edit = new Intent().putExtra("url", TestMedia.file("morning_tone.mp3").getAbsolutePath()).putExtra("title", "Morning Tone");
        cut = Robolectric.buildActivity(AudioEditor.class, edit).setup().get().saveCut(1000, 3000);
        // Built after the cut exists, so the first load finds it.
        activity = Robolectric.buildActivity(Activity_trimmed.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the first file and picks the action at index which of its menu. */
    void choose(int which) {
        ListView list = activity.fileList;
        // Menu indexes the tests use: 0 play, 1 send, 2 ringtone, 3 rename, 4 delete, 5 edit tags.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    Cursor row(String path) {
        return activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "artist"}, "_data=?", new String[]{path}, null);
    }

    @Test
    public void playSendAndEditTagHandTheFileOn() {
        assertEquals(1, activity.fileList.getAdapter().getCount());
        choose(0);
        // Takes the oldest started intent not yet read, so each choose is followed by reading its
        // own.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("com.music.player.mp3player.white.audio.activ.Audio_preview", play.getComponent().getClassName());
        // The file goes out as a content URI under the app's own provider authority, not as a
        // path.
        assertEquals("com.music.player.mp3player.white.provider", play.getData().getAuthority());
        choose(1);
        // Send goes through a chooser; the real intent sits in EXTRA_INTENT and carries the same
        // URI as play.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(play.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        choose(5);
        Intent tags = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_EditTag.class.getName(), tags.getComponent().getClassName());
        Cursor c = row(cut.getAbsolutePath());
        c.moveToFirst();
        // Edit tags receives the cut's MediaStore id in items.
        assertEquals(c.getLong(0), tags.getLongArrayExtra("items")[0]);
        c.close();
    }

    @Test
    public void renameKeepsTheExtensionAndMovesTheRow() {
        choose(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.playlist_name);
        name.setText("");
        // An empty name keeps OK disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Spaces are trimmed and the old extension kept: " Short one " becomes Short one.mp3,
        // titled Short one.
        name.setText(" Short one ");
        confirm();
        File renamed = new File(AudioEditor.outputDir, "Short one.mp3");
        assertTrue(renamed.exists());
        assertFalse(cut.exists());
        Cursor c = row(renamed.getAbsolutePath());
        assertTrue(c.moveToFirst());
        assertEquals("Short one", c.getString(1));
        c.close();
        c = row(cut.getAbsolutePath());
        assertEquals(0, c.getCount());
        c.close();
        // The list shows the renamed File in place of the old one.
        assertEquals(renamed, activity.fileList.getAdapter().getItem(0));
    }

    @Test
    public void ringtoneRegistersTheFileAndMakesItTheDefault() {
        choose(2);
        confirm();
        Cursor c = row(cut.getAbsolutePath());
        assertTrue(c.moveToFirst());
        // The row gets the app name as its artist, and the default ringtone URI ends in the row's
        // id.
        assertEquals(activity.getString(R.string.app_name), c.getString(2));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertEquals(c.getLong(0), Long.parseLong(ringtone.getLastPathSegment()));
        c.close();
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        choose(4);
        confirm();
        assertFalse(cut.exists());
        Cursor c = row(cut.getAbsolutePath());
        assertEquals(0, c.getCount());
        c.close();
        // With its only file gone, the list is hidden.
        assertFalse(activity.fileList.isShown());

        // the list reloads while a confirmation is open, without the file it names: no other goes
        for (String name : new String[]{"first.mp3", "second.mp3"}) {
            Files.copy(TestMedia.file("low_hum.mp3").toPath(), new File(AudioEditor.outputDir, name).toPath());
        }
        // The reload lists the two new files; the menu is then opened on files[0].
        activity.startFileLoad();
        idle();
        choose(4);
        File named = activity.files[0], other = activity.files[1];
        named.delete();
        // The named file is deleted behind the open dialog and the list reloaded, so index 0 now
        // holds the other file; OK must still act only on the file the dialog named.
        activity.startFileLoad();
        idle();
        confirm();
        assertTrue(other.exists());
    }
}
