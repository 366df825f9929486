/*
 * Copies the saved equalizer flag into EqualizerActivity and mirrors it on the activity's switch;
 * once the activity is finishing, it does nothing.
 */
package app.ui.preview;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.music.player.mp3player.white.audio.activ.EqualizerActivity;

/**
 * Syncs the equalizer switch with the saved preference
 **/
public class EqualizerSyncRunnable implements Runnable {
    public final EqualizerActivity activity;

    public EqualizerSyncRunnable(EqualizerActivity activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        activity.eqEnabled = activity.prefs
                .getBoolean("eqkey", false);
        SwitchCompat serviceToggle = activity.serviceToggle;
        if (serviceToggle != null) {
            serviceToggle.setChecked(activity.eqEnabled);
            View bassKnob = activity.bassKnob;
            // The bass and virtualizer knobs are made visible whether or not the switch ends up
            // checked, but only when both the switch and bassKnob exist.
            if (bassKnob != null) {
                bassKnob.setVisibility(View.VISIBLE);
                activity.virtualizerKnob.setVisibility(View.VISIBLE);
            }
        }
    }
}
