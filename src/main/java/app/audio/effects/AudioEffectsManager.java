/*
 * Finds out which of four audio effects the device offers (bass boost, virtualizer, preset reverb
 * and equalizer) and creates one instance of each offered kind on the given audio session. Support
 * is decided once, from the platform's effect list. Each effect is then created in its own try
 * block, so one failure leaves the others in place. setEnabled switches every created effect on or
 * off and sends bass boost through enableBassBoost, which records in preferences the first
 * successful enable. releaseEffects frees the instances and resets them to null.
 */
package app.audio.effects;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

public class AudioEffectsManager {
    final public String tag = AudioEffectsManager.class.getSimpleName();

    /**
     * Each instance stays null when its kind is unsupported or its creation threw, and returns to
     * null after releaseEffects, so every use must null-check.
     */
    public Equalizer equalizer;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    public PresetReverb presetReverb;
    public final SharedPreferences preferences;

    /**
     * Set only after the equalizer was created; it stays null otherwise.
     */
    public EqualizerInfo equalizerInfo;
    /**
     * These flags reflect the platform's effect list, not whether creation succeeded, so a flag
     * can be true while its instance is null.
     */
    public boolean bassBoostSupported = false;
    public boolean virtualizerSupported = false;
    public boolean presetReverbSupported = false;
    public boolean equalizerSupported = false;

    public AudioEffectsManager(final int audioSessionId, final SharedPreferences audioPreferences) {
        preferences = audioPreferences;
        try {
            // If the query throws, all four flags stay false and the blocks below create no
            // effects.
            AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();

            for (AudioEffect.Descriptor effect : effects) {
                String name = effect.name;
                String typeString = effect.type.toString();

                // Matching is by effect type UUID, so several implementations of one type just set
                // the same flag again.
                if (effect.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                    bassBoostSupported = true;
                } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                    virtualizerSupported = true;
                } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                    presetReverbSupported = true;
                } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    equalizerSupported = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // If this throws, the constructor returns early and no effect is created.
            releaseEffects();
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            if (equalizerSupported) {
                // Integer.MAX_VALUE asks for the highest priority, so this instance should get
                // control of the session's equalizer over lower-priority users.
                equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
                // Built from the live equalizer; if that constructor throws, equalizerInfo stays
                // null.
                equalizerInfo = new EqualizerInfo(equalizer);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }

        try {
            if (bassBoostSupported) {
                bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }

        try {
            if (virtualizerSupported) {
                virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }

        try {
            if (presetReverbSupported) {
                presetReverb = new PresetReverb(Integer.MAX_VALUE, audioSessionId);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }


    }

    /**
     * All four releases share one try block, so an exception in one release stops the releases
     * after it. Nulling each field afterwards stops a second release and makes setEnabled skip
     * that effect.
     */
    public void releaseEffects() {
        try {
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }

            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }

            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }

            if (presetReverb != null) {
                presetReverb.release();
                presetReverb = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            if (equalizerSupported && equalizer != null) {
                equalizer.setEnabled(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }

        // Bass boost goes through enableBassBoost so that a successful enable is also recorded in
        // preferences.
        enableBassBoost(enabled);

        try {
            if (virtualizerSupported && virtualizer != null) {
                virtualizer.setEnabled(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }


        try {
            if (presetReverbSupported && presetReverb != null) {
                presetReverb.setEnabled(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * Changes bass boost only if it is supported and was created; every failure is printed and
     * swallowed.
     */
    public void enableBassBoost(boolean enabled) {
        try {
            if (bassBoostSupported && bassBoost != null) {
                // True only for an enable that returned SUCCESS; for example, setEnabled(false)
                // returning SUCCESS still gives false.
                boolean bassBoostCheck = bassBoost.setEnabled(enabled) == AudioEffect.SUCCESS && enabled;
                if (preferences != null && bassBoostCheck) {
                    // The flag is written once and never reset to false here, so it records
                    // whether enabling has ever succeeded.
                    if (!preferences.getBoolean("BASS_ENABLE_SUCCESS", false)) {
                        preferences.edit().putBoolean("BASS_ENABLE_SUCCESS", bassBoostCheck).apply();
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (final Throwable th) {
            th.printStackTrace();
        }
    }

}
