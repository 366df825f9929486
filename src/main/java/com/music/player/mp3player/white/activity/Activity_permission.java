package com.music.player.mp3player.white.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for a special permission named by the int extra "what_permission": 2423 opens the
 * system's "modify system settings" screen for this app (needed to set a ringtone). It closes
 * when the user comes back.
 */
public class Activity_permission extends AppCompatActivity {

    public static final int WRITE_SETTINGS = 2423;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int what = getIntent().getIntExtra("what_permission", 0);
        if (what == WRITE_SETTINGS && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, WRITE_SETTINGS);
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
