package app.ui.preview;

import com.music.player.mp3player.white.audio.activ.Activity_Playback;

/**
 * Clears the playback screen's action lock
 **/

public class PlaybackRunnable implements Runnable {
    public final com.music.player.mp3player.white.audio.activ.Activity_Playback activity;

    public PlaybackRunnable(Activity_Playback activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing is changed on a finishing activity; otherwise the lock is released so actions
        // are accepted again.
        if (activity.isFinishing()) {
            return;
        }
        activity.actionLocked = false;
    }
}
