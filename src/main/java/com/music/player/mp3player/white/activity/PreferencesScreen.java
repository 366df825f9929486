package com.music.player.mp3player.white.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.music.player.mp3player.white.R;

/**
 * Holds the settings screen that the drawer shows in MainActivity's container.
 */
public class PreferencesScreen {

    /**
     * The settings (res/xml/preferences), stored in the default preferences where the code reads
     * them.
     */
    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
