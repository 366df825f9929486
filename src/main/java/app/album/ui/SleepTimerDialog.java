/*
 * Dialog that edits the sleep timer settings kept in the default SharedPreferences: an on/off
 * switch, a mode of minutes or tracks, and an amount picked on a seek bar. The bar runs from 0 to
 * 1000 and is scaled to 0..maxTimeout, which is 120 in minute mode and 50 in track mode, and the
 * label shows the amount with its unit. The switch writes "timeout_enabled" as soon as it changes,
 * but mode and amount are written only when OK is pressed with the timer on. maxTimeout is static,
 * so all instances share the current scale.
 */
package app.album.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.music.player.mp3player.white.R;

public class SleepTimerDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    public TextView valueText;
    public SharedPreferences prefs;
    /**
     * Working copies: basedOnTracks reaches preferences only through OK, timeoutEnabled only
     * through the switch listener.
     */
    public boolean basedOnTracks = false, timeoutEnabled = false;
    /**
     * Scale of the seek bar: 120 for minutes, 50 for tracks.
     */
    public static float maxTimeout = 120f;
    /**
     * Amount in minutes or tracks depending on basedOnTracks; a mode change keeps the number and
     * changes only the label's unit until the bar is dragged again.
     */
    public int timeout;
    public Button okButton;
    public SeekBar seekBar;
    public Animation flashAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogLayout = inflater.inflate(R.layout.pref_timepick, container, false);

        // A prefs instance assigned before the view is built is kept; otherwise the host
        // activity's default preferences are used.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        timeout = prefs.getInt("time_oute", 0);
        timeoutEnabled = prefs.getBoolean("timeout_enabled", false);

        flashAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flash);

        Button btnCancel = dialogLayout.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        RadioGroup modeGroup = dialogLayout.findViewById(R.id.radioGroup);
        basedOnTracks = prefs.getBoolean("timeout_based_track", false);
        // The checked-change listener is attached below, so the scale of the restored mode is set
        // here.
        maxTimeout = basedOnTracks ? 50f : 120f;
        if (basedOnTracks) {
            RadioButton radioButton = modeGroup.findViewById(R.id.radioButton_track);
            radioButton.setChecked(true);
        }

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.radioButton_tme) {
                    basedOnTracks = false;
                    maxTimeout = 120f;
                } else if (checkedButtonId == R.id.radioButton_track) {
                    basedOnTracks = true;
                    maxTimeout = 50f;
                }
                updateValueText();
            }
        });

        final SwitchCompat switchCompat = dialogLayout.findViewById(R.id.switch_compat);

        okButton = dialogLayout.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the timer off, OK saves nothing and flashes the switch instead, leaving the
                // dialog open.
                if (!timeoutEnabled) {
                    switchCompat.startAnimation(flashAnimation);
                    return;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("timeout_based_track", basedOnTracks);
                editor.putInt("time_oute", timeout);
                // commit writes synchronously, so the values are stored before the toast appears
                // and the dialog closes.
                editor.commit();

                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.sleep_timer) + " " + getActivity().getString(android.R.string.ok),
                        Toast.LENGTH_LONG).show();

                dismiss();
            }
        });

        // The initial state is set before the listener is attached, so restoring it neither writes
        // back to preferences nor changes the OK button's visibility.
        switchCompat.setChecked(timeoutEnabled);
        seekBar = dialogLayout.findViewById(R.id.circularseek);
        seekBar.setEnabled(timeoutEnabled);

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeoutEnabled = isChecked;
                seekBar.setEnabled(timeoutEnabled);
                // The toggle is persisted at once, whether or not OK is pressed later.
                prefs.edit().putBoolean("timeout_enabled", timeoutEnabled).commit();
                okButton.setVisibility(timeoutEnabled ? View.VISIBLE : View.GONE);
            }
        });

        valueText = dialogLayout.findViewById(R.id.mValueText);

        seekBar.setMax(1000);
        // Maps the saved amount onto the bar: 30 minutes gives 30 / 120 * 1000 = 250, and 25
        // tracks gives 25 / 50 * 1000 = 500. The listener is not attached yet, so timeout is left
        // as loaded.
        seekBar.setProgress((int) (timeout / maxTimeout * 1000f));
        seekBar.setOnSeekBarChangeListener(this);

        updateValueText();

        getDialog().setTitle(getString(R.string.sleep_timer));
        return dialogLayout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Only user drags change timeout; progress set from code is ignored.
        if (fromUser) {
            // Scales the bar position back by the current mode and truncates: 500 gives 60 minutes
            // or 25 tracks, while 3 gives 0.36, truncated to 0 and raised to the minimum of 1.
            timeout = (int) (value / 1000f * maxTimeout);
            if (timeout < 1) {
                timeout += 1;
            }
            updateValueText();
        }
    }

    /**
     * Builds a label such as "60 minutes" from timeout and the localized unit chosen by
     * basedOnTracks.
     */
    public final void updateValueText() {
        Resources res = getActivity().getResources();
        StringBuilder valueLabel = new StringBuilder();

        if (basedOnTracks) {
            valueLabel.append(timeout + " " + res.getString(R.string.tracks));
        } else {
            valueLabel.append(timeout + " " + res.getString(R.string.minutes));
        }
        valueText.setText(valueLabel.toString());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
