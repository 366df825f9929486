/*
 * Runs an audio effects screen whose sliders, knobs and preset list all read from and write to a
 * playback service reached through a bound connection. onCreate builds the views and binds the
 * service. onServiceConnected stores the interface, resets the on/off switch and posts a delayed
 * sync task. The switch listener creates or releases the effects, rebuilds the preset names and
 * reloads every control from the service and the default shared preferences. refreshBandSeekBars
 * regenerates the band sliders and feeds the curve chart. Custom presets are kept in those
 * preferences as a JSON name list plus one JSON entry per preset, keyed by its name.
 */
package com.music.player.mp3player.white.audio.activ;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.common.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import app.ui.preview.EqualizerSyncRunnable;
import app.media.StatusBarHelper;
import app.util.MediaStoreUtils;
import media.playback.IMediaPlaybackService;

import com.facebook.ads.NativeAdLayout;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.AdActivity;
import com.music.player.mp3player.white.audio.equalizer.LineChartView;
import com.music.player.mp3player.white.widgets.VerticalSeekBar;
import com.music.player.mp3player.white.widgets.roundbtn;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as its own service connection, knob listener and item-selection listener, so this one
 * instance is handed to the binder helper and to each knob.
 */
public class EqualizerActivity extends AdActivity
		implements ServiceConnection, roundbtn.OnKnobChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Null until onServiceConnected and set back to null in onDestroy; several callbacks test it
	 * before use.
	 */
	public IMediaPlaybackService equalizerService = null;
	public AlertDialog presetDialog = null;
	public LinearLayout.LayoutParams seekbarLayoutParams;
	public LinearLayout seekbarLayout;
	public LineChartView lineChart;
	/**
	 * Chart points: one per band plus a fixed point of 50 at each end, all on the 0 to 100 slider
	 * scale.
	 */
	public float[] curvePoints;
	/**
	 * Width of the service's band level range (max minus min), used to convert between band levels
	 * and slider positions.
	 */
	public float levelRange;
	/**
	 * Number of built-in presets; names at indexes below it in presetNames are built-in and the
	 * rest are custom.
	 */
	public int presetCount = 0;
	/**
	 * Set when a band slider moves and cleared when the switch flips or the add-preset dialog
	 * opens; while set, back and home open the save dialog instead of leaving.
	 */
	public boolean userChanging = false;
	public StatusBarHelper tintManager;
	public AudioManager audioManager = null;
	public TextView presetLabel = null;
	public roundbtn bassKnob;
	public roundbtn volumeKnob;
	public roundbtn balanceKnob;
	public roundbtn virtualizerKnob;
	/**
	 * Mirrors the switch; refreshBandSeekBars and onPause read it.
	 */
	public boolean eqEnabled = false;
	public ArrayList<String> presetNames;
	public Vibrator vibrator;
	public View maskView;
	public SwitchCompat serviceToggle;
	public int bassLevel;
	public int virtualizerLevel;
	public ImageView addPresetButton;
	public MediaStoreUtils.ServiceHandle serviceHandle;
	/**
	 * elapsedRealtime of the last vibration, used for the 300 ms throttle in vibrateBriefly.
	 */
	public long lastVibrateTime = 0L;
	public SharedPreferences prefs;

	/**
	 * Knob values are read on a 0 to 100 scale. Values near either edge (below 2 or above 97), and
	 * for balance the exact centre, trigger a short vibration that vibrateBriefly rate-limits.
	 */
	@Override
	public void onKnobChanged(roundbtn rKnob, int value) {
		switch (rKnob.getId()) {
		case R.id.bass_knob:
			try {
				bassLevel = value;
				// The strength sent is ten times the knob value, so a knob at 50 sends 500.
				equalizerService.setBassBoostStrength((short) (value * 10));
				if (value < 2 || value > 97) {
					vibrateBriefly();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case R.id.volume_knob:
			try {
				// Scales the knob fraction to the stream's maximum index: with a maximum of 15,
				// value 50 gives 7.5, truncated to 7. Flags 0 means no system volume UI is shown.
				float fVolume = ((float) value / 100) * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (audioManager != null) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) fVolume, 0);
				}
				if (value < 2 || value > 97) {
					vibrateBriefly();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case R.id.virtualizer_knob:
			try {
				virtualizerLevel = value;
				if (equalizerService != null) {
					// Uses the same times-ten scale as bass, but gives no vibration.
					equalizerService.setVirtualizerStrength(value * 10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.balance_knob:
			try {
				// While casting, balance changes are ignored.
				if (equalizerService.isCasting()) {
					return;
				}
				if (value < 2 || value > 97 || value == 50) {
					vibrateBriefly();
				}
				// Only one channel is lowered. Value 25 gives left 1.0 and right 0.5, value 75
				// gives left 0.5 and right 1.0, and 50 restores both to full. The switch listener
				// inverts this mapping when it restores the knob.
				if (value < 50) {
					equalizerService.setVolume(1.0f, (float) (value) / 50 * 1.0f);
				} else if (value > 50) {
					equalizerService.setVolume((float) (100 - value) / 50 * 1.0f, 1.0f);
				} else {
					equalizerService.setVolume(1.0f, 1.0f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * A named set of band levels, one short per band in band order; Gson serializes these two
	 * fields when a custom preset is saved.
	 */
	public class Preset {
		public final String name;
		public final short[] bands;

		public Preset(String sName, short[] eqBands) {
			this.name = sName;
			this.bands = eqBands;
		}
	}

	/**
	 * Sends each stored level to the band with the same index. Any exception is caught and
	 * printed, so a failure partway leaves the earlier bands already set.
	 */
	public final void applyPreset(Preset oPreset) {
		try {
			// When isEqualizerUnavailable() is true, nothing is applied. Otherwise band i gets bands[i].
			if (equalizerService.isEqualizerUnavailable()) {
				return;
			}
			for (short i = 0; i < oPreset.bands.length; i++) {
				equalizerService.setBandLevel(i, oPreset.bands[i]);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the two knob levels, under bass_pref and virtu_pref. commit is synchronous, so
	 * the values are written before the caller continues.
	 */
	public final void savePreferences() {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Save the knob levels
			if (bassKnob != null) {
				editor.putInt("bass_pref", bassLevel);
			}
			if (virtualizerKnob != null) {
				editor.putInt("virtu_pref", virtualizerLevel);
			}
			editor.commit();
		}
	}

	/**
	 * Spinner positions are not in speed order: position 3, for example, sends speed index 4. A
	 * position above 6 leaves the index at 0. Nothing is sent before the service is connected.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (equalizerService != null) {
			// Map the spinner position to a speed index
			int newSpeedIndex = 0;
			switch (position) {
			case 0:
				newSpeedIndex = 0;
				break;
			case 1:
				newSpeedIndex = 5;
				break;
			case 2:
				newSpeedIndex = 3;
				break;
			case 3:
				newSpeedIndex = 4;
				break;
			case 4:
				newSpeedIndex = 2;
				break;
			case 5:
				newSpeedIndex = 6;
				break;
			case 6:
				newSpeedIndex = 1;
				break;

			}
			try {
				equalizerService.setPlaybackSpeed(newSpeedIndex);
			} catch (final Exception e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Rebuilds one vertical slider and one frequency label per band from the service's current
	 * levels, then redraws the curve. When the equalizer is off it only shows the clickable mask
	 * over the controls and leaves the existing sliders in place.
	 */
	public final void refreshBandSeekBars() {

		try {

			if (!eqEnabled) {
				maskView.setVisibility(View.VISIBLE);
				maskView.setClickable(true);
				return;
			}

			// Hiding the mask and making it non-clickable lets touches reach the sliders again.
			maskView.setVisibility(View.INVISIBLE);
			maskView.setClickable(false);
			// Old columns are removed first so that repeated calls, such as after each preset
			// change, do not stack duplicate sliders.
			seekbarLayout.removeAllViews();
			short nband = (short) equalizerService.getBandCount();
			if (curvePoints != null) {
				curvePoints = null;
			}
			curvePoints = new float[nband + 2];
			short minBandLevelRange = (short) equalizerService.getBandLevelRange()[0];
			short maxBandLevelRange = (short) equalizerService.getBandLevelRange()[1];
			// Example: a range of -1500 to 1500 gives 3000.
			levelRange = maxBandLevelRange - minBandLevelRange;
			curvePoints[0] = 50;
			curvePoints[nband + 1] = 50;
			for (short i = 0; i < nband; i++) {
				LinearLayout linearLayoutV = new LinearLayout(this);
				linearLayoutV.setGravity(android.view.Gravity.CENTER);
				linearLayoutV.setLayoutParams(seekbarLayoutParams);
				linearLayoutV.setOrientation(LinearLayout.VERTICAL);

				VerticalSeekBar seekbar = new VerticalSeekBar(this);
				seekbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
				seekbar.setSplitTrack(false);
				seekbar.setLayoutParams(seekbarLayoutParams);
				seekbar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.prog_eq));
				// The view id is the band index, starting at 0, not a resource id.
				seekbar.setId(i);
				seekbar.setThumb(ContextCompat.getDrawable(this, R.drawable.vert_thumb_sml));
				seekbar.setThumbOffset(0);
				seekbar.setMax(100);
				// Converts a level to a slider position as level / levelRange * 100 + 50. With
				// levelRange 3000, level 600 gives 20 + 50 = 70, and the minimum of -1500 gives 0.
				seekbar.setProgress(
						(int) ((((float) equalizerService.getBandLevel(i)) / levelRange * 100)) + 50);
				curvePoints[i + 1] = (int) ((((float) equalizerService.getBandLevel(i)) / levelRange
						* 100)) + 50;
				final short bandIndex = i;
				seekbar.seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						userChanging = true;
						try {
							// Inverse mapping: progress 70 gives 20 * 3000 / 100 = 600. The chart
							// value works out to the progress again, because the range cancels.
							equalizerService.setBandLevel(bandIndex,
									(short) (((float) (progress - 50)) * levelRange / 100));
							curvePoints[bandIndex + 1] =

									(int) (((float) (progress - 50)) * levelRange / 100 / levelRange * 100)
											+ 50;
							// Redrawing on each change keeps the curve in step with every drag.
							lineChart.setLine(curvePoints);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};

				linearLayoutV.addView(seekbar);

				TextView freqTextView = new TextView(this);
				freqTextView.setTextColor(Color.parseColor("#ffffff"));
				freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				freqTextView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
				freqTextView.setMinimumWidth(60);
				freqTextView.setShadowLayer(2, 0, 0, Color.parseColor("#69ecff"));

				// The centre frequency divided by 1000 is shown as it is, unless it exceeds 1000;
				// then the value divided by 1,000,000 is shown with K. For 60000 the label is 60,
				// and for 14000000 it is 14 K.
				if (equalizerService.getCenterFreq(i) / 1000 > 1000) {
					freqTextView.setText((equalizerService.getCenterFreq(i) / 1000000) + " K");
					linearLayoutV.addView(freqTextView);
				} else {
					freqTextView.setText((equalizerService.getCenterFreq(i) / 1000) + "");
					linearLayoutV.addView(freqTextView);

				}
				seekbarLayout.addView(linearLayoutV);

			}
			lineChart.setLine(curvePoints);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before any findViewById so the lookups below resolve.
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Set main activity layout
		setContentView(R.layout.activity_eq);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Setup action bar
		try {
			final Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setElevation(0);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT,
					android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
			// Places an inflated layout on the right of the toolbar as a custom view;
			// DISPLAY_SHOW_CUSTOM below is what makes it visible.
			actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.l_eq_switch, null), layoutParams);
			actionBar.setDisplayOptions(
					ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// Shared by every band column and slider; weight 1 splits the row equally among the bands.
		seekbarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		seekbarLayoutParams.weight = 1;
		seekbarLayoutParams.topMargin = 5;
		seekbarLayoutParams.bottomMargin = 5;
		seekbarLayoutParams.gravity = android.view.Gravity.CENTER;
		serviceToggle = findViewById(R.id.actionbar_service_toggle);
		vibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
		maskView = findViewById(R.id.mask);
		// Runs both for user taps and for the setChecked call in onServiceConnected. With no
		// service it returns before touching preferences. Otherwise it saves the state, creates or
		// releases the effects, rebuilds the preset list and selection, and then reloads the
		// sliders and knobs.
		serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
				userChanging = false;
				if (equalizerService == null) {
					return;
				}
				if (prefs != null) {
					prefs.edit().putBoolean("eqkey", b).apply();
				}
				if (!b) { // Save the knob levels when turning off
					savePreferences();
				}
				eqEnabled = b;

				try {
					if (equalizerService != null) {
						// The two orders mirror each other: create then enable when turning on,
						// and disable then release when turning off.
						if (b) {
							equalizerService.createEffects();
							equalizerService.setEffectsEnabled(b);
						} else {
							equalizerService.setEffectsEnabled(b);
							equalizerService.releaseEffects();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				// Built-in names are added first, so indexes below presetCount match the service's
				// own preset indexes. Custom names are appended only after the selection is
				// resolved. The preset dialog relies on this order for its delete icons and for
				// usePreset(n).
				presetNames.clear();
				try {
					presetCount = equalizerService.getPresetCount();

					for (int i = 0; i < presetCount; i++) {
						presetNames.add(equalizerService.getPresetName(((short) i)));
					}
					// Custom names come from the JSON list stored under preset_names; a missing or
					// unreadable entry yields an empty list.
					ArrayList<String> customNames = readStringList("preset_names");
					// The literal "null" means no selection, both here and wherever the selection
					// is written.
					String selected = prefs.getString("preset_selected", "null");
					presetLabel.setText(selected);

					if (!selected.equals("null") && presetNames.contains(selected)) {
						// the index only applies to the built-in presets
						equalizerService.usePreset(((short) presetNames.indexOf(selected)));
					} else if (!selected.equals("null") && customNames.contains(selected)) {
						// Loads the stored band levels for the custom name; applyPreset skips them
						// when the service reports the equalizer unavailable.
						applyPreset(AppUtils.loadPreset(prefs, selected));
					} else if (presetCount > 1) {
						// If it is missing, set the first one as the default
						equalizerService.usePreset(0);
						// Replaces the label text that showed "null" or an unknown name. With
						// exactly one built-in preset, none of the branches runs and the label
						// keeps the stored text.
						presetLabel.setText(presetNames.get(0));
					}
					presetNames.addAll(customNames);
				} catch (final Exception e) {
					e.printStackTrace();
				}

				// Runs after the preset is applied, so the sliders show its levels; when the
				// switch is off it only shows the mask.
				refreshBandSeekBars();
				bassKnob.knobListener = null; // Remove the knob listener temporarily while forcing the
												// knob to a value that is set by the saved preferences
				bassLevel = prefs.getInt("bass_pref", 0);
				if (bassLevel > 0) { // Restore the saved bass level
					bassKnob.setProgress(bassLevel);

					try {
						equalizerService.setBassBoostStrength((short) (bassLevel * 10));
					} catch (final Exception e) {
						e.printStackTrace();
					} catch (final Throwable e) {
						e.printStackTrace();
					}
				}

				bassKnob.knobListener = EqualizerActivity.this; // Reassign the knob listener

				virtualizerKnob.knobListener = null;
				virtualizerLevel = prefs.getInt("virtu_pref", 0);
				if (virtualizerLevel > 0) { // Restore the saved virtualizer level
					try {
						equalizerService.setVirtualizerStrength((short) (virtualizerLevel * 10));
						virtualizerKnob.setProgress(virtualizerLevel);
					} catch (final Exception e) {
						e.printStackTrace();
					} catch (final Throwable e) {
						e.printStackTrace();
					}
				}

				virtualizerKnob.knobListener = EqualizerActivity.this;

				// Set the balance knob from the current left/right levels
				balanceKnob.knobListener = null;
				if (equalizerService != null) {
					try {
						final float[] volumes = equalizerService.getVolume();
						// Inverse of the balance mapping in onKnobChanged: left 0.5 and right 1.0
						// give 100 - 25 = 75, while left 1.0 and right 0.5 give 25.
						if (volumes[0] == volumes[1]) {
							balanceKnob.setProgress(50);
						} else if (volumes[0] < volumes[1]) {
							balanceKnob.setProgress(100 - (int) (volumes[0] * 50));
						} else {
							balanceKnob.setProgress((int) (volumes[1] * 50));
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
				balanceKnob.knobListener = EqualizerActivity.this;

				// Set the volume knob to the current music volume
				volumeKnob.knobListener = null;
				try {
					// Example: a volume of 7 out of 15 gives 46.67, so the knob shows 46.
					final float streamVolumeNow = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					final float volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					volumeKnob.setProgress((int) ((streamVolumeNow / volumeMax) * 100));
				} catch (final Exception e) {
					e.printStackTrace();
				}
				volumeKnob.knobListener = EqualizerActivity.this;
			}
		});
		seekbarLayout = findViewById(R.id.layout_seekbar);
		lineChart = findViewById(R.id.linechart);
		bassKnob = (roundbtn) findViewById(R.id.bass_knob);
		virtualizerKnob = (roundbtn) findViewById(R.id.virtualizer_knob);

		balanceKnob = (roundbtn) findViewById(R.id.balance_knob);
		volumeKnob = (roundbtn) findViewById(R.id.volume_knob);
		if (bassKnob != null) {
			bassKnob.setVisibility(View.INVISIBLE);
			virtualizerKnob.setVisibility(View.INVISIBLE);
		}

		presetNames = new ArrayList<String>();

		presetLabel = findViewById(R.id.txt_preset);
		presetLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final LayoutInflater layoutInflater = getLayoutInflater();
				// Building the dialog in a posted runnable lets the click return first. The rows
				// are built from presetNames as it stands when the runnable runs.
				new Handler().post(new Runnable() {

					@Override
					public void run() {

						LinearLayout lt = new LinearLayout(EqualizerActivity.this);
						lt.setOrientation(LinearLayout.VERTICAL);
						for (int i = 0; i < presetNames.size(); i++) {
							LinearLayout linearsLayout = (LinearLayout) layoutInflater
									.inflate(R.layout.row_eq_spinner, null);
							TextView txt_title = linearsLayout.findViewById(R.id.txt_title);
							txt_title.setText(presetNames.get(i));
							txt_title.setClickable(true);
							// The row id is its index in presetNames, and both click handlers read
							// it back; the delete icon gets the same id.
							txt_title.setId(i);
							txt_title.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									int n = v.getId();
									presetLabel.setText(presetNames.get(n));
									// it's either built-in or custom
									if (readStringList("preset_names").contains(presetNames.get(n))) {
										Preset preset = AppUtils.loadPreset(prefs, presetNames.get(n));
										applyPreset(preset);
									} else {
										try {
											equalizerService.usePreset((short) n);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Saving the name lets the switch listener select it again the
									// next time the equalizer is turned on.
									prefs.edit().putString("preset_selected", presetNames.get(n)).apply();
									// Redraws the sliders so they show the levels just applied.
									refreshBandSeekBars();
									presetDialog.dismiss();
								}
							});

							ImageView img = linearsLayout.findViewById(R.id.img_delete);
							img.setId(i);
							// Only custom presets, which follow the built-in ones, get a visible
							// delete icon.
							if (i >= presetCount) {
								img.setVisibility(View.VISIBLE);
							} else {
								img.setVisibility(View.INVISIBLE);
							}

							img.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									int position = v.getId();
									// Removes the name from the stored list. If it was the current
									// selection, the selection is reset to "null", so the switch
									// listener later falls back to the first built-in preset.
									ArrayList list = readStringList("preset_names");
									list.remove(presetNames.get(position));
									writeStringList(EqualizerActivity.this, EqualizerActivity.this, "preset_names",
											list);
									if (prefs.getString("preset_selected", "null")
											.equals(presetNames.get(position))) {
										prefs.edit().putString("preset_selected", "null").apply();
									}
									presetNames.remove(presetNames.get(position));
									// Closing the dialog means it is rebuilt on next open, because
									// row ids after the removed entry would now be off by one.
									presetDialog.dismiss();

								}
							});
							lt.addView(linearsLayout);
						}

						AlertDialog.Builder dialog = new AlertDialog.Builder(EqualizerActivity.this);
						dialog.setTitle("");
						dialog.setCancelable(true);
						ScrollView sc = new ScrollView(EqualizerActivity.this);
						sc.addView(lt);
						dialog.setView(sc);
						dialog.setNegativeButton(getResources().getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.cancel();
									}
								});

						presetDialog = dialog.create();
						presetDialog.show();

					}
				});

			}
		});
		addPresetButton = findViewById(R.id.add_prest);
		addPresetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Clearing the flag first means that once back or home has opened this dialog, a
				// second press leaves the screen.
				userChanging = false;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(EqualizerActivity.this);
				alertDialog.setTitle(getString(R.string.preset_name));
				alertDialog.setCancelable(true);
				View vi = getLayoutInflater().inflate(R.layout.l_edittext, null);
				alertDialog.setView(vi);
				final EditText input = vi.findViewById(R.id.playlist_name);
				input.setTextColor(Color.WHITE);
				alertDialog.setNegativeButton(getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialog.setPositiveButton(getResources().getString(R.string.save),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int n) {
								final String customPresetName = input.getText().toString();
								Preset presetTemp = null;
								// The clash check covers built-in and custom names alike.
								if (presetNames.contains(customPresetName)) {
									Toast.makeText(EqualizerActivity.this, getString(R.string.already_avail),
											Toast.LENGTH_LONG).show();
								} else {
									ArrayList<String> list = readStringList("preset_names");
									list.add(customPresetName);

									writeStringList(EqualizerActivity.this, EqualizerActivity.this,
											"preset_names", list);
									presetNames.add(customPresetName);
									try {
										// Bands are captured only when isEqualizerUnavailable() is false, the
										// same condition applyPreset needs. Otherwise only the
										// name is stored and selected.
										if (!equalizerService.isEqualizerUnavailable()) {
											// Captures the service's current level for each band,
											// so the preset holds whatever the sliders last set.
											short[] bands = new short[equalizerService.getBandCount()];
											for (int i = 0; i < equalizerService.getBandCount(); i++) {
												bands[i] = (short) equalizerService.getBandLevel(i);
											}
											presetTemp = new Preset(customPresetName, bands);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (presetTemp != null) {
										// Store the preset as JSON under its own name
										Gson gson = new Gson();
										StringWriter writer = new StringWriter();
										try {
											gson.toJson(presetTemp, Preset.class, gson.newJsonWriter(writer));
										} catch (IOException e) {
											// The checked IOException is rethrown wrapped in JsonIOException.
											throw new JsonIOException(e);
										}
										String json = writer.toString();
										SharedPreferences.Editor editor = prefs.edit();
										// AppUtils.loadPreset later receives the same prefs and
										// this name to read the entry back.
										editor.putString(presetTemp.name, json);
										editor.apply();
									}
									// The new name becomes the selection even when only the name,
									// with no band levels, could be stored.
									prefs.edit()
											.putString(
													"preset_selected",
													customPresetName).apply();
									presetLabel.setText(customPresetName);
								}
								dialog.dismiss();
							}
						});
				alertDialog.create().show();
			}
		});

		// Set theme

		try {
			Window window = getWindow();
			// The translucent status bar lets the tint helper draw behind it, and the content
			// padding below keeps views clear of the system bars.
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			tintManager = new StatusBarHelper(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);
			StatusBarHelper.SystemBarConfig config = tintManager.config;
			findViewById(android.R.id.content).setPadding(0,
					config.getPixelInsetTop(false), config.getPixelInsetRight(),
					config.getPixelInsetBottom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reads the theme colour from preferences, falling back to the resource colour; the status
		// bar gets a copy darkened by 0.2.
		int themeColor = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(this, R.color.colortheme));
		ColorDrawable d = new ColorDrawable(themeColor);
		try {
			getSupportActionBar().setBackgroundDrawable(d);
			getSupportActionBar().setElevation(0);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (tintManager != null) {
			tintManager.setTintColor(AppUtils.darkenColor(themeColor, 0.2));
		}
		// The result arrives later in onServiceConnected. Until then equalizerService is null and
		// the switch listener does nothing.
		serviceHandle = MediaStoreUtils.bindMusicService(EqualizerActivity.this, this);
		AppUtils.loadNativeAd(this, (NativeAdLayout) findViewById(R.id.native_ad_container));

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		// The knob levels are read back only while the equalizer is on; saving them otherwise
		// would overwrite the stored levels with 0.
		if (eqEnabled) {
			savePreferences();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Unbinds first, then clears the reference so that any later callback's null check returns
		// early.
		MediaStoreUtils.unbindMusicService(serviceHandle);
		equalizerService = null;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Example: a call at 1000 ms following a vibration at 800 ms is dropped (200 < 300), while a
	 * call at 1100 ms goes through.
	 */
	public final void vibrateBriefly() {
		// Ignore calls that come within a short time of the last vibration
		long now = SystemClock.elapsedRealtime();
		long difference = now - lastVibrateTime;
		long buzzAmount = 300; // Minimum time between two vibrations in milliseconds
		if (difference < buzzAmount) {
			return;
		}
		lastVibrateTime = SystemClock.elapsedRealtime();

		// Vibrate the device for 10 milliseconds
		if (vibrator != null) {
			try {
				vibrator.vibrate(10L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeStringList(EqualizerActivity equalizerActivity, Context applicationContext,
			String string, ArrayList list) {
		// Writes through the activity's own prefs. An empty list stores null, which readStringList
		// turns back into an empty list.
		SharedPreferences.Editor editor = equalizerActivity.prefs.edit();
		JSONArray jArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			jArray.put(list.get(i));
		}
		if (!list.isEmpty()) {
			editor.putString(string, jArray.toString());
		} else {
			editor.putString(string, null);
		}
		editor.apply();
	}

	/**
	 * Returns a new list on every call, empty when the key is missing or the stored text is not a
	 * JSON array. Changes to it are kept only if they are passed to writeStringList.
	 */
	public final ArrayList<String> readStringList(String key) {
		String json = prefs.getString(key, null);
		ArrayList<String> urls = new ArrayList<String>();
		if (json != null) {
			try {
				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					// optString returns an element's string form instead of failing on non-string
					// entries.
					String url = a.optString(i);
					urls.add(url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();

		// Home behaves like the back key: unsaved slider changes first open the save dialog.
		if (itemId == android.R.id.home) {
			if (userChanging) {
				addPresetButton.performClick();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back only while slider changes are unsaved; otherwise the default handling
		// closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && userChanging) {
			addPresetButton.performClick();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		try {
			if (serviceToggle != null) {
				// Reset the switch
				serviceToggle.setChecked(false);
			}
			// The switch was reset before this assignment, so on a first connection its listener
			// exits early. The delayed runnable then receives this activity.
			equalizerService = IMediaPlaybackService.MediaPlaybackStub.asInterface(service);
			final Handler handler = new Handler();
			// Posts to a handler on the current thread with a 200 ms delay.
			handler.postDelayed(new EqualizerSyncRunnable(EqualizerActivity.this), 200L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Losing the service closes the screen, since every control here depends on it.
		finish();
	}
}
