/*
 * Robolectric tests of the playlists screen inside MainActivity. setUp grants the storage and
 * audio permissions, runs AsyncTask work inline, and seeds the test tracks and playback service.
 * It then builds the activity, creates playlist "Mix" holding the first two tracks, and calls
 * onItemClicked with position 3, which the tests expect to show PlaylistFragment. The helpers
 * drain the main looper, press back, find the fragment and list rows being shown, and read Mix's
 * members from the provider. The tests open the playlist, play a track, reorder and remove tracks,
 * survive a rotation, open recently added and play from a row menu.
 */
package app.album.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mobeta.android.dslv.DragSortListView;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import app.util.MediaStoreUtils;
import app.util.PlaylistQuery;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

    /**
     * Audio ids of the seeded tracks, in TestMedia's order.
     */
    long[] ids;
    /**
     * Provider id of the "Mix" playlist made in setUp.
     */
    long mix;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // AsyncTasks run on the calling thread, so loads finish within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ids = TestMedia.setUp();
        TestMedia.startService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The playlist is created after the activity is up, and the section is opened afterwards,
        // so its list load sees Mix.
        mix = PlaylistQuery.createPlaylist(app.getContentResolver(), "Mix");
        PlaylistQuery.addTracksToPlaylist(app, new long[]{ids[0], ids[1]}, mix);
        activity.onItemClicked(null, 3);
        idle();
    }

    static void idle() {
        // Runs every main-looper task due within the next second, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    View row(int position) {
        // Row 0 is recently added and row 1 is Mix, as the assertions check; a row that is not
        // laid out makes this throw.
        return ((PlaylistFragment) shown()).recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    long[] members() {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", mix),
                new String[]{"audio_id"}, null, null, "play_order");
        long[] values = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            values[i] = cursor.getLong(0);
        }
        cursor.close();
        return values;
    }

    @Test
    public void playlistOpensPlaysMovesAndRemoves() throws Exception {
        assertTrue(shown() instanceof PlaylistFragment);
        assertEquals(activity.getString(R.string.playlist), activity.getSupportActionBar().getTitle());
        assertEquals("Mix", ((TextView) row(1).findViewById(R.id.txt_playlist)).getText().toString());
        assertEquals("2 Tracks", ((TextView) row(1).findViewById(R.id.txt_trackno)).getText().toString());

        row(1).performClick();
        idle();
        PlaylistDetailFragment detail = (PlaylistDetailFragment) shown();
        DragSortListView list = detail.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Clicking position 1 should make the service play the playlist's second track, ids[1].
        list.performItemClick(null, 1, 0);
        idle();
        assertEquals(ids[1], MediaStoreUtils.musicService.getAudioId());

        // The library's drop path: the first row goes below the second.
        list.moveItem(0, 1);
        // After the drop, the provider lists the tracks in swapped order.
        assertArrayEquals(new long[]{ids[1], ids[0]}, members());

        // The long press starts action mode on row 0, which now holds ids[1], so removing it
        // leaves ids[0].
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        detail.actionModeCallback.onActionItemClicked(detail.actionMode, new RoboMenuItem(R.id.action_remove));
        idle();
        assertArrayEquals(new long[]{ids[0]}, members());
        assertEquals(1, list.getAdapter().getCount());

        detail.actionMode.finish();
        back();
        assertTrue(shown() instanceof PlaylistFragment);
        // Going back returns to the playlist list with the section still at 4.
        assertEquals(4, activity.currentSection);
    }

    @Test
    public void playlistOpenedWhileTheScreenRotatesListsItsTracks() {
        row(1).performClick();
        // Commits the detail fragment before the rotation, so it is recreated with the activity.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The rotation comes before the playlist's first load delivers.
        activity = controller.recreate().get();
        idle();
        DragSortListView list = shown().getView().findViewById(android.R.id.list);
        // The recreated detail fragment still lists both tracks of Mix.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void recentlyAddedOpensDetailsAndBackReturns() {
        assertEquals(activity.getString(R.string.recently_added),
                ((TextView) row(0).findViewById(R.id.txt_playlist)).getText().toString());
        row(0).performClick();
        idle();
        assertTrue(shown() instanceof DetailsFragment);
        RecyclerView tracks = shown().getView().findViewById(R.id.recyclerview_details);
        // Recently added lists every seeded track.
        assertEquals(ids.length, tracks.getAdapter().getItemCount());

        back();
        assertTrue(shown() instanceof PlaylistFragment);
    }

    @Test
    public void rowMenuPlaysThePlaylist() throws Exception {
        row(1).findViewById(R.id.img_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Drives the row's popup listener directly with the play item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_play));
        idle();
        // Playing the playlist queues its tracks in play order.
        assertArrayEquals(new long[]{ids[0], ids[1]}, MediaStoreUtils.musicService.getQueue());
    }
}
