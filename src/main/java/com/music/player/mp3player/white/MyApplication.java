/*
 * Runs once per process before any activity, storing itself in instance and setting up the global
 * ImageLoader.
 */
package com.music.player.mp3player.white;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the theme colours the screens share and the interstitial state, and
 * initialises the image loader every list and player screen uses.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    public static MyApplication instance;

    // Set from the primary colour preference by the screen that applies the theme.
    public static int primaryColor;
    // Tint of thumbnails and play indicators in the lists.
    public static int secondaryColor;

    // Start time of the interstitial delay (MainActivity.onCreate).
    public long lastUpdateTime;
    // True once the interstitial has been shown in this process.
    public boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // ImageLoader must be initialised before any displayImage call, such as the one in
        // PlaylistTrackAdapter.bindView; doing it here covers every screen.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
