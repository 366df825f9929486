/*
 * Drives the fayalaccessaudio screen through MediaStoreUtils.deleteTracks and
 * MediaUtils.launchPlayerWithPaths, both of which start it from the host activity. open() builds
 * the screen from the intent the host started, and ok() presses the positive button of the newest
 * appcompat dialog. Results are checked in three places: the files on disk, the MediaStore rows
 * (counted by rows()) and the String messages the screen posts on EventBus, which are collected in
 * events. AsyncTasks run inline, and idle() advances the main looper by one second, so each step
 * has finished before the next assertion. The Volumes provider serves the document tree that is
 * needed to delete on a second volume.
 */
package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.MediaStoreUtils;
import app.util.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class fayalaccessaudioTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    long[] ids;
    AppCompatActivity host;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs every AsyncTask at once on the calling thread, so the work triggered by a dialog
        // button is done when ok() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The returned ids are the MediaStore rows of the TestMedia files. ids[0] is
        // long_wave.mp3, as the delete test shows.
        ids = TestMedia.setUp();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The default bus is shared by the whole process, so this test instance is unregistered in
        // tearDown. Without that, it would keep collecting messages posted by later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(String message) {
        events.add(message);
    }

    static void idle() {
        // Runs everything due within one second of virtual time, including callbacks that were
        // posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    fayalaccessaudio open() {
        // getNextStartedActivity consumes the intent, so each open() needs a new start from the
        // host.
        Intent intent = shadowOf(host).getNextStartedActivity();
        fayalaccessaudio activity = Robolectric.buildActivity(fayalaccessaudio.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Only works for androidx AlertDialog. The access dialog in the volume test is a platform
     * AlertDialog and is pressed directly.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Adds a music row whose DATA is any path, directories included, and returns its new id, which
     * is parsed from the inserted URI.
     */
    long insertRow(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, file.getName());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return ContentUris.parseId(host.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    int rows(long id) {
        // Filters on the id alone, so the count is 1 while the row exists and 0 after it is
        // deleted.
        Cursor c = host.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_id=" + id, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        MediaStoreUtils.deleteTracks(host, new long[]{ids[0]});
        fayalaccessaudio activity = open();
        ok();
        assertFalse(TestMedia.file("long_wave.mp3").exists());
        assertEquals(0, rows(ids[0]));
        // Exactly one message is posted for the delete, and the screen then finishes.
        assertEquals(Collections.singletonList("filedel"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedDeleteKeepsTheRow() throws Exception {
        // A directory named like an mp3 with a file inside. File.delete fails on a non-empty
        // directory, so its delete must fail and its row must remain.
        File folder = TestMedia.file("not_a_song.mp3");
        folder.mkdirs();
        Files.copy(TestMedia.file("low_hum.mp3").toPath(), new File(folder, "inside.mp3").toPath());
        long id = insertRow(folder);
        MediaStoreUtils.deleteTracks(host, new long[]{id});
        open();
        ok();
        assertTrue(folder.exists());
        assertEquals(1, rows(id));

        // deleted along with a file that goes: only that file's row goes with it
        MediaStoreUtils.deleteTracks(host, new long[]{ids[0], id});
        open();
        ok();
        // In the mixed batch, long_wave.mp3 and its row go, while the folder and its row both
        // stay.
        assertFalse(TestMedia.file("long_wave.mp3").exists());
        assertEquals(0, rows(ids[0]));
        assertTrue(folder.exists());
        assertEquals(1, rows(id));
    }

    @Test
    public void deleteOnAVolumeOnlyTheTreeGrantCanWrite() throws Exception {
        // The storage directory is moved into the temporary folder, so Volumes.file resolves
        // "1234-ABCD:..." ids beneath it.
        ShadowEnvironment.setStorageDirectory(storage.getRoot().toPath());
        File song = new File(storage.getRoot(), "1234-ABCD/Music/card_song.mp3");
        song.getParentFile().mkdirs();
        Files.copy(TestMedia.file("low_hum.mp3").toPath(), song.toPath());
        long id = insertRow(song);
        // Registered under the external-storage documents authority, so the DocumentsContract
        // queries and the delete call the screen makes reach Volumes.
        Robolectric.setupContentProvider(Volumes.class, "com.android.externalstorage.documents");
        // a local file first: it goes at once, with its row, before the card file needs access
        MediaStoreUtils.deleteTracks(host, new long[]{ids[0], id});
        fayalaccessaudio activity = open();
        ok();
        assertFalse(TestMedia.file("long_wave.mp3").exists());
        assertEquals(0, rows(ids[0]));
        assertTrue(song.exists());
        // The card file is still waiting for access, so the screen stays open after the local
        // delete.
        assertFalse(activity.isFinishing());
        // no tree yet: the access dialog asks for one
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The access dialog asks for a tree with ACTION_OPEN_DOCUMENT_TREE, and the test expects
        // request code 818.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(818, pick.requestCode);
        // The tree id "1234-ABCD:Music" resolves through Volumes.file to
        // <storage>/1234-ABCD/Music, the folder that holds card_song.mp3.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:Music");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // After the grant, confirming again deletes the song through the provider's delete call
        // and also removes its row.
        ok();
        assertFalse(song.exists());
        assertEquals(0, rows(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameFromTheFolderMenuMovesTheFileAndItsRow() {
        File song = TestMedia.file("night_pulse.mp3");
        // With 501 the screen opens on a name dialog for the one path, prefilled with the file
        // name without ".mp3".
        MediaUtils.launchPlayerWithPaths(host, new ArrayList<>(Collections.singletonList(song.getAbsolutePath())), 501);
        open();
        // The EditText is the first child of the dialog's custom frame.
        EditText name = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("night_pulse", name.getText().toString());
        // Confirming the unchanged name only shows the already_avail toast, and the file stays
        // where it is.
        ok();
        assertEquals(host.getString(R.string.already_avail), ShadowToast.getTextOfLatestToast());
        assertTrue(song.exists());

        MediaUtils.launchPlayerWithPaths(host, new ArrayList<>(Collections.singletonList(song.getAbsolutePath())), 501);
        open();
        name = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // "Night" becomes Night.mp3 in the same folder. The row's _data must follow the new path,
        // and only this second attempt posts "fileren".
        name.setText("Night");
        ok();
        File renamed = TestMedia.file("Night.mp3");
        assertTrue(renamed.exists());
        assertFalse(song.exists());
        Cursor c = host.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data=?", new String[]{renamed.getAbsolutePath()}, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(Collections.singletonList("fileren"), events);
    }

    /**
     * The platform's external-storage documents provider as DocumentFile reaches it: documents
     * "VOLUME:path" under the storage folder, their children, and the delete call.
     */
    public static class Volumes extends ContentProvider {
        /**
         * Splits at the first colon only, so "1234-ABCD:Music/card_song.mp3" maps to
         * <storage>/1234-ABCD/Music/card_song.mp3, and any later colons stay in the path.
         */
        static File file(String documentId) {
            String[] parts = documentId.split(":", 2);
            return new File(new File(Environment.getStorageDirectory(), parts[0]), parts[1]);
        }

        static void addRow(MatrixCursor cursor, String documentId) {
            // Fills only the document id, the display name and the MIME type "audio/mpeg", for
            // folders and files alike. Every other requested column is null.
            String[] columns = cursor.getColumnNames();
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? documentId
                        : columns[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? file(documentId).getName()
                        : columns[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? "audio/mpeg" : null;
            }
            cursor.addRow(row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the columns the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String documentId = DocumentsContract.getDocumentId(uri);
            // Child-list URIs end in "children". Each child id is the parent id plus "/" and the
            // entry name.
            if ("children".equals(uri.getLastPathSegment())) {
                for (String name : file(documentId).list()) {
                    addRow(cursor, documentId + "/" + name);
                }
            } else if (file(documentId).exists()) {
                addRow(cursor, documentId);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The delete arrives through call() with the document URI in EXTRA_URI. The file is
            // removed directly, and the reply is null.
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
                file(DocumentsContract.getDocumentId(uri)).delete();
            }
            return null;
        }

        /**
         * The remaining provider operations answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
