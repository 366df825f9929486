/*
 * Runnable that, when run, opens section 1 of the main activity, unless the activity is already
 * finishing.
 */
package app.music.player.core.base.listener;

import com.music.player.mp3player.white.activity.MainActivity;

/**
 * Opens the equalizer section again after the system equalizer panel was cancelled once.
 */
public class EqualizerRetryRunnable implements Runnable {
    public final MainActivity activity;

    public EqualizerRetryRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Avoids changing sections on an activity that is closing.
        if (activity.isFinishing()) {
            return;
        }
        activity.showSection(1);
    }
}
