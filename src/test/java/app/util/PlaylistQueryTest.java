/*
 * Robolectric tests of PlaylistQuery's create, lookup, add, remove, overwrite and list calls, and
 * of MediaStoreUtils' playlist picker, on the sample tracks against the media provider. The
 * members helper reads one column of a playlist's member rows in play order, so tests can check
 * either the audio ids or the member row ids. The picker test goes through the dialogs: choosing
 * an existing playlist appends to it, and choosing "New playlist" opens a name dialog. In that
 * dialog, OK is disabled for an empty name, labelled overwrite for an existing one, and labelled
 * ok for a new one.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.Activity_search;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistQueryTest {

    long[] ids;
    Activity activity;
    ContentResolver resolver;

    @Before
    public void setUp() {
        ids = TestMedia.setUp();
        activity = Robolectric.buildActivity(Activity_search.class).setup().get();
        resolver = activity.getContentResolver();
    }

    /**
     * Rows come back sorted by play_order, so the array follows the playlist's order. The cursor
     * is closed before returning.
     */
    long[] members(long playlistId, String column) {
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{column}, null, null, "play_order");
        long[] values = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            values[i] = cursor.getLong(0);
        }
        cursor.close();
        return values;
    }

    @Test
    public void createAddRemoveAndOverwrite() {
        // The apostrophes check that names with quotes can be stored and found.
        String name = "Rock 'n' roll";
        long id = PlaylistQuery.createPlaylist(resolver, name);
        assertEquals(id, PlaylistQuery.getPlaylistId(resolver, name));
        // The lookup needs the whole name, so a prefix gives -1.
        assertEquals(-1, PlaylistQuery.getPlaylistId(resolver, "Rock"));

        PlaylistQuery.addTracksToPlaylist(activity, new long[]{ids[0], ids[1]}, id);
        PlaylistQuery.addTracksToPlaylist(activity, new long[]{ids[2]}, id);
        assertArrayEquals(new long[]{ids[0], ids[1], ids[2]}, members(id, "audio_id"));
        // The toast reports only the last add, which had one track.
        assertEquals("1 songs added", ShadowToast.getTextOfLatestToast());

        // Removal goes by the members' own row ids.
        long second = members(id, "_id")[1];
        assertEquals(1, PlaylistQuery.removeFromPlaylist(resolver, new long[]{second}, id));
        assertArrayEquals(new long[]{ids[0], ids[2]}, members(id, "audio_id"));

        // An existing name is overwritten: same playlist, no members.
        assertEquals(id, PlaylistQuery.createPlaylist(resolver, name));
        assertEquals(0, members(id, "audio_id").length);

        PlaylistQuery.createPlaylist(resolver, "Calm");
        Cursor cursor = PlaylistQuery.queryPlaylists(resolver);
        assertTrue(cursor.moveToFirst());
        // Column 1 holds the name, and "Calm" comes before "Rock 'n' roll" in the first row.
        assertEquals("Calm", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void pickerAddsToExistingOrNewPlaylist() {
        long mix = PlaylistQuery.createPlaylist(resolver, "Mix");
        PlaylistQuery.addTracksToPlaylist(activity, new long[]{ids[0]}, mix);

        MediaStoreUtils.showPlaylistPicker(activity, new long[]{ids[1], ids[2]});
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list always opens with "New playlist", followed by existing playlists.
        assertEquals("New playlist", picker.getListView().getAdapter().getItem(0));
        assertEquals("Mix", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker.getListView()).performItemClick(1);
        // Picking Mix appends the two tracks after its existing ids[0].
        assertArrayEquals(new long[]{ids[0], ids[1], ids[2]}, members(mix, "audio_id"));

        MediaStoreUtils.showPlaylistPicker(activity, new long[]{ids[3]});
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = nameDialog.findViewById(R.id.playlist_name);
        Button ok = nameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts out disabled because the name is empty.
        assertFalse(ok.isEnabled());
        input.setText("Mix");
        // A name that already exists relabels OK as overwrite.
        assertEquals(activity.getString(R.string.overwrite), ok.getText().toString());
        input.setText("");
        assertFalse(ok.isEnabled());
        input.setText("Calm");
        assertTrue(ok.isEnabled());
        assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long calm = PlaylistQuery.getPlaylistId(resolver, "Calm");
        assertArrayEquals(new long[]{ids[3]}, members(calm, "audio_id"));
    }
}
