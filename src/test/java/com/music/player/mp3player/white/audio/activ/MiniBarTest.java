/*
 * Robolectric tests for the main screen's now-playing bar (the fragment tagged "nowplaying") and
 * its navigation drawer. Each test starts the shared playback service through PlayerHost before
 * MainActivity is built. It then drives changes either through MediaStoreUtils calls or through
 * clicks and touches, advancing the main looper with PlayerHost.idle so that posted UI updates
 * have run before the assertions. Screens that get opened are checked by the class name in the
 * shadow activity's next started intent.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.MediaStoreUtils;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.audio.sakalam.Fragment_nowplaying;
import media.playback.IMediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniBarTest {
    MainActivity main;
    Fragment_nowplaying bar;
    IMediaPlaybackService binder;
    long[] ids;

    @Before
    public void setUp() {
        // PlayerHost.start must come before the activity is built, so the activity finds reset
        // static bindings, seeded media rows and a running service.
        PlayerHost.start();
        binder = PlayerHost.binder;
        ids = PlayerHost.ids;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time lets the activity finish its startup work before the fragment
        // is looked up by its tag.
        PlayerHost.idle(2000);
        bar = (Fragment_nowplaying) main.getSupportFragmentManager().findFragmentByTag("nowplaying");
    }

    @Test
    public void theBarFollowsTheServiceAndOpensThePlayer() throws Exception {
        // With nothing queued the bar starts hidden; the end of this test shows it hides again
        // once the queue is emptied.
        assertEquals(View.GONE, bar.rootView.getVisibility());
        MediaStoreUtils.playTracks(main, ids, 0, false);
        PlayerHost.idle(100);
        assertEquals(View.VISIBLE, bar.rootView.getVisibility());
        assertEquals(PlayerHost.title(ids[0]), bar.titleView.getText().toString());
        assertTrue(binder.isPlaying());
        // While playing, isPlayShown is false, so the button offers pause; after the pause click
        // both the service state and the button must flip.
        assertFalse(bar.playPauseButton.isPlayShown());

        bar.playPauseButton.performClick();
        PlayerHost.idle(500);
        assertFalse(binder.isPlaying());
        assertTrue(bar.playPauseButton.isPlayShown());
        bar.nextButton.performClick();
        PlayerHost.idle(100);
        assertEquals(PlayerHost.title(ids[1]), bar.titleView.getText().toString());

        // A click on the bar's root view starts Activity_Playback, read back from the shadow's
        // started-intent list.
        bar.rootView.performClick();
        assertEquals(Activity_Playback.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MediaStoreUtils.removeQueueItems();
        PlayerHost.idle(100);
        assertEquals(View.GONE, bar.rootView.getVisibility());
    }

    @Test
    public void theDrawersEqualizerAndQueueItemsOpenTheirScreens() {
        // Drawer rows are addressed by child index in the RecyclerView, so row 1 must be the
        // equalizer entry and row 2 the queue entry in the current drawer order.
        tapDrawer(1);
        assertEquals(EqualizerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapDrawer(2);
        assertEquals(Activity_queue.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the drawer without animation and idles so the list lays out its children. It then
     * dispatches a down/up pair at the centre of the child at position; for example, a row at
     * y=200 with height 100 is tapped at y=250.
     */
    void tapDrawer(int position) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        PlayerHost.idle(100);
        RecyclerView list = main.findViewById(R.id.drawerList);
        View row = list.getChildAt(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms at the same point, so the pair reads as a tap
        // rather than a hold or a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        PlayerHost.idle(500);
    }
}
