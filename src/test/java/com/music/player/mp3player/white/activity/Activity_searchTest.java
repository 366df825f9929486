/*
 * Drives the search screen the way a user reaches it. setUp loads the samples and the service,
 * launches MainActivity, clicks its search item, and builds Activity_search from the intent that
 * click started. type() sets the query and idles so the result list is rebuilt. row() and
 * adapter() read that list back. Effects are checked through TrackAdapter.items and the shared
 * MediaStoreUtils.musicService.
 */
package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import app.album.ui.DetailsFragment;
import app.model.AlbumItem;
import app.model.ArtistItem;
import app.model.SongItem;
import app.ui.tracklist.TrackAdapter;
import app.util.MediaStoreUtils;

@RunWith(RobolectricTestRunner.class)
public class Activity_searchTest {

    Activity_search search;
    RecyclerView results;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TestMedia.setUp();
        TestMedia.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Robolectric only records the started intent, so the search activity is built from it
        // explicitly, carrying along whatever extras it holds.
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent started = shadowOf(main).getNextStartedActivity();
        search = Robolectric.buildActivity(Activity_search.class, started).setup().get();
        results = search.findViewById(R.id.rv);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void type(String text) {
        ((EditText) search.findViewById(R.id.edt_search)).setText(text);
        // Idling after setText lets the posted search finish before the adapter is read.
        idle();
    }

    View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows near the top are used.
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    TrackAdapter adapter() {
        return (TrackAdapter) results.getAdapter();
    }

    // "u": the songs Low Hum and Night Pulse, the artist Beta Quartet, the album Blue Hours.
    @Test
    public void typingListsSongsArtistsAndAlbumsUnderHeaders() throws Exception {
        type("u");
        int[] types = new int[adapter().getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter().getItemViewType(i);
        }
        // Type 108 sits at positions 0, 3 and 5, just before each group: two songs (99), one
        // artist (100) and one album (101). The casts below at positions 1, 4 and 6 rely on this
        // layout.
        assertArrayEquals(new int[]{108, 99, 99, 108, 100, 108, 101}, types);
        assertEquals("Low Hum", ((SongItem) adapter().items.get(1)).title);
        assertEquals("Beta Quartet", ((ArtistItem) adapter().items.get(4)).name);
        assertEquals("Blue Hours", ((AlbumItem) adapter().items.get(6)).name);

        row(1).performClick();
        idle();
        // Clicking a song row makes it the service's current track.
        assertEquals(((SongItem) adapter().items.get(1)).id, MediaStoreUtils.musicService.getAudioId());

        row(6).performClick();
        idle();
        Fragment details = search.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(details instanceof DetailsFragment);
        // The album opens DetailsFragment in container_body and hides the result list. Blue Hours
        // holds two tracks.
        assertEquals(View.GONE, results.getVisibility());
        RecyclerView tracks = details.getView().findViewById(R.id.recyclerview_details);
        assertEquals(2, tracks.getAdapter().getItemCount());

        // A query with no match empties the adapter and shows the list again.
        type("zzz");
        assertEquals(0, adapter().getItemCount());
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    @Test
    public void artistAndAlbumMenusActOnTheirTracks() throws Exception {
        // With "Blue", position 1 holds the album, as the cast at the next check shows.
        type("Blue");
        row(1).findViewById(R.id.img_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is fired through the popup's listener, because Robolectric does not render
        // the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(new RoboMenuItem(R.id.action_play));
        idle();
        // The expected queue is read straight from the store, so the test does not depend on the
        // sample ids.
        long[] blue = MediaStoreUtils.queryAlbumTrackIds(search, String.valueOf(((AlbumItem) adapter().items.get(1)).id));
        assertArrayEquals(blue, MediaStoreUtils.musicService.getQueue());

        // Play next puts the artist's tracks right after the current one.
        type("Alpha");
        row(1).findViewById(R.id.img_menu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(new RoboMenuItem(R.id.playlist_next));
        idle();
        long[] queue = MediaStoreUtils.musicService.getQueue();
        // Five entries: the two album tracks plus three artist tracks. The artist tracks go right
        // after queue[0], which pushes the album's second track to the end at queue[4].
        assertEquals(5, queue.length);
        assertEquals(blue[0], queue[0]);
        assertEquals(blue[1], queue[4]);
    }
}
