/*
 * Robolectric tests of Activity_Playback against the real playback service from PlayerHost. They
 * cover the track display and transport buttons, the seek bar, repeat and shuffle cycling,
 * hold-to-seek on next and previous, the sleep timer dialog, view intents for files and streams,
 * and the fallback from the system equalizer panel to the built-in one. Most tests queue the
 * sample tracks from position 0 and start playback before the activity is built, so the screen
 * opens on a playing track. Every action is followed by idling the main looper, and the outcome is
 * asserted both on the binder and on the views.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import app.util.MediaStoreUtils;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import media.playback.IMediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    IMediaPlaybackService binder;
    long[] ids;

    @Before
    public void setUp() throws Exception {
        PlayerHost.start();
        binder = PlayerHost.binder;
        ids = PlayerHost.ids;
    }

    /**
     * The queue is opened and playing before the activity is built, so its first refresh already
     * sees an active track; the 100 ms idle lets that refresh land.
     */
    Activity_Playback openPlayer() throws Exception {
        binder.open(ids, 0);
        binder.play();
        Activity_Playback player = Robolectric.buildActivity(Activity_Playback.class).setup().get();
        PlayerHost.idle(100);
        return player;
    }

    @Test
    public void showsTheTrackAndItsControlsDriveTheService() throws Exception {
        Activity_Playback player = openPlayer();
        assertEquals(PlayerHost.title(ids[0]), player.trackName.getText().toString());
        // The counter is the 1-based queue position over the queue length: for a queue of 3 it
        // reads 1/3, then 2/3 after next.
        assertEquals("1/" + ids.length, player.trackCounter.getText().toString());
        // formatClock takes seconds, so the millisecond duration is divided by 1000 first.
        assertEquals(MediaStoreUtils.formatClock(player, binder.getTotalDuration() / 1000), player.totalTime.getText().toString());
        assertEquals(binder.getArtistName(), player.artistName.getText().toString());

        player.nextButton.performClick();
        PlayerHost.idle(100);
        assertEquals(PlayerHost.title(ids[1]), player.trackName.getText().toString());
        assertEquals("2/" + ids.length, player.trackCounter.getText().toString());
        player.prevButton.performClick();
        PlayerHost.idle(100);
        assertEquals(PlayerHost.title(ids[0]), player.trackName.getText().toString());

        // Play/pause is toggled twice; each time the service state and the button's shown icon
        // must change together.
        player.playPauseView.performClick();
        PlayerHost.idle(500);
        assertFalse(binder.isPlaying());
        assertTrue(player.playPauseView.isPlayShown());
        player.playPauseView.performClick();
        PlayerHost.idle(500);
        assertTrue(binder.isPlaying());
        assertFalse(player.playPauseView.isPlayShown());

        // dragging the seek bar to the middle seeks there and the clock follows
        SeekBar bar = (SeekBar) player.progressBar;
        // The listener callbacks are invoked directly, in the order a drag produces them, with
        // fromUser true. For the expected position of half the duration, progress 500 must map to
        // half of the bar's scale.
        player.seekListener.onStartTrackingTouch(bar);
        player.seekListener.onProgressChanged(bar, 500, true);
        player.seekListener.onStopTrackingTouch(bar);
        PlayerHost.idle(10);
        long middle = binder.getTotalDuration() / 2;
        // The position may differ from the exact middle by up to 50 ms.
        assertEquals(middle, binder.getCurrentPosition(), 50);
        // refreshProgress is called directly so the clock text reflects the new position before it
        // is read.
        player.refreshProgress();
        assertEquals(MediaStoreUtils.formatClock(player, middle / 1000), player.currentTime.getText().toString());
    }

    @Test
    public void repeatCyclesOffAllCurrentAndShuffleTurnsRepeatCurrentIntoAll() throws Exception {
        Activity_Playback player = openPlayer();
        // Starting from repeat off, successive clicks give mode 2, then 1, then 0. The toast and
        // the icon at the same index must match each step: all, then current, then off.
        int[] modes = {2, 1, 0};
        int[] toasts = {R.string.repeat_al, R.string.repeat_current, R.string.repeat_off};
        int[] icons = {R.drawable.ic_repeat_on, R.drawable.ic_repeatone, R.drawable.ic_repeat};
        for (int i = 0; i < 3; i++) {
            player.repeatButton.performClick();
            assertEquals(modes[i], binder.getRepeatMode());
            assertEquals(player.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(player.repeatButton.getDrawable()).getCreatedFromResId());
        }
        // shuffle on while repeating the current track moves repeat to all
        player.repeatButton.performClick();
        // After the loop repeat is off (0), so two clicks bring it to current (1); turning shuffle
        // on from there moves repeat to all (2).
        player.repeatButton.performClick();
        player.shuffleButton.performClick();
        assertEquals(1, binder.getShuffleMode());
        assertEquals(2, binder.getRepeatMode());
        assertEquals(R.drawable.ic_shuffle_on, shadowOf(player.shuffleButton.getDrawable()).getCreatedFromResId());
        // repeat current turns shuffle off
        player.repeatButton.performClick();
        // From repeat all, one click moves to current (1), and that turns shuffle off and resets
        // its icon.
        assertEquals(1, binder.getRepeatMode());
        assertEquals(0, binder.getShuffleMode());
        assertEquals(R.drawable.ic_shuffle, shadowOf(player.shuffleButton.getDrawable()).getCreatedFromResId());
        // Two more shuffle clicks must leave shuffle off, with the shuffle_off toast as the
        // latest.
        player.shuffleButton.performClick();
        player.shuffleButton.performClick();
        assertEquals(0, binder.getShuffleMode());
        assertEquals(player.getString(R.string.shuffle_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingNextSeeksFasterAndWrapsIntoTheNextTrack() throws Exception {
        Activity_Playback player = openPlayer();
        long duration = binder.getTotalDuration();
        // The hold only counts once the long-press timeout has passed, so the idle runs 10 ms
        // beyond it.
        touch(player.nextButton, MotionEvent.ACTION_DOWN);
        PlayerHost.idle(ViewConfiguration.getLongPressTimeout() + 10);
        // each 260 ms held moves 2.6 s further ahead of the press, until the target runs past the end
        long held = 0;
        // The 60 s cap ends the loop if the track never changes, so the assertion below fails
        // instead of the test hanging.
        while (binder.getAudioId() == ids[0] && held < 60000) {
            PlayerHost.idle(260);
            held += 260;
        }
        assertEquals(ids[1], binder.getAudioId());
        // Ten times as much track time passes as hold time, so reaching the end of a track of
        // duration d takes about d/10 of holding. For example, a 30 s track wraps after about 3 s,
        // with one extra 260 ms step allowed for where the ticks fall.
        assertTrue(held <= duration / 10 + 260);
        touch(player.nextButton, MotionEvent.ACTION_UP);
        PlayerHost.idle(10);
        // the release is no click: the target keeps its offset past the end, near the next track's start
        assertEquals(ids[1], binder.getAudioId());
        assertTrue(binder.getCurrentPosition() < 5000);
        // pendingSeek is -1 once no seek is left waiting after the release.
        assertEquals(-1, player.pendingSeek);

        // holding previous near the start wraps back into the previous track's end
        touch(player.prevButton, MotionEvent.ACTION_DOWN);
        PlayerHost.idle(ViewConfiguration.getLongPressTimeout() + 10);
        // Just after the start of the second track, holding previous runs backwards past that
        // start within the 3 s cap. It must land within the last 5 s of the first track, measured
        // with the duration read before the first hold.
        for (held = 0; binder.getAudioId() == ids[1] && held < 3000; held += 260) {
            PlayerHost.idle(260);
        }
        assertEquals(ids[0], binder.getAudioId());
        assertTrue(binder.getCurrentPosition() > duration - 5000);
    }

    /**
     * The event goes straight to the view at (5,5) in the view's own coordinates, with the same
     * down time and event time.
     */
    static void touch(android.view.View view, int action) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 5, 5, 0));
    }

    @Test
    public void sleepTimerKeepsTracksOrMinutesAndTheServiceStopsWhenTheyAreOver() throws Exception {
        Activity_Playback player = openPlayer();
        app.album.ui.SleepTimerDialog dialog = openTimer(player);
        dialog.okButton.performClick();
        assertTrue(dialog.getDialog().isShowing()); // the timer is off: nothing saved
        ((androidx.appcompat.widget.SwitchCompat) dialog.getView().findViewById(R.id.switch_compat)).setChecked(true);
        // With the switch on and the tracks mode chosen, progress 10 shows one track.
        dialog.getView().findViewById(R.id.radioButton_track).performClick();
        dialog.onProgressChanged(dialog.seekBar, 10, true);
        assertEquals("1 " + player.getString(R.string.tracks), dialog.valueText.getText().toString());
        dialog.okButton.performClick();
        PlayerHost.idle(100);
        // Idling for the whole track plus 500 ms lets the first track end. The one-track timer
        // then stops playback, leaving the service on the second track without playing it.
        PlayerHost.idle(binder.getTotalDuration() + 500);
        assertFalse(binder.isPlaying());
        assertEquals(ids[1], binder.getAudioId());

        // reopened, it shows the tracks scale; minutes count from OK
        dialog = openTimer(player);
        assertEquals(20, dialog.seekBar.getProgress());
        ((androidx.appcompat.widget.SwitchCompat) dialog.getView().findViewById(R.id.switch_compat)).setChecked(true);
        // In minutes mode, progress 1000 shows 120 minutes and progress 10 shows 1 minute, so the
        // label depends on the chosen mode.
        dialog.getView().findViewById(R.id.radioButton_tme).performClick();
        dialog.onProgressChanged(dialog.seekBar, 1000, true);
        assertEquals("120 " + player.getString(R.string.minutes), dialog.valueText.getText().toString());
        dialog.onProgressChanged(dialog.seekBar, 10, true);
        assertEquals("1 " + player.getString(R.string.minutes), dialog.valueText.getText().toString());
        dialog.okButton.performClick();
        // Repeat all keeps playback going past the end of the queue, so only the timer can stop
        // it. It is still playing at 50 s and stopped by 61 s after OK, which brackets the
        // one-minute setting.
        binder.setRepeatMode(2);
        binder.play();
        PlayerHost.idle(50000);
        assertTrue(binder.isPlaying());
        PlayerHost.idle(11000);
        assertFalse(binder.isPlaying());
    }

    app.album.ui.SleepTimerDialog openTimer(Activity_Playback player) {
        shadowOf(player).clickMenuItem(R.id.action_timer);
        PlayerHost.idle(100);
        // The dialog is looked up by the empty tag it was shown under.
        return (app.album.ui.SleepTimerDialog) player.getSupportFragmentManager().findFragmentByTag("");
    }

    @Test
    public void aViewIntentPlaysTheFileInTheService() throws Exception {
        Uri uri = Uri.fromFile(TestMedia.file("second_step.mp3"));
        Activity_Playback player = Robolectric.buildActivity(Activity_Playback.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        PlayerHost.idle(100);
        assertTrue(binder.isPlaying());
        assertEquals(uri.getPath(), binder.getTrackPath());
        assertEquals(PlayerHost.title(binder.getAudioId()), player.trackName.getText().toString());
        // After the file has been handed to the service, the activity's intent carries no data.
        assertEquals(null, player.getIntent().getData());

        // a stream shows its address and no cover; the next local track shows its cover again
        String stream = "http://radio.example/live.mp3";
        // A stream URI is shown as the track name with the cover hidden. Opening the local queue
        // only through the binder must then update this already open screen, restoring title and
        // cover.
        player = Robolectric.buildActivity(Activity_Playback.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(stream))).setup().get();
        PlayerHost.idle(100);
        assertEquals(stream, player.trackName.getText().toString());
        assertEquals(android.view.View.GONE, player.albumArt.getVisibility());
        binder.open(ids, 0);
        PlayerHost.idle(100);
        assertEquals(PlayerHost.title(ids[0]), player.trackName.getText().toString());
        assertEquals(android.view.View.VISIBLE, player.albumArt.getVisibility());
    }

    @Test
    public void theSystemEqualizerPanelIsRetriedOnceThenTurnedOff() throws Exception {
        // The system equalizer preference is turned on, and a resolver entry is added for the
        // panel intent so the menu item has an activity to start.
        PreferenceManager.getDefaultSharedPreferences(PlayerHost.service).edit().putBoolean("key_systemeq", true).commit();
        Intent panel = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "effects.panel";
        info.activityInfo.name = "effects.panel.Panel";
        Activity_Playback player = openPlayer();
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(panel, info);
        shadowOf(player).clickMenuItem(R.id.action_eq);
        // Each attempt must be a for-result start with request code 234, carrying the service's
        // audio session id. Cancelling it and idling 1.3 s lets the screen react, and after the
        // second cancel it shows eq_error and stores key_systemeq as false. That stored false is
        // why the next menu click opens the built-in EqualizerActivity.
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
            assertEquals(234, started.requestCode);
            assertEquals(binder.getAudioSessionId(), started.intent.getIntExtra("android.media.extra.AUDIO_SESSION", -1));
            shadowOf(player).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            PlayerHost.idle(1300);
        }
        assertEquals(player.getString(R.string.eq_error), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(player).getBoolean(player.getString(R.string.key_systemeq), true));
        shadowOf(player).clickMenuItem(R.id.action_eq);
        assertEquals(EqualizerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
