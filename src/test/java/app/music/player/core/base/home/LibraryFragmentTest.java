/*
 * Robolectric tests that drive MainActivity's library screen over the sample tracks from
 * TestMedia. setUp grants the storage and audio permissions, makes AsyncTask work run inline,
 * clears static caches and builds the activity. The helpers then page the view pager, find a
 * fragment's list, read its row titles, press back and pick popup items. The tests cover each
 * tab's rows, opening group rows into DetailsFragment, queue and sort actions, reloading on the
 * "filedel" event, recreation while a query is pending, fast-scroll labels, action modes, the
 * folder tab, cursor closing and the minimum-length filter. Every UI step is followed by idle() so
 * that posted work finishes before the asserts run.
 */
package app.music.player.core.base.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.android.providers.media.MediaScanner;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.MainActivity;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.album.ui.AlbumsFragment;
import app.album.ui.DetailsFragment;
import app.album.ui.FolderFragment;
import app.util.MediaStoreUtils;

/**
 * The tall screen lets every sample row be laid out, which row() depends on because RecyclerView
 * only hands out view holders for bound rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LibraryFragmentTest {

    // Samples by id: 1 Long Wave, 2 Low Hum, 3 Morning Tone, 4 Night Pulse, 5 Second Step.
    long[] ids;
    /**
     * Replaced when a test recreates the activity, so helpers must read the activity field after a
     * recreate rather than keep an old reference.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // AsyncTask work runs inline on the posting thread, so list loads have finished once the
        // main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ids = TestMedia.setUp();
        FolderFragment.cachedPaths = null; // static: would keep an earlier test's folders
        MediaStoreUtils.defaultPrefs = null; // static: would keep an earlier test's settings
        // The folder tab's root becomes the directory that holds the samples' folder, which is why
        // its rows read "..." and "Music".
        ShadowEnvironment.setExternalStorageDirectory(TestMedia.file("").getParentFile().toPath());
        TestMedia.startService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs every main-looper task due within the next second, including delayed posts, not only
     * those due now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Whatever fills container_body: the LibraryFragment, or a DetailsFragment or drawer screen
     * that has replaced it.
     */
    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * Looks the page up by the "android:switcher:<pager id>:<position>" tag that a
     * FragmentPagerAdapter gives its pages. It idles twice so that work posted while the first
     * round runs also completes.
     */
    Fragment tab(int position) {
        LibraryFragment library = (LibraryFragment) shown();
        library.viewPager.setCurrentItem(position);
        idle();
        idle();
        return library.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.library_pager + ":" + position);
    }

    /**
     * Most screens use R.id.rv. Otherwise the folder fragment's list or the details list is used,
     * chosen by the fragment's type.
     */
    static RecyclerView list(Fragment fragment) {
        View view = fragment.getView();
        RecyclerView list = view.findViewById(R.id.rv);
        return list != null ? list : (RecyclerView) view.findViewById(fragment instanceof FolderFragment ? R.id.recyclerview_folder : R.id.recyclerview_details);
    }

    /**
     * Throws a NullPointerException if the position has no bound view holder, for example when it
     * is scrolled off screen.
     */
    static View row(Fragment fragment, int position) {
        return list(fragment).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each row's label is the first of txt_title, txt_artist and txt_genre that exists in the row.
     * The loop only tries a later id while title is still null, so artist and genre rows fall
     * through to their own text view.
     */
    static String[] titles(Fragment fragment) {
        RecyclerView list = list(fragment);
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            View row = row(fragment, i);
            TextView title = row.findViewById(R.id.txt_title);
            for (int id : new int[]{R.id.txt_artist, R.id.txt_genre}) {
                title = title != null ? title : (TextView) row.findViewById(id);
            }
            titles[i] = title.getText().toString();
        }
        return titles;
    }

    /**
     * A down event followed by an up event makes a full back press.
     */
    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * The argument goes to findItem, which looks items up by id, so popup(1) picks the item whose
     * id is 1 rather than the second row.
     */
    void popup(int position) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(position));
        idle();
    }

    @Test
    public void eachTabListsTheLibrary() {
        assertEquals(activity.getString(R.string.library), activity.getSupportActionBar().getTitle());
        String[] songs = {"Long Wave", "Low Hum", "Morning Tone", "Night Pulse", "Second Step"};
        // Tabs 0 to 7 in pager order. Tab 6 shows the same five songs as tab 0, and tab 7 is the
        // folder root.
        String[][] expected = {songs, {"Blue Hours", "First Light"}, {"Alpha Ensemble", "Beta Quartet"},
                {"Ambient", "Electronic"}, {"C. Moreau", "D. Okafor"}, {"2021", "2019"}, songs, {"...", "Music"}};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("tab " + i, expected[i], titles(tab(i)));
        }
    }

    /**
     * Each case clicks a group row, checks the DetailsFragment and its section, compares its
     * tracks, then presses back to the library. The opening comment gives the layout of each case.
     */
    @Test
    public void groupRowsOpenTheirTracksAndBackReturns() {
        // tab, row, then the bucket's tracks: an album's by track number, the others' in any order
        Object[][] cases = {{1, 1, "Morning Tone", "Second Step", "Long Wave"}, {2, 1, "Low Hum", "Night Pulse"},
                {3, 0, "Long Wave", "Morning Tone", "Second Step"}, {4, 1, "Low Hum", "Night Pulse"},
                {5, 1, "Long Wave", "Morning Tone", "Second Step"}};
        for (Object[] c : cases) {
            row(tab((Integer) c[0]), (Integer) c[1]).performClick();
            idle();
            assertTrue(shown() instanceof DetailsFragment);
            // 7 is the section recorded while a details list is shown. Back restores 0 for the
            // library.
            assertEquals(7, activity.currentSection);
            List<String> want = new ArrayList<>();
            for (int i = 2; i < c.length; i++) want.add((String) c[i]);
            List<String> tracks = Arrays.asList(titles(shown()));
            // Only tab 1's tracks keep their order. For example, First Light lists Morning Tone,
            // Second Step, Long Wave by track number. The other cases compare sorted copies.
            assertEquals("tab " + c[0], want, (Integer) c[0] == 1 ? tracks : sorted(tracks));
            back();
            assertTrue(shown() instanceof LibraryFragment);
            assertEquals(0, activity.currentSection);
        }
    }

    /**
     * Copies first because Arrays.asList gives a fixed-size view of the array and the caller's
     * order must stay as read.
     */
    static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void songRowsPlayQueueAndSort() throws Exception {
        Fragment songs = tab(0);
        row(songs, 1).performClick();
        idle();
        // Clicking row 1 plays ids[1] with the whole list, in list order, as the queue.
        assertEquals(ids[1], MediaStoreUtils.musicService.getAudioId());
        assertArrayEquals(ids, MediaStoreUtils.musicService.getQueue());

        row(songs, 4).findViewById(R.id.img_menu).performClick();
        popup(1); // play next
        row(songs, 0).findViewById(R.id.img_menu).performClick();
        popup(2); // add to queue
        // "Play next" on row 4 puts ids[4] right after the current ids[1], and "add to queue" on
        // row 0 appends ids[0]. So [0,1,2,3,4] becomes [0,1,4,2,3,4,0].
        assertArrayEquals(new long[]{ids[0], ids[1], ids[4], ids[2], ids[3], ids[4], ids[0]}, MediaStoreUtils.musicService.getQueue());

        shadowOf(activity).clickMenuItem(R.id.action_duration);
        idle();
        // Longest first: Long Wave (10 s) and Low Hum (8 s) lead, and the three shorter tracks
        // follow.
        assertArrayEquals(new String[]{"Long Wave", "Low Hum", "Second Step", "Night Pulse", "Morning Tone"}, titles(songs));
        // The sort choice is kept in the "sortstorage" preferences, so it survives reloads.
        assertEquals("duration", activity.getSharedPreferences("sortstorage", 0).getString("key_songsort", null));

        // Two of Alpha Ensemble's three tracks go: the lists reload on "filedel".
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id IN (" + ids[0] + "," + ids[2] + ")", null);
        // Deleting from the content resolver does not refresh the lists by itself. The posted
        // "filedel" string triggers the reload, and the duration order still holds afterwards.
        EventBus.getDefault().post("filedel");
        idle();
        assertArrayEquals(new String[]{"Low Hum", "Second Step", "Night Pulse"}, titles(songs));

        Fragment artists = tab(2);
        shadowOf(activity).clickMenuItem(R.id.action_songsn);
        idle();
        // Sorting by track count puts Beta Quartet first: it keeps two tracks, while Alpha
        // Ensemble drops from three to one after the deletion.
        assertArrayEquals(new String[]{"Beta Quartet", "Alpha Ensemble"}, titles(artists));
        assertEquals("number_of_tracks", activity.getSharedPreferences("sortstorage", 0).getString("key_artistsort", null));

        Fragment albums = tab(1);
        shadowOf(activity).clickMenuItem(R.id.action_artist);
        idle();
        // Sorting by artist puts First Light (Alpha Ensemble's tracks) before Blue Hours (Beta
        // Quartet's).
        assertArrayEquals(new String[]{"First Light", "Blue Hours"}, titles(albums));
    }

    @Test
    public void listsLoadAfterTheScreenTurnsBeforeTheirFirstQueryReturns() {
        String[] songs = {"Long Wave", "Low Hum", "Morning Tone", "Night Pulse", "Second Step"};
        List<Runnable> queries = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the activity can be recreated while every
        // list load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        // A local controller that shadows the field. setUp's activity is left as it was.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Paging to the artists starts the artist and genre loads too.
        ((LibraryFragment) shown()).viewPager.setCurrentItem(2);
        idle();
        // Each page's list must still fill after the recreate, even though its query was started
        // by the destroyed instance.
        turnWhileQuerying(controller, queries);
        assertArrayEquals(new String[]{"Alpha Ensemble", "Beta Quartet"}, titles(tab(2)));
        assertArrayEquals(new String[]{"Ambient", "Electronic"}, titles(tab(3)));
        assertArrayEquals(songs, titles(tab(0)));
        assertArrayEquals(new String[]{"Blue Hours", "First Light"}, titles(tab(1)));

        // The same list captures again, relying on turnWhileQuerying having cleared it. Opening
        // tab 6 queues its load.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        tab(6);
        turnWhileQuerying(controller, queries);
        assertArrayEquals(songs, titles(tab(6)));
    }

    /** Turns the screen while the queries wait, then lets them run. */
    void turnWhileQuerying(ActivityController<MainActivity> controller, List<Runnable> queries) {
        // The old activity is destroyed, so the field must point at the new one before any
        // lookups.
        controller.recreate();
        activity = controller.get();
        // Inline execution is restored before the held queries run, so any task they start runs at
        // once rather than being queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable query : new ArrayList<>(queries)) query.run();
        // Emptied so the next capture into this list starts fresh.
        queries.clear();
        idle();
    }

    @Test
    public void genreCountsFollowTheReloadedGenres() {
        Fragment genres = tab(3);
        // The count line is the number, a space, then the tracks string, e.g. "3 tracks" for
        // Ambient.
        String tracks = " " + activity.getString(R.string.tracks);
        assertEquals("3" + tracks, ((TextView) row(genres, 0).findViewById(R.id.txt_trackno)).getText().toString());
        // Long Wave and Morning Tone go, one Ambient track is left.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id IN (" + ids[0] + "," + ids[2] + ")", null);
        EventBus.getDefault().post("filedel");
        idle();
        // Both deleted tracks were Ambient, so Ambient goes from 3 to 1 while Electronic stays at
        // 2.
        assertEquals("1" + tracks, ((TextView) row(genres, 0).findViewById(R.id.txt_trackno)).getText().toString());
        assertEquals("2" + tracks, ((TextView) row(genres, 1).findViewById(R.id.txt_trackno)).getText().toString());
    }

    @Test
    public void fastScrollNamesTheRowItMovesTo() {
        // The songs, albums, artists and genres tabs, then the MP3 cutter's list from the drawer:
        // the first letters of the top and bottom rows, for the thumb dragged to the top and the bottom.
        List<String> want = new ArrayList<>();
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Indexes 0 to 3 are library tabs. Index 4 opens drawer item 6 instead and uses the
            // screen it shows.
            Fragment fragment = i < 4 ? tab(i) : null;
            if (fragment == null) {
                activity.navigationDrawer.itemClickListener.onItemClicked(null, 6);
                idle();
                fragment = shown();
            }
            String[] titles = titles(fragment);
            FastScrollRecyclerView list = (FastScrollRecyclerView) list(fragment);
            want.add(titles[0].charAt(0) + " " + titles[titles.length - 1].charAt(0));
            // At progress 0 and 1 the scroller reports the section name of the top and bottom
            // rows, expected to be their first letters.
            got.add(list.scrollToPositionAtProgress(0f) + " " + list.scrollToPositionAtProgress(1f));
        }
        assertEquals(want, got);
    }

    @Test
    public void actionModesRunTheirActions() throws Exception {
        AlbumsFragment albums = (AlbumsFragment) tab(1);
        // A long click starts the selection and a plain click then adds row 1. Playing both albums
        // queues all five tracks and ends the action mode.
        row(albums, 0).performLongClick();
        row(albums, 1).performClick();
        albums.actionModeCallback.onActionItemClicked(albums.actionMode, new RoboMenuItem(R.id.action_playsel));
        idle();
        assertNull(albums.actionMode);
        assertEquals(5, MediaStoreUtils.musicService.getQueue().length);

        // With no action mode active, a click opens album 0's details. The track added there is
        // appended after the five queued ones, at index 5.
        row(albums, 0).performClick();
        idle();
        DetailsFragment details = (DetailsFragment) shown();
        row(details, 1).performLongClick();
        details.actionModeCallback.onActionItemClicked(details.actionMode, new RoboMenuItem(R.id.action_addtoqueue));
        idle();
        assertNull(details.actionMode);
        assertEquals(ids[1], MediaStoreUtils.musicService.getQueue()[5]);
    }

    @Test
    public void folderTabWalksToTheSamplesAndPlaysThem() throws Exception {
        FolderFragment folders = (FolderFragment) tab(7);
        // Row 1 is the "Music" folder. Row 0 is always "..." for going up.
        row(folders, 1).performClick();
        idle();
        assertArrayEquals(new String[]{"...", "long_wave.mp3", "low_hum.mp3", "morning_tone.mp3", "night_pulse.mp3",
                "second_step.mp3"}, titles(folders));
        // Row 3 is morning_tone.mp3, so ids[2] plays and the queue is the folder's files in the
        // ids order.
        row(folders, 3).performClick();
        idle();
        assertEquals(ids[2], MediaStoreUtils.musicService.getAudioId());
        assertArrayEquals(ids, MediaStoreUtils.musicService.getQueue());

        row(folders, 0).performClick();
        idle();
        assertArrayEquals(new String[]{"...", "Music"}, titles(folders));
    }

    /** The media store, keeping each one-column cursor it hands out: the app's id and path lookups. */
    public static class WatchedMediaProvider extends MediaProvider {
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (projection != null && projection.length == 1) cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void folderAlbumAndYearLookupsCloseTheirCursors() throws Exception {
        WatchedMediaProvider.cursors.clear();
        // Registers the provider under the MediaStore authority, so the app's resolver queries
        // pass through it.
        Robolectric.setupContentProvider(WatchedMediaProvider.class, MediaStore.AUTHORITY);
        // the folder list, an album's menu, playing the album from the action mode, a year's menu
        assertArrayEquals(new String[]{"...", "Music"}, titles(tab(7)));
        AlbumsFragment albums = (AlbumsFragment) tab(1);
        row(albums, 0).findViewById(R.id.img_menu).performClick();
        row(albums, 0).performLongClick();
        albums.actionModeCallback.onActionItemClicked(albums.actionMode, new RoboMenuItem(R.id.action_playsel));
        idle();
        // Album row 0 is Blue Hours, whose two tracks make up the queue.
        assertEquals(2, MediaStoreUtils.musicService.getQueue().length);
        row(tab(5), 0).findViewById(R.id.img_menu).performClick();
        idle();
        // At least one recorded cursor per lookup in the sequence above, and every one of them
        // must be closed by now.
        assertTrue(WatchedMediaProvider.cursors.size() >= 4);
        for (Cursor cursor : WatchedMediaProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void folderSelectionPlaysOnlyTracksPastTheMinimumLength() throws Exception {
        // A second music folder beside Music, and tracks up to 7 s left out (Long Wave 10 s, Low Hum 8 s stay)
        File podcasts = new File(TestMedia.file("").getParentFile(), "Podcasts");
        podcasts.mkdirs();
        Files.copy(TestMedia.file("long_wave.mp3").toPath(), new File(podcasts, "talk.mp3").toPath());
        // Scanning the new folder gives the copy a media id of its own. [0] is the single scanned
        // file.
        long talk = MediaScanner.scan(activity, podcasts)[0];
        // Cleared so that FolderFragment reads the folder list again and finds Podcasts.
        FolderFragment.cachedPaths = null; // the music folders are read again
        // The minimum length is 7 s, so only tracks longer than that are played from a folder
        // selection.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.key_excld_sec), 7).commit();

        FolderFragment folders = (FolderFragment) tab(7);
        assertArrayEquals(new String[]{"...", "Music", "Podcasts"}, titles(folders));
        row(folders, 1).performLongClick();
        row(folders, 2).performClick();
        folders.actionCallback.onActionItemClicked(folders.actionMode, new RoboMenuItem(R.id.action_playsel));
        idle();
        // Music keeps Long Wave (10 s) and Low Hum (8 s). talk.mp3 is a copy of Long Wave, so it
        // passes too.
        assertArrayEquals(new long[]{ids[0], ids[1], talk}, MediaStoreUtils.musicService.getQueue());
    }
}
