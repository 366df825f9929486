/*
 * Shows the play queue in a themed screen once the music service is bound. onCreate binds through
 * MediaStoreUtils.bindMusicService, with this activity as the ServiceConnection, and keeps the
 * returned token. The QueueFragment is placed in container_body only after onServiceConnected
 * fires. The activity finishes if the service disconnects and unbinds with the saved token in
 * onDestroy. The status bar and action bar use the same colour setup as the art editor.
 */
package com.music.player.mp3player.white.audio.activ;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.common.util.AppUtils;
import app.media.StatusBarHelper;
import app.album.ui.QueueFragment;
import app.util.MediaStoreUtils;

import com.facebook.ads.NativeAdLayout;
import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.AdActivity;

public class Activity_queue extends AdActivity implements ServiceConnection {

    public StatusBarHelper systemBarManager;
    public SharedPreferences prefs ;

    /**
     * Token returned by the bind call and needed to unbind in onDestroy. It is null when the bind
     * gave nothing back.
     */
    public MediaStoreUtils.ServiceHandle serviceToken;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate; the colours below depend on them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_queue);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts the bind; the fragment is not shown until the connection callback arrives.
        serviceToken = MediaStoreUtils.bindMusicService(this, this);
        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarManager = new StatusBarHelper(this);
            systemBarManager.setStatusBarTintEnabled(true);
            systemBarManager.setNavigationBarTintEnabled(true);

            // keep the content clear of the translucent system bars
            StatusBarHelper.SystemBarConfig config = systemBarManager.config;
            View v = findViewById(android.R.id.content);
            v.setPadding(0,config.getPixelInsetTop(false),config.getPixelInsetRight(),config.getPixelInsetBottom() );
        } catch (Exception e) {

            e.printStackTrace();
        }
        final int colorBg = prefs.getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(this,R.color.colortheme));
        final int colorFg = prefs.getInt(getString(R.string.key_secondarycolor), ContextCompat.getColor(this,R.color.colortheme));
        MyApplication.primaryColor = colorBg;
        MyApplication.secondaryColor = Color.WHITE;

        ColorDrawable colorDrawable = new ColorDrawable(colorBg);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
        // Null when the system bar setup above threw before creating the helper.
        if (systemBarManager != null) {
            systemBarManager.setTintColor(AppUtils.darkenColor(colorBg, 0.2d));
        }

        NativeAdLayout layout=findViewById(R.id.native_ad_container);

        AppUtils.loadNativeAd(this,layout);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder obj) {


        try {
            // Uses replace rather than add, so a repeated connect callback swaps in a fresh
            // fragment instead of stacking a second one.
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(
                    R.id.container_body, new QueueFragment());
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The queue cannot work without the service, so losing the connection closes the screen.
        finish();
        return;
    }


    @Override
    public void onDestroy() {
        // Unbinds only when the bind returned a token; super.onDestroy runs afterwards.
        if (serviceToken != null) {
            MediaStoreUtils.unbindMusicService(serviceToken);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the activity; the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

}
