/*
 * Covers the secondary screens reached from MainActivity's drawer: settings, short-song exclusion,
 * theme colour, duplicates, the video promo and sharing, plus the launch shortcut and the
 * back-to-exit behaviour. setUp grants permissions, clears cached preferences and starts
 * providers. Each test then loads media through TestMedia only if it needs it. start() builds and
 * settles the activity, and drawer() fires a drawer entry by position. The songsTab() and
 * scanned() helpers poll an AsyncTask while pumping the looper, because these tasks finish on a
 * background thread.
 */
package com.music.player.mp3player.white.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.album.ui.DuplicatesFragment;
import app.album.ui.SortableListFragment;
import app.music.player.core.base.home.LibraryFragment;
import app.dialog.VideoPlayerDialog;
import app.util.MediaStoreUtils;

import com.android.colorpicker.ColorPickerSwatch;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.preferance.ExcludeSongPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The default preferences are shared by every activity started within one test, so values
        // persist across start() calls.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A new process: nothing cached from an earlier test's application.
        MediaStoreUtils.defaultPrefs = null;
        TestMedia.startProviders();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 600 ms lets the activity's delayed startup work run.
        idle(600);
        return activity;
    }

    /** A tap on a drawer entry, as FragmentDrawer hands it on. */
    static void drawer(MainActivity activity, int position) {
        // Calls the listener FragmentDrawer uses, with a null view. The position is the drawer
        // entry's index.
        activity.navigationDrawer.itemClickListener.onItemClicked(null, position);
        idle(400);
    }

    /**
     * Depth-first collection of every view of the given type, including the root itself.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private PreferencesScreen.PreferencesFragment openSettings(MainActivity activity) {
        drawer(activity, 7);
        // Settings is a platform fragment, so it is looked up in getFragmentManager(), while the
        // library sits in the support manager.
        return (PreferencesScreen.PreferencesFragment) activity.getFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void settingsShowThePreferencesTheCodeReadsAndLeaveForTheLibrary() {
        MainActivity activity = start();
        PreferencesScreen.PreferencesFragment settings = openSettings(activity);
        assertNotNull(settings.findPreference(activity.getString(R.string.key_systemeq)));
        assertTrue(settings.findPreference(activity.getString(R.string.key_excld_sec)) instanceof ExcludeSongPrefs);
        assertNotNull(settings.findPreference("is_visualzr"));
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle().toString());
        assertNull("the library is not left under the settings",
                activity.getSupportFragmentManager().findFragmentById(R.id.container_body));

        // Entry 0 goes back to the library. The settings fragment has to leave the platform
        // manager for the library to show in the same container.
        drawer(activity, 0);
        assertEquals(null, activity.getFragmentManager().findFragmentById(R.id.container_body));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof LibraryFragment);
    }

    /** The songs tab's rows once its query is done. */
    private static int songsTab(MainActivity activity) throws InterruptedException {
        LibraryFragment library = (LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        SortableListFragment songs = null;
        // If several SortableListFragments are present, the last one wins.
        for (androidx.fragment.app.Fragment child : library.getChildFragmentManager().getFragments()) {
            if (child instanceof SortableListFragment) {
                songs = (SortableListFragment) child;
            }
        }
        // Polls up to 300 rounds of a 10 ms real sleep plus 10 ms of looper time, about 3 seconds
        // of each. The sleep gives the background query real time to run, and the idle delivers
        // its result. If no songs fragment is found, songs stays null and this line throws.
        for (int i = 0; i < 300 && (songs.loadTask == null || songs.loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED); i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(10);
        return songs.adapter.getItemCount();
    }

    @Test
    public void excludingShortSongsDropsThemFromTheSongsTab() throws Exception {
        TestMedia.setUp();
        MainActivity activity = start();
        // All five samples are listed before any limit is set.
        assertEquals(5, songsTab(activity));
        PreferencesScreen.PreferencesFragment settings = openSettings(activity);
        ExcludeSongPrefs limit = (ExcludeSongPrefs) settings.findPreference(activity.getString(R.string.key_excld_sec));
        // Simulates a tap on the preference's row, found by its order in the screen, which opens
        // its seek-bar dialog.
        settings.getPreferenceScreen().onItemClick(null, null, limit.getOrder(), 0);
        SeekBar seekBar = limit.getDialog().findViewById(R.id.pref_seek);
        // The user drags the seek bar to 9 s: of the 4 to 10 s samples only the 10-second one stays.
        limit.onProgressChanged(seekBar, 9, true);
        limit.getDialog().dismiss();
        // The summary reads as the chosen value followed by the localised word for seconds.
        assertEquals("9 " + activity.getString(R.string.seconds), limit.getSummary().toString());

        drawer(activity, 0);
        // Returning to the library reloads the songs tab with the limit applied.
        assertEquals(1, songsTab(activity));
    }

    @Test
    public void pickedThemeColourRecoloursAndSurvivesARestart() {
        MainActivity activity = start();
        // Entry 4 opens a dialog with one swatch for each colour in R.array.colorsarray.
        drawer(activity, 4);
        List<ColorPickerSwatch> swatches = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerSwatch.class, new ArrayList<ColorPickerSwatch>());
        int[] colors = activity.getResources().getIntArray(R.array.colorsarray);
        assertEquals(colors.length, swatches.size());
        swatches.get(2).performClick();
        idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The chosen colour is stored under key_primarycolor. The default 0 only shows up if
        // nothing was saved.
        assertEquals(colors[2], prefs.getInt(activity.getString(R.string.key_primarycolor), 0));
        assertEquals(colors[2], ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor());

        // A fresh activity reads the colour back from preferences, which start() does not reset.
        MainActivity restarted = start();
        assertEquals(colors[2], ((ColorDrawable) ((Toolbar) restarted.findViewById(R.id.toolbar)).getBackground()).getColor());
    }

    private static DuplicatesFragment duplicates(MainActivity activity) throws InterruptedException {
        drawer(activity, 5);
        return scanned((DuplicatesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body));
    }

    private static DuplicatesFragment scanned(DuplicatesFragment browse) throws InterruptedException {
        // Same polling as songsTab(), on the duplicate scan task.
        for (int i = 0; i < 300 && browse.mTaskDuplicate.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(10);
        return browse;
    }

    @Test
    public void duplicatesListsTracksWithTheSameContent() throws Exception {
        // Two byte-identical copies of one sample plus one different sample, so exactly one pair
        // is duplicated.
        File dir = Files.createTempDirectory("dups").toFile();
        Files.copy(new File(TestMedia.class.getResource("/samples/low_hum.mp3").toURI()).toPath(), new File(dir, "a.mp3").toPath());
        Files.copy(new File(TestMedia.class.getResource("/samples/low_hum.mp3").toURI()).toPath(), new File(dir, "b.mp3").toPath());
        Files.copy(new File(TestMedia.class.getResource("/samples/morning_tone.mp3").toURI()).toPath(), new File(dir, "c.mp3").toPath());
        TestMedia.setUp(dir);
        MainActivity activity = start();
        DuplicatesFragment browse = duplicates(activity);
        assertEquals(activity.getResources().getStringArray(R.array.nav_drawer_labels)[5], activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = browse.getView().findViewById(R.id.rv);
        // The two identical copies are listed. The different file is not.
        assertEquals(2, list.getAdapter().getItemCount());

        // The copy deleted, a rescan (any sort choice) finds none and lists nothing.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data like ?", new String[]{"%/b.mp3"});
        // Choosing any sort item starts a new scan, which polling then waits for.
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.action_title));
        scanned(browse);
        // With no duplicates left, the title view is shown and the list is empty.
        assertEquals(View.VISIBLE, browse.getView().findViewById(R.id.txt_titles).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void duplicatesSaysSoWhenThereAreNone() throws Exception {
        TestMedia.setUp();
        MainActivity activity = start();
        DuplicatesFragment browse = duplicates(activity);
        TextView title = browse.getView().findViewById(R.id.txt_titles);
        // With the samples alone, the title shows the no-duplicates text.
        assertEquals(activity.getString(R.string.nodupfiles), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void videoPromoAndShareOpenTheStore() {
        MainActivity activity = start();
        drawer(activity, 9);
        // The promo appears as a support dialog fragment under the tag "dialog_video".
        VideoPlayerDialog promo = (VideoPlayerDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog_video");
        promo.getView().findViewById(R.id.img_download).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("from remote config", "market://details?id=uplayer.video.player", view.getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sendapp));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share intent arrives wrapped in a chooser and is unwrapped from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstLaunchAddsTheShortcutOnce() {
        start();
        assertEquals(1, countShortcuts());
        // The second start shares the application and preferences, so the recorded count must
        // still be 1.
        start();
        assertEquals(1, countShortcuts());
    }

    private int countShortcuts() {
        int count = 0;
        // Counts every broadcast sent since the test began, across both starts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void backInTheLibraryArmsTheExitWithTheRatingPromptThenCloses() {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed without finishing the activity and shows a dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A second press inside the window finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsOnlyArmsAgain() {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // 2100 ms of looper time goes past the two-second window, so the next press only re-arms
        // it.
        idle(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
    }
}
