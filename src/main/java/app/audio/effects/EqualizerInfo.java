/*
 * Reads an equalizer's band level range into an int array, along with its band and preset counts.
 * If the equalizer is null or a call throws, the defaults of 5 bands and 10 presets are kept.
 */
package app.audio.effects;

import android.media.audiofx.Equalizer;

public class EqualizerInfo {
    /**
     * Stays null when the equalizer is null or getBandLevelRange throws.
     */
    public int[] levelRange;

    public int bandCount = 5;
    public int presetCount = 10;


    public EqualizerInfo(Equalizer equalizer) {
        if (equalizer != null) {
            try {
                short[] range = equalizer.getBandLevelRange();
                levelRange = new int[range.length];
                for (int i = 0; i < range.length; i++) {
                    levelRange[i] = (int) range[i];
                }
                bandCount = equalizer.getNumberOfBands();
                presetCount = equalizer.getNumberOfPresets();
                final int lowEq = levelRange[0];
                final int highEq = levelRange[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
