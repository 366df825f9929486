/*
 * Runs the now-playing screen. It binds to the playback service in onStart and drops it in onStop,
 * so nearly every method first checks that the service reference is not null. A handler loop polls
 * the service position to drive the clock and a 0–1000 progress bar, with a delay that
 * refreshProgress chooses. Seeks come from seek-bar drags throttled by commitSeek, from held
 * prev/next buttons or D-pad keys that accelerate through fastForward and rewind, and from letter
 * keys in onKeyDown. All of these share pendingSeek, which is shown in place of the real position
 * while it is at least 0. Touch gestures on one view change volume or skip tracks, and EventBus
 * strings trigger refreshes of metadata, play state and cast progress.
 */
package com.music.player.mp3player.white.audio.activ;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.common.util.AppUtils;
import app.music.player.core.base.service.billing.CastHelper;
import app.album.ui.SleepTimerDialog;
import app.ui.preview.EqualizerReopenRunnable;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;
import app.media.StatusBarHelper;

import com.facebook.ads.NativeAdLayout;
import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.Act_event_compat;
import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;
import com.music.player.mp3player.white.extras.PlayPauseView;
import com.music.player.mp3player.white.widgets.RepeatingImageButton;
import com.music.player.mp3player.white.widgets.Vis;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import media.playback.IMediaPlaybackService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Playback extends Act_event_compat implements View.OnTouchListener {
    // Key codes laid out as the three letter rows of a keyboard, used for seeking by key.
    public final int[][] keyMap = new int[][]{
            {45, 51, 33, 46, 48, 53, 49, 37, 43, 44},
            {29, 47, 32, 34, 35, 36, 38, 39, 40, 67},
            {54, 52, 31, 50, 30, 42, 41, 55, 56, 66}
    };
    /**
     * Animates a scrolled TextView back to its start. Each message shrinks scrollX to three
     * quarters and re-posts itself 15 ms later until the scroll reaches 0.
     */
    public final Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView tv = (TextView) msg.obj;
            int x = tv.getScrollX();
            // Integer math makes the scroll reach exactly 0. For example 100 → 75 → 56 → 42 → 31 →
            // 23 → 17 → 12 → 9 → 6 → 4 → 3 → 2 → 1 → 0, because 1*3/4 is 0.
            x = x * 3 / 4;
            tv.scrollTo(x, 0);
            // Ellipsizing is restored only once the text is fully back, and no further message is
            // queued, so the chain ends.
            if (x == 0) {
                tv.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                msg = obtainMessage(0, tv);
                Activity_Playback.this.scrollHandler.sendMessageDelayed(msg, 15);
            }
        }
    };
    /**
     * Set only after the Play services check in onCreate passes. onCreateOptionsMenu reads it to
     * decide whether to attach the cast button.
     */
    public boolean adsShown = false;
    public StatusBarHelper statusBarHelper;
    public MediaStoreUtils.ServiceHandle serviceHandle;
    /**
     * True between onStop and the next onStart. scheduleProgress refuses to queue refreshes while
     * it is set, which ends the polling loop.
     */
    public boolean paused;
    /**
     * Cached from the service in refreshTrackInfo. It is the divisor for bar progress and for
     * mapping bar values back to positions, and values of 0 or less are treated as unknown.
     */
    public long trackDuration;
    public ProgressBar progressBar;
    public ImageView albumArt;
    public ImageView blurredArt;
    public TextView trackCounter;
    public Vis visualizer;
    public TextView currentTime;
    public TextView totalTime;
    public CastHelper castHelper;
    public RepeatingImageButton prevButton;
    public RepeatingImageButton nextButton;
    public PlayPauseView playPauseView;
    public ImageButton repeatButton;
    public ImageButton shuffleButton;
    /**
     * keyPos and keyRow hold the grid column and row of the last matched key in scrub mode. Both
     * are reset to -1 when a key outside keyMap arrives.
     */
    public int keyPos;
    public int keyRow;
    /**
     * Album id saved when the art editor is launched, so onActivityResult can reload the matching
     * art after it returns.
     */
    public long albumId;
    public Toast toast;
    /**
     * Lets a cancelled system equalizer panel be reopened once. A second cancel turns the system
     * equalizer preference off instead.
     */
    public boolean eqRetried = false;
    public boolean volumeDragging;
    public boolean dpadNav;
    /**
     * Position at which a held seek began. fastForward and rewind offset from it rather than from
     * the live position, and onKeyUp sets it to -1 after a long hold so that hold is not read as a
     * tap.
     */
    public long seekBase = 0;
    /**
     * Shared by two seek paths with different units. commitSeek stores elapsedRealtime in it,
     * while fastForward and rewind store the hold duration of the last sent seek; each path zeroes
     * it before starting.
     */
    public long lastSeekTime;
    /**
     * Position to display instead of the service's, or -1 for none. Drags and held buttons set it
     * so the bar and clock follow the finger before the service catches up.
     */
    public long pendingSeek = -1;
    /**
     * True while the user's finger is on the seek bar. refreshProgress then leaves the bar alone,
     * and commitSeek does not clear pendingSeek mid-drag.
     */
    public boolean seekTracking = false;
    /**
     * True once a held prev/next or D-pad press has produced a repeat. onKeyUp uses it to tell a
     * hold, which ends in a final seek, from a tap, which skips.
     */
    public boolean repeatSeeking = false;
    public AudioManager audioManager;
    /**
     * Screen height in pixels. A vertical drag of one third of it spans the full volume range in
     * onTouch.
     */
    public int screenHeight;
    public float downX;
    /**
     * Music stream volume captured when a drag becomes a volume drag; each move adds its change to
     * this base rather than compounding.
     */
    public int startVolume;
    public float downY;
    public VelocityTracker velocityTracker = null;

    public Dialog volumeDialog;
    public TextView volumeText;
    public ProgressBar volumeProgress;
    public SharedPreferences prefs;

    public TextView artistName;
    public TextView albumName;
    public TextView trackName;

    public ProgressBar castProgress;

    /**
     * 1 means the top letter row jumps to fixed percentages, 0 means letter keys scrub by
     * direction. The slash key flips it with 1 - value.
     */
    public int numericSeekMode;
    /**
     * Set in onServiceConnected and cleared in onStop, onDestroy and onServiceDisconnected, so it
     * is non-null only while bound.
     */
    public IMediaPlaybackService service = null;

    /**
     * Attaches the visualizer view to the service's audio session. This happens only when the
     * "is_visualzr" preference is on (default true), RECORD_AUDIO is granted and the service is
     * bound; every failure is printed and ignored.
     */
    public static void setupVisualizer(Activity_Playback playback) {
        try {
            if (playback.prefs != null && playback.prefs.getBoolean("is_visualzr", true)
                    && AppUtils.hasPermissions(playback, new String[]{Manifest.permission.RECORD_AUDIO})
                    && playback.service != null) {
                try {
                    if (playback.visualizer != null) {
                        playback.visualizer.setVisibility(View.VISIBLE);
                        // The view is made visible before the session id is handed over, so it
                        // shows even if getAudioSessionId throws inside the inner try.
                        playback.visualizer.setSessionId(playback.service.getAudioSessionId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Sends pendingSeek to the service, rate-limited against lastSeekTime. During a drag at most
     * one seek goes out per 800 ms. On release the limit is 200 ms, so a release within 200 ms of
     * the last sent seek sends nothing more.
     */
    public static void commitSeek(Activity_Playback playback, boolean immediate) {
        long now = SystemClock.elapsedRealtime();
        // Example: the last seek went out at 10,000 ms of uptime. A drag event at 10,500 is
        // dropped because 500 is not over 800, and one at 10,900 is sent.
        if (now - playback.lastSeekTime > (immediate ? 200 : 800)) {
            playback.lastSeekTime = now;
            try {
                playback.service.seekTo(playback.pendingSeek);
            } catch (Exception e) {
            }
            // Mid-drag the pending value must stay, because it is what the bar shows. Outside a
            // drag the seek is done, so the display refreshes from the service and the override is
            // cleared.
            if (!playback.seekTracking) {
                playback.refreshProgress();
                playback.pendingSeek = -1;
            }
        }
    }

    /**
     * Fed by the album-art load in refreshTrackInfo. It derives the blurred background from the
     * same bitmap that fills the main art view, and clears the background on failure.
     */
    public ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (Activity_Playback.this.blurredArt != null) {
                Activity_Playback.this.blurredArt.setImageBitmap(null);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (Activity_Playback.this.blurredArt == null) {
                return;
            }
            try {
                if (loadedImage != null) {
                    // The radius 25 is passed to MediaUtils.blurBitmap. Only the blurred copy goes
                    // to the background view.
                    Bitmap mGaussianBlur = MediaUtils.blurBitmap(Activity_Playback.this, loadedImage, 25);
                    Activity_Playback.this.blurredArt.setImageBitmap(mGaussianBlur);
                    return;
                }
                Activity_Playback.this.blurredArt.setImageBitmap(null);
            } catch (Exception e) {
                e.printStackTrace();
                Activity_Playback.this.blurredArt.setImageBitmap(null);
            } catch (Throwable th) {
            }
        }
    };

    /**
     * Flips the service between play and pause, then refreshes at once so the clock and button
     * reflect the new state without waiting for the next poll.
     */
    public final void togglePlayPause() {
        try {
            if (this.service == null) {
                return;
            }
            if (this.service.isPlaying()) {
                this.service.pause();
            } else {
                this.service.play();
            }
            // refreshProgress switches the clock between blinking (paused) and steady (playing),
            // so calling it here stops or starts the blink right away.
            refreshProgress();
            updatePlayButton();
        } catch (RemoteException e) {
        }
    }

    /**
     * Updates the clock and bar from the service or from pendingSeek, and returns the delay in ms
     * until the next poll. The progressHandler loop feeds the result to scheduleProgress. It
     * returns 500 when unbound, paused or on any error.
     */
    public final long refreshProgress() {
        IMediaPlaybackService service = this.service;
        if (service == null) {
            return 500;
        }
        long pos = 0;
        try {
            // A non-negative pendingSeek wins over the service position, so drags and held seeks
            // show their target rather than the lagging playback point.
            pos = this.pendingSeek < 0 ? service.getCurrentPosition() : this.pendingSeek;
            // A negative position or unknown duration shows placeholders and a full bar. The delay
            // math below still runs, and with a duration of 0 it ends at the 20 ms floor.
            if (pos < 0 || this.trackDuration <= 0) {
                this.currentTime.setText("--:--");
                this.progressBar.setProgress(1000);
            } else {
                this.currentTime.setText(MediaStoreUtils.formatClock(this, pos / 1000));
                // Bar scale is 0–1000 to match setMax(1000) in onCreate. For example pos 60,000
                // with duration 240,000 gives 250.
                long progress = 1000 * pos / this.trackDuration;
                if (!this.seekTracking) {
                    this.progressBar.setProgress((int) progress);
                }
                // When paused the clock visibility toggles on each 500 ms poll, so it blinks at
                // one change per half second. During a drag it stays visible so the user can read
                // the target time.
                if (!this.service.isPlaying()) {
                    if (!this.seekTracking) {
                        // blink the current time while paused
                        int vis = this.currentTime.getVisibility();
                        this.currentTime.setVisibility(vis != View.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
                    } else {
                        this.currentTime.setVisibility(View.VISIBLE);
                    }
                    return 500;
                }
                this.currentTime.setVisibility(View.VISIBLE);
            }
            // Time left until the clock's seconds digit changes. Example: pos 12,400 gives 600.
            long remaining = 1000 - (pos % 1000);
            int width = this.progressBar.getWidth();
            // A bar not yet laid out reports width 0. 320 is used instead so the division below
            // stays defined.
            if (width == 0) {
                width = 320;
            }
            // Milliseconds of track per pixel of bar. Example: 240,000 ms over 800 px is 300,
            // which is under 600 remaining and at least 20, so the next poll comes in 300 ms. A
            // 3,000,000 ms track on 320 px gives 9,375, which exceeds the remaining time, so the
            // remaining time is returned instead.
            long smoothUpdate = this.trackDuration / width;
            if (smoothUpdate > remaining) {
                return remaining;
            }
            // Floor of 20 ms keeps very short tracks or wide bars from polling faster than that.
            if (smoothUpdate < 20) {
                return 20;
            }
            return smoothUpdate;
        } catch (Exception ex) {
            return 500;
        }
    }

    /**
     * Shows the pause glyph only while the service reports playing. It shows play when unbound or
     * stopped, and any error leaves the button unchanged.
     */
    public final void updatePlayButton() {
        try {
            if (this.playPauseView == null) {
                return;
            }
            if (this.service != null && this.service.isPlaying()) {
                this.playPauseView.showPause();
            } else {
                this.playPauseView.showPlay();
            }
        } catch (Exception e) {
        }
    }

    public final void updateRepeatIcon() {
        IMediaPlaybackService service = this.service;
        if (service == null) {
            return;
        }
        try {
            // The default branch covers REPEAT_NONE and any value other than the two named modes.
            switch (service.getRepeatMode()) {
                default:
                    this.repeatButton.setImageResource(R.drawable.ic_repeat);
                    break;
                case MediaPlaybackService.REPEAT_CURRENT:
                    this.repeatButton.setImageResource(R.drawable.ic_repeatone);
                    break;
                case MediaPlaybackService.REPEAT_ALL:
                    this.repeatButton.setImageResource(R.drawable.ic_repeat_on);
                    break;
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Shows the off icon only for SHUFFLE_NONE. Mode 1 and every other value show the on icon.
     */
    public final void updateShuffleIcon() {
        IMediaPlaybackService service = this.service;
        if (service == null) {
            return;
        }
        try {
            switch (service.getShuffleMode()) {
                case MediaPlaybackService.SHUFFLE_NONE:
                    this.shuffleButton.setImageResource(R.drawable.ic_shuffle);
                    break;
                case 1:
                    this.shuffleButton.setImageResource(R.drawable.ic_shuffle_on);
                    break;
                default:
                    this.shuffleButton.setImageResource(R.drawable.ic_shuffle_on);
                    break;
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Turns shuffle on as mode 1 from SHUFFLE_NONE, or off from modes 1 and 2, and toasts the
     * result. Any other mode is left unchanged, though the icon is still refreshed.
     */
    public final void toggleShuffle() {
        IMediaPlaybackService service = this.service;
        if (service == null) {
            return;
        }
        try {
            switch (service.getShuffleMode()) {
                case MediaPlaybackService.SHUFFLE_NONE:
                    this.service.setShuffleMode(1);
                    // Shuffle and repeat-one are kept exclusive: enabling shuffle moves
                    // repeat-current to repeat-all, and the repeat button's click handler does the
                    // reverse.
                    if (this.service.getRepeatMode() == MediaPlaybackService.REPEAT_CURRENT) {
                        this.service.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
                        updateRepeatIcon();
                    }
                    showToast(R.string.shuffle_on);
                    break;
                case 1:
                case 2:
                    this.service.setShuffleMode(MediaPlaybackService.SHUFFLE_NONE);
                    showToast(R.string.shuffle_off);
                    break;
            }
            // Runs after every branch, including an unmatched mode, so the icon is re-read from
            // the service rather than assumed.
            updateShuffleIcon();
        } catch (RemoteException e) {
        }
    }

    public final View.OnClickListener shuffleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity_Playback.this.toggleShuffle();
        }
    };
    /**
     * Cycles repeat NONE → ALL → CURRENT → NONE. Any mode other than NONE or ALL goes back to
     * NONE, and each step toasts its new state.
     */
    public final View.OnClickListener repeatClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Activity_Playback.this.service != null) {
                try {
                    int mode = Activity_Playback.this.service.getRepeatMode();
                    if (mode == MediaPlaybackService.REPEAT_NONE) {
                        Activity_Playback.this.service.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
                        Activity_Playback.this.showToast(R.string.repeat_al);
                    } else if (mode == MediaPlaybackService.REPEAT_ALL) {
                        Activity_Playback.this.service.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
                        // Entering repeat-current turns shuffle off, the mirror of toggleShuffle's
                        // rule.
                        if (Activity_Playback.this.service.getShuffleMode() != MediaPlaybackService.SHUFFLE_NONE) {
                            Activity_Playback.this.service.setShuffleMode(MediaPlaybackService.SHUFFLE_NONE);
                            Activity_Playback.this.updateShuffleIcon();
                        }
                        Activity_Playback.this.showToast(R.string.repeat_current);
                    } else {
                        Activity_Playback.this.service.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
                        Activity_Playback.this.showToast(R.string.repeat_off);
                    }
                    Activity_Playback.this.updateRepeatIcon();
                } catch (RemoteException e) {
                }
            }
        }
    };

    /**
     * Called by the held prev button with the hold time and repeat count, which rewind converts
     * into an accelerating backward seek.
     */
    public final RepeatingImageButton.RepeatListener rewListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howlong, int repcnt) {
            Activity_Playback.this.rewind(repcnt, howlong);
        }
    };

    public final RepeatingImageButton.RepeatListener nextRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howlong, int repcnt) {
            Activity_Playback.this.fastForward(repcnt, howlong);
        }
    };

    /**
     * Handles one step of a held forward seek. repcnt 0 starts the hold, a positive repcnt moves
     * further, and -1, sent by onKeyUp, sends the final seek and clears the override.
     */
    public final void fastForward(int repcnt, long delta) {
        IMediaPlaybackService service = this.service;
        if (service == null) {
            return;
        }
        try {
            // The first event only snapshots the start position and resets throttling. Later steps
            // measure from this snapshot, so the jump does not compound.
            if (repcnt == 0) {
                this.seekBase = service.getCurrentPosition();
                this.lastSeekTime = 0;
                this.repeatSeeking = false;
                return;
            }
            this.repeatSeeking = true;
            // seek faster the longer the button is held
            if (delta < 5000) {
                // Example: held 2,000 ms gives a 20,000 ms jump. Held 7,000 ms gives 50,000 +
                // 2,000*40 = 130,000 ms. Both formulas give 50,000 at exactly 5,000 ms, so the
                // speed-up has no step.
                delta *= 10;
            } else {
                delta = 50000 + ((delta - 5000) * 40);
            }
            // The target is relative to seekBase, so each repeat recomputes from the start of the
            // hold.
            long newpos = this.seekBase + delta;
            long duration = this.service.getTotalDuration();
            // Passing the end moves to the next track and subtracts the old track's duration from
            // both base and target. Example: base 170,000, jump 30,000, duration 180,000 gives
            // next() and a position of 20,000 in the new track.
            if (newpos >= duration) {
                this.service.next(true);
                this.seekBase -= duration;
                newpos -= duration;
            }
            // Seeks only when the hold has advanced more than 250 ms since the last sent seek, to
            // limit service calls, except on the final -1 call, which always sends.
            if (delta - this.lastSeekTime > 250 || repcnt < 0) {
                this.service.seekTo(newpos);
                this.lastSeekTime = delta;
            }
            // While holding, the target is shown via pendingSeek. The final call clears it so the
            // display returns to the live position.
            if (repcnt >= 0) {
                this.pendingSeek = newpos;
            } else {
                this.pendingSeek = -1;
            }
            refreshProgress();
        } catch (RemoteException ex) {
        }
    }

    /**
     * Backward twin of fastForward, with the same repcnt meaning, acceleration and 250 ms
     * throttle.
     */
    public final void rewind(int repcnt, long delta) {
        IMediaPlaybackService service = this.service;
        if (service == null) {
            return;
        }
        try {
            if (repcnt == 0) {
                this.seekBase = service.getCurrentPosition();
                this.lastSeekTime = 0;
                this.repeatSeeking = false;
                return;
            }
            this.repeatSeeking = true;
            // seek faster the longer the button is held
            if (delta < 5000) {
                delta *= 10;
            } else {
                delta = 50000 + ((delta - 5000) * 40);
            }
            long newpos = this.seekBase - delta;
            // Going below 0 moves to the previous track and adds that new track's duration.
            // Example: base 10,000 and jump 30,000 give -20,000; if the previous track is 180,000
            // ms the target becomes 160,000.
            if (newpos < 0) {
                this.service.previous(true);
                long duration = this.service.getTotalDuration();
                this.seekBase += duration;
                newpos += duration;
            }
            if (delta - this.lastSeekTime > 250 || repcnt < 0) {
                this.service.seekTo(newpos);
                this.lastSeekTime = delta;
            }
            if (repcnt >= 0) {
                this.pendingSeek = newpos;
            } else {
                this.pendingSeek = -1;
            }
            refreshProgress();
        } catch (RemoteException ex) {
        }
    }

    /**
     * A plain click skips to the previous track. The current playing state is passed on,
     * presumably so playback keeps or stays paused as it was.
     */
    public final View.OnClickListener prevClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Activity_Playback.this.service == null) {
                return;
            }
            try {
                Activity_Playback.this.service.previous(Activity_Playback.this.service.isPlaying());
            } catch (Exception e) {
            }
        }
    };
    public final View.OnClickListener nextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Activity_Playback.this.service == null) {
                return;
            }
            try {
                Activity_Playback.this.service.next(Activity_Playback.this.service.isPlaying());
            } catch (Exception e) {
            }
        }
    };

    public final View.OnClickListener playClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity_Playback.this.togglePlayPause();
        }
    };

    /**
     * Message 1 is the progress loop: refresh, then re-queue after the delay refreshProgress
     * returned. Message 2 finishes the activity and is sent by onStart when binding fails.
     */
    public final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    long next = Activity_Playback.this.refreshProgress();
                    Activity_Playback.this.scheduleProgress(next);
                    return;
                case 2:
                    Activity_Playback.this.finish();
                    return;
            }
        }
    };

    /**
     * Queues the next progress refresh unless the activity is stopped. Pending refreshes are
     * removed first so only one refresh chain ever runs, even when several callers reschedule.
     */
    public final void scheduleProgress(long delay) {
        if (!this.paused) {
            try {
                Message msg = this.progressHandler.obtainMessage(1);
                // The message obtained above is not yet queued, so removeMessages leaves it intact
                // and it is sent next.
                this.progressHandler.removeMessages(1);
                this.progressHandler.sendMessageDelayed(msg, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Album id whose art was last requested. -1 at start; refreshTrackInfo reloads art only when
     * the id changes.
     */
    public long lastArtAlbumId = -1;

    /**
     * Pulls title, artist, album, queue counter, art and duration from the service into the views.
     * It also refreshes trackDuration, which refreshProgress and the seek bar divide by.
     */
    public final void refreshTrackInfo() {
        if (this.service == null) {
            return;
        }
        try {
            String path = this.service.getTrackPath();
            // No track path means nothing is loaded, so the screen closes.
            if (path == null) {
                finish();
                return;
            }
            if (this.service.getAudioId() >= 0 || !path.toLowerCase().startsWith("http://")) {
                ((View) this.artistName.getParent()).setVisibility(View.VISIBLE);
                ((View) this.albumName.getParent()).setVisibility(View.VISIBLE);
                this.albumArt.setVisibility(View.VISIBLE);
                String artist = this.service.getArtistName();
                if ("<unknown>".equals(artist)) {
                    artist = getString(R.string.unknown);
                }
                this.artistName.setText(artist);
                String album = this.service.getAlbumName();
                long aid = this.service.getAlbumId();
                // An unknown album also sets the art id to -1, so every unknown album shares one
                // art request and cache entry.
                if ("<unknown>".equals(album)) {
                    album = getString(R.string.unknown);
                    aid = -1;
                }
                // Queue position is zero-based, so the first of 12 tracks shows "1/12".
                this.trackCounter.setText((this.service.getQueuePosition() + 1) + "/" + this.service.getQueueLength());
                final String displayTitle = this.service.getTrackTitle();
                this.trackName.setText(displayTitle);
                // Skipping reloads for the same album avoids re-running the load and the blur on
                // every metadata event.
                if (this.lastArtAlbumId != aid) {
                    ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + aid, new ImageViewAware(this.albumArt), null, imageListener, null);
                    this.lastArtAlbumId = aid;
                }
                getSupportActionBar().setTitle(album.toUpperCase());
            } else {
                ((View) this.artistName.getParent()).setVisibility(View.INVISIBLE);
                ((View) this.albumName.getParent()).setVisibility(View.INVISIBLE);
                this.albumArt.setVisibility(View.GONE);
                this.trackName.setText(path);
            }
            // Duration is read in both branches, so streams also get a total time and bar scale.
            this.trackDuration = this.service.getTotalDuration();
            this.totalTime.setText(MediaStoreUtils.formatClock(this, this.trackDuration / 1000));
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat taps replace the message instead of queueing
     * several toasts.
     */
    public final void showToast(int resid) {
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        this.toast.setText(resid);
        this.toast.show();
    }

    /**
     * Shows or hides the cast progress spinner. It does nothing once finishing or if the spinner
     * was never found, because it is also reached from delayed posts and events.
     */
    public final void setCastProgressVisible(boolean show) {
        if (isFinishing()) {
            return;
        }
        if (this.castProgress == null) {
            return;
        }
        if (show) {
            this.castProgress.setVisibility(View.VISIBLE);
        } else {
            this.castProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the views and wires their listeners. Service work waits for onStart's binding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission it returns before setContentView, so every view field stays
        // null.
        if (!AppUtils.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            return;
        }

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_playback);
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setElevation(0.0f);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.castProgress = findViewById(R.id.progressBarcast);
        this.currentTime = findViewById(R.id.currenttime);
        this.totalTime = findViewById(R.id.totaltime);
        this.progressBar = findViewById(android.R.id.progress);
        this.albumArt = findViewById(R.id.album);
        this.blurredArt = findViewById(R.id.mAlbumblur);
        this.trackCounter = findViewById(R.id.txt_counter);
        findViewById(R.id.music_queue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Activity_Playback.this, Activity_queue.class));
            }
        });
        // Cached for the volume gesture, which scales drag distance by screen height.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        findViewById(R.id.touchview).setOnTouchListener(this);
        findViewById(R.id.img_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMediaPlaybackService service = Activity_Playback.this.service;
                if (service != null) {
                    try {
                        long id = service.getAudioId();
                        MediaStoreUtils.showPlaylistPicker(Activity_Playback.this, new long[]{id});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        this.visualizer = findViewById(R.id.visualizer);
        this.artistName = findViewById(R.id.artistname);
        this.albumName = findViewById(R.id.albumname);
        this.trackName = findViewById(R.id.trackname);
        getSharedPreferences("localpref", 0);
        this.prevButton = findViewById(R.id.prev);
        this.prevButton.setOnClickListener(this.prevClick);
        // The button calls this listener while held. The 260 passed as repeatInterval sets its
        // repeat spacing, in the units RepeatingImageButton uses.
        this.prevButton.listener = this.rewListener;
        this.prevButton.repeatInterval = 260;
        this.playPauseView = findViewById(R.id.btn_play);
        this.playPauseView.requestFocus();
        this.playPauseView.setOnClickListener(this.playClick);
        this.nextButton = findViewById(R.id.next);
        this.nextButton.setOnClickListener(this.nextClick);
        this.nextButton.listener = this.nextRepeatListener;
        this.nextButton.repeatInterval = 260;
        // Starts in percent mode: top-row letter keys jump to tenths of the track.
        this.numericSeekMode = 1;
        // D-pad seeking in onKeyDown and onKeyUp applies only on devices that report D-pad
        // navigation.
        this.dpadNav = getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD;
        this.shuffleButton = findViewById(R.id.shuffle);
        this.shuffleButton.setOnClickListener(this.shuffleClick);
        this.repeatButton = findViewById(R.id.repeat);
        this.repeatButton.setOnClickListener(this.repeatClick);
        // The seek listener is attached only if the progress view is a SeekBar; otherwise the bar
        // is display-only.
        if (this.progressBar instanceof SeekBar) {
            ((SeekBar) this.progressBar).setOnSeekBarChangeListener(this.seekListener);
        }
        // 1000 steps, matching the per-mille math in refreshProgress and onProgressChanged.
        this.progressBar.setMax(1000);
        findViewById(R.id.linearlayout_ad);
        // Cast support is set up only when MediaUtils.checkPlayServices passes. Failures are
        // printed and leave castHelper null or partly set up.
        if (MediaUtils.checkPlayServices(this, false)) {
            try {
                this.adsShown = true;
                this.castHelper = CastHelper.getInstance(this);
                this.castHelper.setListener(new CastHelper.CastListener() {
                    @Override
                    public void onDisconnected() {
                        MyApplication.instance.onTerminate();
                    }

                    @Override
                    public void onConnected() {
                        IMediaPlaybackService service = Activity_Playback.this.service;
                        if (service != null) {
                            try {
                                service.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // A translucent status bar draws the content under it, so the root view is padded by
            // the reported insets below to keep controls clear of the bars.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.statusBarHelper = new StatusBarHelper(this);
            this.statusBarHelper.setStatusBarTintEnabled(true);
            this.statusBarHelper.setNavigationBarTintEnabled(true);
            StatusBarHelper.SystemBarConfig config = this.statusBarHelper.config;
            View root = findViewById(android.R.id.content);
            root.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The primary color comes from preferences, defaulting to the theme color, and is applied
        // only to the play/pause view. The status bar tint uses the theme color darkened by 0.2.
        int primarycolor = this.prefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
        this.prefs.getInt(getString(R.string.key_secondarycolor), getResources().getColor(R.color.colortheme));
        getSupportActionBar().setElevation(0.0f);
        if (this.statusBarHelper != null) {
            this.statusBarHelper.setStatusBarTintColor(AppUtils.darkenColor(getResources().getColor(R.color.colortheme), 0.2d));
        }
        if (this.playPauseView != null) {
            this.playPauseView.fillColor = primarycolor;
            this.playPauseView.strokeColor = primarycolor;
            this.playPauseView.tintColor = primarycolor;
            this.playPauseView.invalidate();
        }
        // Loads a native ad into its container on every creation.
        AppUtils.loadNativeAd(this, (NativeAdLayout) findViewById(R.id.native_ad_container));
    }

    /**
     * Inflates the playback menu and adds the cast button only when the Play services check passed
     * in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_m_playback, menu);
        if (this.adsShown) {
            try {
                if (this.castHelper != null) {
                    this.castHelper.attachToMenu(menu);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Disables the visualizer's audio engine at once and posts its release 100 ms later on the
     * view's own handler. The visualizer is touched only if RECORD_AUDIO is still granted.
     */
    @Override
    public void onDestroy() {
        if (this.visualizer != null
                && AppUtils.hasPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
            this.visualizer.setVisibility(View.INVISIBLE);
            Vis vis = this.visualizer;
            Visualizer engine = vis.visualizer;
            if (engine != null) {
                vis.enabled = false;
                engine.setEnabled(false);
                vis.handler.postDelayed(vis.releaseRunnable, 100);
            }
        }
        // Cleared before super so no late callback uses the binder of a destroyed screen.
        this.service = null;
        super.onDestroy();
    }

    /**
     * True only on D-pad devices with focus on prev, next or play. D-pad left and right seek only
     * then, and otherwise fall back to default key handling.
     */
    public final boolean isNavFocused() {
        return this.dpadNav && (this.prevButton.isFocused() || this.nextButton.isFocused() || this.playPauseView.isFocused());
    }

    /**
     * Letter keys seek first, in one of the two modes. The remaining keys control D-pad seeking,
     * play/pause, shuffle and the mode toggle; anything unhandled goes to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeatcnt = event.getRepeatCount();
        // Scrub mode: the key's grid position relative to the previous key chooses backward,
        // forward or no movement.
        if (this.numericSeekMode == 0) {
            if (this.service != null) {
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (keyMap[j][i] == keyCode) {
                            // direction of the seek follows the movement from the last pressed key
                            int dir = 0;
                            // Pressing the same key twice gives dir 0. Example: last key row 0
                            // column 3, now row 0 column 5, gives dir 1. Moving right on the
                            // bottom row gives -1, and moving up a row in columns 0–4 gives +1.
                            if (i != this.keyPos || j != this.keyRow) {
                                if (j == 0 && this.keyRow == 0 && i > this.keyPos) {
                                    dir = 1;
                                } else if ((j == 0 && this.keyRow == 0 && i < this.keyPos)
                                        || (j == 2 && this.keyRow == 2 && i > this.keyPos)) {
                                    dir = -1;
                                } else if ((j == 2 && this.keyRow == 2 && i < this.keyPos)
                                        || (j < this.keyRow && i <= 4)) {
                                    dir = 1;
                                } else if ((j < this.keyRow && i >= 5) || (j > this.keyRow && i <= 4)) {
                                    dir = -1;
                                } else if (j > this.keyRow && i >= 5) {
                                    dir = 1;
                                }
                            }
                            this.keyPos = i;
                            this.keyRow = j;
                            try {
                                // Moves the position by only dir*5 from the live position, in the
                                // millisecond units used throughout this class.
                                this.service.seekTo(this.service.getCurrentPosition() + dir * 5);
                            } catch (RemoteException ex) {
                            }
                            refreshProgress();
                            return true;
                        }
                    }
                }
                // A key outside the grid breaks the movement chain, so the next grid key has no
                // previous key to compare with.
                this.keyPos = -1;
                this.keyRow = -1;
            }
        } else {
            if (this.service != null) {
                for (int i = 0; i < 10; i++) {
                    if (keyMap[0][i] == keyCode) {
                        // Example: column 3 gives 30, so a 200,000 ms track seeks to 60,000.
                        // Column 0 seeks to the start.
                        int percent = i * 100 / 10;
                        try {
                            this.service.seekTo(this.service.getTotalDuration() * percent / 100);
                        } catch (RemoteException ex) {
                        }
                        refreshProgress();
                        return true;
                    }
                }
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!isNavFocused()) {
                    return super.onKeyDown(keyCode, event);
                }
                if (!this.prevButton.hasFocus()) {
                    this.prevButton.requestFocus();
                }
                // The time since key-down acts as the hold length. Key repeats arrive with rising
                // repeat counts, so the first press starts the hold and later repeats accelerate.
                rewind(repeatcnt, event.getEventTime() - event.getDownTime());
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isNavFocused()) {
                    return super.onKeyDown(keyCode, event);
                }
                if (!this.nextButton.hasFocus()) {
                    this.nextButton.requestFocus();
                }
                fastForward(repeatcnt, event.getEventTime() - event.getDownTime());
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                togglePlayPause();
                return true;
            case KeyEvent.KEYCODE_S:
                toggleShuffle();
                return true;
            case KeyEvent.KEYCODE_SLASH:
                // Flips between percent mode (1) and scrub mode (0).
                this.numericSeekMode = 1 - this.numericSeekMode;
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes D-pad seeking on release: a tap skips or restarts, a hold sends its final seek.
     * Both paths clear repeatSeeking and pendingSeek and move focus back to play.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isNavFocused()) {
                        if (this.service != null) {
                            // A short tap (no repeat seeking) skips instead of seeking. Within the
                            // first 1,000 ms it calls previous(true). Later it restarts the
                            // track at 0.
                            if (!this.repeatSeeking && this.seekBase >= 0) {
                                // Focus goes back to play so the next D-pad press starts a fresh
                                // interaction.
                                this.playPauseView.requestFocus();
                                if (this.seekBase < 1000) {
                                    this.service.previous(true);
                                } else {
                                    this.service.seekTo(0);
                                }
                            } else {
                                // The -1 repeat count makes rewind always send the final seek and
                                // clear pendingSeek. The -1 seekBase stops that hold from being
                                // read as a tap.
                                rewind(-1, event.getEventTime() - event.getDownTime());
                                this.playPauseView.requestFocus();
                                this.seekBase = -1;
                            }
                        }
                        this.repeatSeeking = false;
                        this.pendingSeek = -1;
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isNavFocused()) {
                        if (this.service != null) {
                            // A tap on right always skips to the next track. Unlike left, it has
                            // no restart case.
                            if (!this.repeatSeeking && this.seekBase >= 0) {
                                this.playPauseView.requestFocus();
                                this.service.next(true);
                            } else {
                                fastForward(-1, event.getEventTime() - event.getDownTime());
                                this.playPauseView.requestFocus();
                                this.seekBase = -1;
                            }
                        }
                        this.repeatSeeking = false;
                        this.pendingSeek = -1;
                        return true;
                    }
                    break;
            }
        } catch (RemoteException ex) {
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stores the new intent only. Its data URI is read the next time the service connects, in
     * onServiceConnected.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Runs the actions for the current track, each guarded by the bound service and with failures
     * printed. Every branch then falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        IMediaPlaybackService service;
        switch (item.getItemId()) {
            case R.id.action_changeart:
                service = this.service;
                if (service != null) {
                    try {
                        // Saved so onActivityResult can reload this album's art after the editor
                        // returns with request code 112.
                        this.albumId = service.getAlbumId();
                        this.service.getAudioId();
                        long[] list = new long[]{this.service.getAudioId()};
                        Bundle bundle = new Bundle();
                        bundle.putLongArray("items", list);
                        Intent intent = new Intent();
                        intent.setClass(this, Activity_edit_albumart.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 112);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case R.id.action_cut:
                try {
                    MediaStoreUtils.editTrack(this, this.service.getAudioId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_delete:
                service = this.service;
                if (service != null) {
                    try {
                        long id = service.getAudioId();
                        MediaStoreUtils.deleteTracks(this, new long[]{id});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.action_details:
                service = this.service;
                if (service != null) {
                    try {
                        MediaStoreUtils.showTrackInfo(this, Long.valueOf(service.getAudioId()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.action_edittag:
                service = this.service;
                if (service != null) {
                    try {
                        long[] ids = new long[]{service.getAudioId()};
                        Bundle bundle = new Bundle();
                        bundle.putLongArray("items", ids);
                        Intent intent = new Intent();
                        intent.setClass(this, Activity_EditTag.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.action_eq:
                // The system effects panel is tried only when the preference is on and an activity
                // resolves for its intent. Both failure and the preference being off lead to the
                // built-in equalizer.
                boolean sys = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_systemeq), false);
                if (sys) {
                    try {
                        Intent in = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                        // The session id lets the system panel act on this player's audio. The
                        // result returns with code 234 for the retry logic in onActivityResult.
                        if (getPackageManager().resolveActivity(in, 0) != null) {
                            in.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
                            in.putExtra("android.media.extra.AUDIO_SESSION", this.service.getAudioSessionId());
                            startActivityForResult(in, 234);
                            break;
                        } else {
                            startActivity(new Intent(this, EqualizerActivity.class));
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        startActivity(new Intent(this, EqualizerActivity.class));
                        break;
                    }
                }
                startActivity(new Intent(this, EqualizerActivity.class));
                break;
            case R.id.action_ringtone:
                service = this.service;
                if (service != null) {
                    try {
                        MediaStoreUtils.setAsRingtone(this, Long.valueOf(service.getAudioId()), this.service.getTrackTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.action_send:
                service = this.service;
                if (service != null) {
                    try {
                        MediaStoreUtils.shareTracks(this, new long[]{service.getAudioId()}, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.action_timer:
                new SleepTimerDialog().show(getSupportFragmentManager(), "");
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code 112 reloads the edited album art on success. Code 234 handles a cancelled system
     * equalizer, and all other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFinishing()) {
            return;
        }
        if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + this.albumId, this.albumArt);
            }
        } else if (requestCode == 234 && resultCode == RESULT_CANCELED) {
            // The system equalizer panel was cancelled. The first time it is retried after 1200 ms
            // through EqualizerReopenRunnable. The second time an error is shown and the system
            // equalizer preference is turned off.
            if (this.eqRetried) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                Toast.makeText(this, R.string.eq_error, Toast.LENGTH_LONG).show();
                if (preferences != null) {
                    preferences.edit().putBoolean("key_systemeq", false).apply();
                    return;
                }
                return;
            }
            // The first cancel schedules one reopen after 1200 ms. The flag makes the next cancel
            // take the error path instead of retrying forever.
            this.eqRetried = true;
            new Handler().postDelayed(new EqualizerReopenRunnable(this), 1200);
        }
    }

    /**
     * Refreshes metadata and the button on return to the screen. With the service not yet bound
     * both calls return early, and onServiceConnected redoes them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        refreshTrackInfo();
        updatePlayButton();
        // Posted as a Runnable, so onStop's removeMessages(1) does not cancel it.
        // setCastProgressVisible's own guards cover a screen that closed in the meantime.
        this.progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity_Playback.this.setCastProgressVisible(false);
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On connect it opens any URI the intent carries, starts the progress loop and shows the
     * controls if a track exists. With nothing to show it opens the main screen and closes.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            Activity_Playback.this.service = IMediaPlaybackService.MediaPlaybackStub.asInterface(obj);
            if (Activity_Playback.this.service != null) {
                try {
                    Uri uri = Activity_Playback.this.getIntent().getData();
                    // A launch with a data URI replaces whatever was playing: stop, open and play.
                    // A failure shows a short toast with the exception.
                    if (uri != null && uri.toString().length() > 0) {
                        // A file URI is handed over as a plain path; any other scheme is passed as
                        // the full URI string.
                        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
                        try {
                            Activity_Playback.this.service.stop();
                            Activity_Playback.this.service.openFile(path);
                            Activity_Playback.this.service.play();
                            // Replacing the intent means a later reconnect, after onStop and
                            // onStart, does not reopen the same URI.
                            Activity_Playback.this.setIntent(new Intent());
                        } catch (Exception ex) {
                            String msg = "couldn't start playback: " + ex;
                            Toast.makeText(Activity_Playback.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Activity_Playback.this.refreshTrackInfo();
                    // Starts the polling loop with the delay from an immediate refresh.
                    Activity_Playback.this.scheduleProgress(Activity_Playback.this.refreshProgress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Activity_Playback.setupVisualizer(Activity_Playback.this);
                // Any one of an audio id, active playback or a track path counts as having a
                // track. A service that came back null throws here and is caught, which leads to
                // the close path below.
                boolean hasTrack = Activity_Playback.this.service.getAudioId() >= 0 || Activity_Playback.this.service.isPlaying() || Activity_Playback.this.service.getTrackPath() != null;
                if (hasTrack) {
                    Activity_Playback.this.repeatButton.setVisibility(View.VISIBLE);
                    Activity_Playback.this.shuffleButton.setVisibility(View.VISIBLE);
                    Activity_Playback.this.updateRepeatIcon();
                    Activity_Playback.this.updateShuffleIcon();
                    Activity_Playback.this.updatePlayButton();
                    return;
                }
            } catch (Exception ex3) {
                ex3.printStackTrace();
            }
            // The main screen is opened only when the screen was not launched for a URI, then this
            // screen closes in both cases.
            if (Activity_Playback.this.getIntent().getData() == null) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(Activity_Playback.this, MainActivity.class);
                Activity_Playback.this.startActivity(intent);
            }
            Activity_Playback.this.finish();
        }

        // Losing the service closes the screen, since none of its controls work unbound.
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Activity_Playback.this.service = null;
            Activity_Playback.this.finish();
        }
    };

    /**
     * Clears the paused flag so scheduleProgress works again, then binds. A failed bind posts
     * message 2, which finishes through the handler.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
        this.serviceHandle = MediaStoreUtils.bindMusicService(this, this.serviceConnection);
        if (this.serviceHandle == null) {
            this.progressHandler.sendEmptyMessage(2);
        }
        // The service is null here, because onStop cleared it and onServiceConnected has not run
        // yet. These calls return early, and the loop starts at the 500 ms unbound interval.
        refreshTrackInfo();
        scheduleProgress(refreshProgress());
    }

    /**
     * Stops polling, unbinds and drops the service reference, in that order, so a queued refresh
     * cannot reach an unbound service.
     */
    @Override
    public void onStop() {
        this.paused = true;
        this.progressHandler.removeMessages(1);
        MediaStoreUtils.unbindMusicService(this.serviceHandle);
        this.service = null;
        super.onStop();
    }

    /**
     * Turns seek-bar drags into throttled seeks via commitSeek, with pendingSeek showing the
     * target and seekTracking marking the drag.
     */
    public final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Zeroing lastSeekTime lets the first drag movement seek at once, since uptime is far
            // above the 800 ms limit.
            Activity_Playback.this.lastSeekTime = 0;
            Activity_Playback.this.seekTracking = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser && Activity_Playback.this.service != null) {
                // Maps bar value back to ms. Example: 250 with duration 240,000 gives 60,000, so
                // the clock shows 60 seconds.
                Activity_Playback.this.pendingSeek = (progress * Activity_Playback.this.trackDuration) / 1000;
                long time = Activity_Playback.this.pendingSeek;
                if (time >= 0 && Activity_Playback.this.trackDuration > 0) {
                    Activity_Playback.this.currentTime.setText(MediaStoreUtils.formatClock(Activity_Playback.this, time / 1000));
                }
                // Non-immediate, so mid-drag seeks go out at most every 800 ms.
                Activity_Playback.commitSeek(Activity_Playback.this, false);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // The last seek is committed before pendingSeek is cleared, because commitSeek sends
            // the pending value. seekTracking is still true at that call, so commitSeek leaves the
            // clearing to this method.
            Activity_Playback.commitSeek(Activity_Playback.this, true);
            Activity_Playback.this.pendingSeek = -1;
            Activity_Playback.this.seekTracking = false;
        }
    };

    // A vertical drag changes the volume, a horizontal swipe skips to the next or previous track.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float curX = event.getX();
        float curY = event.getY();
        int volume;
        switch (event.getAction()) {
            // Each gesture starts fresh: the origin is recorded, the volume mode is off, and one
            // VelocityTracker is reused across gestures.
            case MotionEvent.ACTION_DOWN:
                this.downX = curX;
                this.downY = curY;
                this.volumeDragging = false;
                if (this.velocityTracker == null) {
                    this.velocityTracker = VelocityTracker.obtain();
                } else {
                    this.velocityTracker.clear();
                }
                this.velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:
                if (this.volumeDragging) {
                    if (this.volumeDialog != null) {
                        this.volumeDialog.dismiss();
                    }
                } else {
                    // Velocity in pixels per second. Only the vertical component is tested against
                    // 130, while the horizontal distance picks the direction.
                    this.velocityTracker.computeCurrentVelocity(1000);
                    if (Math.abs(this.velocityTracker.getYVelocity()) > 130.0f) {
                        // A drag more than 90 px to the left taps next; more than 90 px to the
                        // right taps previous.
                        if (this.downX - curX > 90) {
                            if (this.nextButton != null) {
                                this.nextButton.performClick();
                            }
                        } else if (curX - this.downX > 90 && this.prevButton != null) {
                            this.prevButton.performClick();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = curX - this.downX;
                float dy = curY - this.downY;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                this.velocityTracker.addMovement(event);
                // Volume mode starts once the finger has moved over 60 px vertically and under 60
                // px horizontally. After that it stays on until the next ACTION_DOWN.
                if (!(this.volumeDragging || absDy <= 60.0f || absDx >= 60.0f)) {
                    this.volumeDragging = true;
                    this.startVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                if (this.volumeDragging) {
                    float scrollYpoint = -dy;
                    int mMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Dragging up raises volume. Example: max 15, screen 1920, dragged up 320 px
                    // gives 15*320*3/1920 = 7.5, truncated to +7.
                    int volume_change = (int) (((((float) mMaxVolume) * scrollYpoint) * 3.0f) / ((float) this.screenHeight));
                    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.startVolume + volume_change, 0);
                    // Integer math: start volume 5 of 15 gives 33. With the 320 px drag above the
                    // display shows 50 + 33 = 83%.
                    float startPercent = this.startVolume * 100 / mMaxVolume;
                    volume = (int) (scrollYpoint * 3.0f * 100.0f / ((float) this.screenHeight) + startPercent);
                    // The dialog is built once and reused for later drags.
                    if (this.volumeDialog == null) {
                        View contentView = getLayoutInflater().inflate(R.layout.dialog_volume, null);
                        this.volumeText = contentView.findViewById(R.id.tv_volume);
                        this.volumeProgress = contentView.findViewById(R.id.volume_progressbar);
                        this.volumeDialog = new Dialog(this, R.style.dialog_vol);
                        this.volumeDialog.setContentView(contentView);
                        // Non-focusable and non-touchable, so the finger's moves keep reaching
                        // this view while the dialog is shown.
                        this.volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        this.volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        this.volumeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        this.volumeDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        WindowManager.LayoutParams layoutParams = this.volumeDialog.getWindow().getAttributes();
                        layoutParams.gravity = Gravity.LEFT;
                        this.volumeDialog.getWindow().setAttributes(layoutParams);
                    }
                    if (!this.volumeDialog.isShowing()) {
                        this.volumeDialog.show();
                    }
                    // Only the displayed percent is clamped to 0–100. The stream volume itself was
                    // set from the unclamped sum above.
                    if (volume > 100) {
                        volume = 100;
                    } else if (volume < 0) {
                        volume = 0;
                    }
                    this.volumeText.setText(volume + "%");
                    this.volumeProgress.setProgress(volume);
                    break;
                }
                break;
        }
        // Every event is consumed, so the touch view never passes gestures on.
        return true;
    }

    /**
     * Reacts to string events on the main thread: metadata changes refresh everything, play-state
     * changes refresh the button, and the two cast strings hide or show the spinner. Other strings
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message != null) {
            if (message.equals("com.android.music.metachanged_aby")) {
                refreshTrackInfo();
                updatePlayButton();
                // A 1 ms delay replaces any pending poll, so the clock and bar update almost at
                // once for the new track.
                scheduleProgress(1);
            } else if (message.equals("com.android.music.playstatechanged_aby")) {
                updatePlayButton();
            } else if (message.equals("com.android.music.castupdateconnected")) {
                setCastProgressVisible(false);
            } else if (message.equals("com.android.music.castupdatenotconnected")) {
                setCastProgressVisible(true);
            }
        }
    }
}
