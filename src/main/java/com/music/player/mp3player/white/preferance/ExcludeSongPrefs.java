/*
 * Lets the user pick an integer threshold with a seek bar in a preference dialog and saves it as
 * an int preference on every drag. The field threshold is shared by the summary, the dialog view
 * and the seek bar callback. Android first calls onGetDefaultValue and onSetInitialValue to load
 * the value, then onCreateDialogView each time the dialog opens. onDialogClosed then refreshes the
 * summary.
 */
package com.music.player.mp3player.white.preferance;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.R;

public class ExcludeSongPrefs extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Label inside the dialog that shows the formatted value while dragging; it is null until
     * onCreateDialogView has run.
     */
    public TextView thresholdValueView;
    /**
     * Current value, kept in the range 0 to 300 by the seek bar.
     */
    public int threshold;

    public ExcludeSongPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary ;
        // Values up to 60 show with the seconds string, for example 45 gives "45 " plus that
        // string. Larger values, such as 120, are passed through formatMinutes and followed by the
        // minutes string.
        if(threshold<=60) {
            summary = threshold + " " + getContext().getString(R.string.seconds);
        } else {
            summary = formatMinutes(threshold) + " "+ getContext().getString(R.string.minutes);
        }
        return summary;
    }

    public final String formatMinutes(int threshold) {
        // Any exception from formatClock is printed and turned into an empty string, so a summary
        // or label never fails to draw.
        try {
            return String.valueOf(MediaStoreUtils.formatClock(getContext(),threshold));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public View onCreateDialogView() {
        View view = super.onCreateDialogView();
        thresholdValueView = view.findViewById(R.id.txt_threshold_val);
        // The label always goes through formatMinutes here, even for values of 60 or less.
        thresholdValueView.setText(formatMinutes(threshold));
        SeekBar seekBar = view.findViewById(R.id.pref_seek);
        seekBar.setOnSeekBarChangeListener(this);
        // The maximum is set before the progress so that a stored value above the default maximum
        // of 100 is not cut down.
        seekBar.setMax(300);
        seekBar.setProgress(threshold);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // refresh the summary with the current threshold
        notifyChanged();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute missing from the preference XML gives 100.
        return a.getInt(index, 100);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // If nothing is saved yet, getPersistedInt falls back to the field's current value, which
        // is 0 on a new instance.
        threshold = restoreValue ? this.getPersistedInt(this.threshold) : (Integer) defaultValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are saved; the setProgress call in onCreateDialogView does not write
        // anything back.
        if (fromUser) {
            threshold = progress;
            this.persistInt(threshold);
            thresholdValueView.setText(formatMinutes(progress));
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
