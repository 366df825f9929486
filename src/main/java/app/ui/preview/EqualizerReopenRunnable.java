/*
 * Reopens the equalizer by firing the toolbar menu's equalizer item again, unless the playback
 * activity is finishing.
 */
package app.ui.preview;

import androidx.appcompat.widget.Toolbar;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.audio.activ.Activity_Playback;

/**
 * Opens the equalizer again from the player's menu after the system panel was cancelled once
 **/

public class EqualizerReopenRunnable implements Runnable {
    public final com.music.player.mp3player.white.audio.activ.Activity_Playback activity;

    public EqualizerReopenRunnable(Activity_Playback activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing is opened from a finishing activity; otherwise the menu's equalizer item runs
        // again, as MainActivity's EqualizerRetryRunnable reopens its equalizer section.
        if (activity.isFinishing()) {
            return;
        }
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_eq, 0);
    }
}
