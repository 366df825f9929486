/*
 * Stores the chosen colour under the primary-colour key in the default preferences, then posts the
 * string event on the default EventBus. apply updates the in-memory preferences at once, so a
 * subscriber that reads the key on the event sees the new colour.
 */
package app.music.player.core.base.listener;

import android.preference.PreferenceManager;

import com.android.colorpicker.ColorPickerSwatch;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Theme colour picked in the drawer's colour picker: stored as the primary colour, then every
 * screen listening for "thmclr" recolours.
 */
public class ColorPickerListener implements ColorPickerSwatch.OnColorSelectedListener {
    public final MainActivity activity;

    public ColorPickerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorSelected(int color) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(activity.getString(R.string.key_primarycolor), color).apply();
        EventBus.getDefault().post("thmclr");
    }
}
