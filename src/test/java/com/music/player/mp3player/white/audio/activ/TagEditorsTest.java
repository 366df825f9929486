/*
 * Tests for the tag editor and the album-art editor, both working on the track ids[0], whose file
 * is long_wave.mp3. Each change is checked in up to three places: the file's tag read back with
 * jaudiotagger, the track's media-store row, and either the playing service or an EventBus
 * message. AsyncTask bodies run inline, and each save or pick is followed by a one-second idle so
 * the posted work and toasts finish before the checks.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

import media.playback.IMediaPlaybackService;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TagEditorsTest {

    long[] ids;
    File song;
    /**
     * Collects the String messages posted on the default EventBus while this test object is
     * registered.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ids = TestMedia.setUp();
        song = TestMedia.file("long_wave.mp3");
    }

    @Subscribe
    public void onMessageEvent(String message) {
        events.add(message);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The editor gets an "items" extra holding only ids[0].
     */
    Activity_EditTag editor() {
        Intent intent = new Intent().putExtra("items", new long[]{ids[0]});
        return Robolectric.buildActivity(Activity_EditTag.class, intent).setup().get();
    }

    /**
     * Fills the four fields, triggers the save menu item, then idles so the save's results are
     * visible.
     */
    void save(Activity_EditTag editor, String title, String artist, String track, String year) {
        editor.titleField.setText(title);
        editor.artistField.setText(artist);
        editor.trackField.setText(track);
        editor.yearField.setText(year);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
    }

    /**
     * The projection order fixes the indexes the assertions use: 0 title, 1 artist, 2 album, 3
     * track, 4 year.
     */
    String[] row() {
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[0]),
                        new String[]{"title", "artist", "album", "track", "year"}, null, null, null);
        c.moveToFirst();
        String[] values = {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        c.close();
        return values;
    }

    static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    @Test
    public void saveWritesEachFieldIntoItsTagAndTheRow() throws Exception {
        // Class.forName runs MediaUtils' static initializer before the service is created.
        Class.forName(app.util.MediaUtils.class.getName());
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // The service is bound directly and ids[0] is opened, so the edited track is the one the
        // service holds.
        IMediaPlaybackService player = IMediaPlaybackService.MediaPlaybackStub.asInterface(service.onBind(null));
        player.open(new long[]{ids[0]}, 0);
        Activity_EditTag editor = editor();
        assertEquals("Long Wave", editor.titleField.getText().toString());
        String album = editor.albumField.getText().toString();
        // Blank track and year are passed; the album field is left as loaded and must survive the
        // save in both the tag and the row.
        save(editor, "Longer Wave", "New Artist", "", "");
        assertEquals(editor.getString(R.string.tageditsuccess), ShadowToast.getTextOfLatestToast());
        Tag tag = tag(song);
        assertEquals("Longer Wave", tag.getFirst(FieldKey.TITLE));
        assertEquals("New Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals(album, tag.getFirst(FieldKey.ALBUM));
        String[] row = row();
        assertEquals("Longer Wave", row[0]);
        assertEquals("New Artist", row[1]);
        assertEquals(album, row[2]);
        // The player shows the playing track's new title.
        assertEquals("Longer Wave", player.getTrackTitle());
    }

    @Test
    public void yearNeedsFourDigitsTrackAnyAndABlankTitleIsRefused() throws Exception {
        Activity_EditTag editor = editor();
        String yearBefore = tag(song).getFirst(FieldKey.YEAR);
        // "98" has two digits, so the year keeps its old value while track "7" is written; "1999"
        // is then accepted.
        save(editor, "Long Wave", editor.artistField.getText().toString(), "7", "98");
        assertEquals(yearBefore, tag(song).getFirst(FieldKey.YEAR));
        assertEquals("7", tag(song).getFirst(FieldKey.TRACK));
        assertEquals("7", row()[3]);
        save(editor, "Long Wave", editor.artistField.getText().toString(), "7", "1999");
        assertEquals("1999", tag(song).getFirst(FieldKey.YEAR));
        assertEquals("1999", row()[4]);

        // A blank title is refused with the fieldsempty toast, and the title stays unchanged in
        // both the file and the row.
        save(editor, "", "Someone", "7", "1999");
        assertEquals(editor.getString(R.string.fieldsempty), ShadowToast.getTextOfLatestToast());
        assertEquals("Long Wave", tag(song).getFirst(FieldKey.TITLE));
        assertEquals("Long Wave", row()[0]);
    }

    @Test
    public void changedArtGoesIntoTheTagAndTheAlbumsCover() throws Exception {
        EventBus.getDefault().register(this);
        Intent intent = new Intent().putExtra("items", new long[]{ids[0]});
        Activity_edit_albumart activity = Robolectric.buildActivity(Activity_edit_albumart.class, intent).setup().get();
        activity.findViewById(R.id.btn_editart).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(19, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());

        File cover = TestMedia.file("cover.png");
        // The picked URI is the media-store image row whose _data is cover.png's path, the kind of
        // URI a picker returns.
        Cursor image = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{cover.getAbsolutePath()}, null);
        image.moveToFirst();
        Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.getLong(0));
        image.close();
        // The idle runs before unregistering, so the artreplaced message posted during the write
        // is still collected.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        EventBus.getDefault().unregister(this);

        // The tag's first artwork must hold exactly the PNG's bytes.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), tag(song).getFirstArtwork().getBinaryData());
        // The album art entry for the activity's albumId must point at an existing file under a
        // /.art_works/ directory; the path doubles as the failure message.
        Cursor art = activity.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/" + activity.albumId),
                new String[]{"_data"}, null, null, null);
        assertTrue(art.moveToFirst());
        assertTrue(art.getString(0), art.getString(0).contains("/.art_works/") && new File(art.getString(0)).isFile());
        art.close();
        assertTrue(events.contains("artreplaced"));
    }
}
