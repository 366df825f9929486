package com.music.player.mp3player.white.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that show a native ad at the bottom (AppUtils.loadNativeAd).
 */
public class AdActivity extends AppCompatActivity {
}
