/*
 * Tests EqualizerActivity against the MediaPlaybackService that PlayerHost starts. setUp registers
 * equalizer, bass boost and virtualizer descriptors so that createEffects can build all three,
 * then opens and plays the PlayerHost tracks. It gives the equalizer a -1500..1500 level range,
 * rebuilds EqualizerInfo from it and sets every band to 0. The tests then work the switch, the
 * bands, the knobs and the preset dialog. They check the service's effects, the binder, and the
 * preferences "eqkey", "bass_pref", "virtu_pref" and the saved preset JSON.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.audio.effects.EqualizerInfo;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;
import com.music.player.mp3player.white.widgets.VerticalSeekBar;
import media.playback.IMediaPlaybackService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class EqualizerScreenTest {
    IMediaPlaybackService binder;
    MediaPlaybackService service;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The descriptors must exist before createEffects, or the shadow has no effect of these
        // types to hand out.
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
                AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, type.toString(), ""));
        }
        PlayerHost.start();
        binder = PlayerHost.binder;
        service = PlayerHost.service;
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        binder.open(PlayerHost.ids, 0);
        binder.play();
        // Robolectric's equalizer has no level range, and answers a band level only once it was set
        binder.createEffects();
        service.effects.equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        // EqualizerInfo is built from the equalizer only after the level range has been set on it.
        service.equalizerInfo = new EqualizerInfo(service.effects.equalizer);
        // Writing 0 to each band makes every later getBandLevel call return a value.
        for (short band = 0; band < binder.getBandCount(); band++) {
            binder.setBandLevel(band, (short) 0);
        }
    }

    ActivityController<EqualizerActivity> open() {
        // Runs setup and then lets the activity's posted work run before the views are inspected.
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        PlayerHost.idle(300);
        return controller;
    }

    @Test
    public void theSwitchBandsAndKnobsDriveTheServiceEffects() throws Exception {
        EqualizerActivity eq = open().get();
        // With "eqkey" unset, the switch starts off and the mask view covers the controls.
        assertFalse(eq.serviceToggle.isChecked());
        assertEquals(View.VISIBLE, eq.maskView.getVisibility());
        eq.serviceToggle.setChecked(true);
        assertTrue(prefs.getBoolean("eqkey", false));
        assertTrue(service.effects.equalizer.getEnabled());
        assertEquals(View.INVISIBLE, eq.maskView.getVisibility());
        assertEquals(binder.getBandCount(), eq.seekbarLayout.getChildCount());

        // band 2 dragged to 70 of 100: +20 % of the level range, and the curve follows
        PlayerHost.idle(100);
        // The second child of seekbarLayout holds band 1, and its first child is the bar. A touch
        // at 30 % of the height from the top gives progress 70. That is 20 above the middle of 50,
        // so the level is 20 % of the 3000-wide range: (short)(20 × 3000 / 100) = 600. The chart
        // point for band 1 is at index 2.
        VerticalSeekBar band = (VerticalSeekBar) ((ViewGroup) eq.seekbarLayout.getChildAt(1)).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        band.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, band.getHeight() * 0.3f, 0));
        int[] range = binder.getBandLevelRange();
        assertEquals(70, band.getProgress());
        assertEquals((short) (20f * (range[1] - range[0]) / 100), service.effects.equalizer.getBandLevel((short) 1));
        assertEquals(70f, eq.lineChart.values[2], 0.5f);
        assertTrue(eq.userChanging);

        // knobs: bass and virtualizer strengths are 10 x the knob, balance lowers one side
        eq.bassKnob.setProgress(40);
        eq.virtualizerKnob.setProgress(25);
        eq.balanceKnob.setProgress(25);
        assertEquals(400, service.effects.bassBoost.getRoundedStrength());
        assertEquals(250, service.effects.virtualizer.getRoundedStrength());
        assertEquals(0.5f, binder.getVolume()[1], 0.01f);

        // Switching off stores "eqkey" false and keeps the knob positions 40 and 25. The binder
        // then reports the equalizer as unavailable, and the mask is shown again.
        eq.serviceToggle.setChecked(false);
        assertFalse(prefs.getBoolean("eqkey", true));
        assertEquals(40, prefs.getInt("bass_pref", 0));
        assertEquals(25, prefs.getInt("virtu_pref", 0));
        assertTrue(binder.isEqualizerUnavailable());
        assertEquals(View.VISIBLE, eq.maskView.getVisibility());
    }

    @Test
    public void aCustomPresetIsSavedAsJsonAndChosenAgainAfterReopening() throws Exception {
        // Committed synchronously before open(), so the switch starts on.
        prefs.edit().putBoolean("eqkey", true).commit();
        ActivityController<EqualizerActivity> controller = open();
        EqualizerActivity eq = controller.get();
        assertTrue(eq.serviceToggle.isChecked());
        int builtIn = binder.getPresetCount();
        assertEquals(builtIn, eq.presetNames.size());
        // Band 0 is set to 300 before saving, so bands[0] in the stored JSON is 300.
        binder.setBandLevel((short) 0, (short) 300);

        savePreset(eq, "mine");
        JSONObject json = new JSONObject(prefs.getString("mine", null));
        assertEquals("mine", json.getString("name"));
        assertEquals(300, json.getJSONArray("bands").getInt(0));
        assertEquals("mine", prefs.getString("preset_selected", null));
        // Saving the same name again only shows the already_avail toast, and the list stays at
        // builtIn + 1 names.
        savePreset(eq, "mine");
        assertEquals(eq.getString(R.string.already_avail), ShadowToast.getTextOfLatestToast());
        assertEquals(builtIn + 1, eq.presetNames.size());
        controller.pause().stop().destroy();

        // reopened: the selection is applied again, and the dialog lists it for choosing
        binder.setBandLevel((short) 0, (short) 0);
        eq = open().get();
        assertEquals("mine", eq.presetLabel.getText().toString());
        assertEquals(300, binder.getBandLevel(0));
        binder.setBandLevel((short) 0, (short) 0);
        eq.presetLabel.performClick();
        PlayerHost.idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's entry for the custom preset has the view id builtIn, since it follows the
        // built-in presets. Choosing it sets band 0 back to 300.
        dialog.findViewById(builtIn).performClick();
        assertEquals(300, binder.getBandLevel(0));
    }

    /**
     * Opens the add dialog, types the name into its playlist_name field and confirms, then lets
     * the save finish.
     */
    void savePreset(EqualizerActivity eq, String name) {
        eq.addPresetButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerHost.idle(10);
    }
}
