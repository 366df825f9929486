/*
 * Lists the readable audio files in AudioEditor.outputDir and lets the user act on each one
 * through a menu that opens on tap. onCreate connects the list view to a FileItemClickListener and
 * then starts a FileLoadTask. That task scans the directory on a background thread through
 * loadAudioFiles and hands the resulting array to a FileAdapter. The same array is kept in the
 * public files field, which the listener classes index by list position, so files and the adapter
 * must come from the same load. startFileLoad is called again by the delete and rename listeners
 * after they change the directory.
 */
package com.music.player.mp3player.white.cutter;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.common.util.AppUtils;
import lib.player.core.app.base.adapter.FileAdapter;
import app.media.StatusBarHelper;
import app.util.MediaUtils;

import com.facebook.ads.NativeAdLayout;
import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.AdActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_trimmed extends AdActivity {
    /**
     * Filled by loadAudioFiles on the load thread and read by the listeners by list position. It
     * stays null until a scan finds at least one entry, and it keeps its old value whenever a
     * later scan returns null.
     */
    public File[] files = null;
    public ListView fileList;
    public FileLoadTask loadTask;
    public SharedPreferences prefs;
    public StatusBarHelper tintManager;

    public Activity_trimmed() {
    }

    /**
     * Cancels an unfinished earlier load before starting a new one. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so an older, slower scan cannot replace the list shown
     * by a newer one.
     */
    public final void startFileLoad() {
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = new FileLoadTask();
        loadTask.execute();
    }

    /**
     * Runs on the FileLoadTask worker thread. Returns null when listFiles gives null (the
     * directory is missing or cannot be listed), when the directory is empty, or when an exception
     * is thrown. Otherwise it returns the filtered array, which is empty if no entry is a readable
     * audio file.
     */
    public static File[] loadAudioFiles(Activity_trimmed activity) {
        try {

            File[] allFiles = AudioEditor.outputDir.listFiles();
            if (allFiles != null && allFiles.length != 0) {
                // keep the readable audio files of the output directory
                List<File> list = new ArrayList<File>();
                for (File file : allFiles) {
                    file.toString();
                    if (file.canRead() && !file.isDirectory()
                            && MediaUtils.isAudioFile(file.getName()))
                        list.add(file);
                }
                // Assigning the field here keeps activity.files identical to the array that
                // onPostExecute gives the adapter, so list positions match indexes.
                return activity.files = list.toArray(new File[list.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration arg0) {
        super.onConfigurationChanged(arg0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // prefs is set before super.onCreate and is used later in this method for the theme
        // colours.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmed);
        try {
            // If the toolbar setup fails, the exception is printed and onCreate carries on.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The order of these labels fixes the index that FileActionDialogListener.onClick
        // receives: 0 play, 1 send, 2 ringtone, 3 rename, 4 delete, 5 tag editor.
        final String[] labels = new String[]{getString(R.string.play),
                getString(R.string.send), getString(R.string.ringtone),
                getString(R.string.rename), getString(R.string.delete),
                getString(R.string.editag)};

        fileList = findViewById(R.id.Listview_artist);
        fileList.setOnItemClickListener(new FileItemClickListener(this,
                labels));

        // fileList and its listener must be set before this call, because onPostExecute sets the
        // adapter and visibility on fileList.
        startFileLoad();
        NativeAdLayout nativaAdContainer = findViewById(R.id.native_ad_container);
        AppUtils.loadNativeAd(this, nativaAdContainer);
        try {
            // The translucent status bar, together with padding from the helper's top, right and
            // bottom insets on the content view, keeps the layout clear of the system bars. If the
            // helper is not created, tintManager stays null and the tint step below is skipped.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new StatusBarHelper(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            StatusBarHelper.SystemBarConfig config = tintManager
                    .config;
            View content = findViewById(android.R.id.content);
            content.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(),
                    config.getPixelInsetBottom());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // When no preference has been saved, both colours fall back to R.color.colortheme.
        int primaryColor = prefs.getInt(getString(R.string.key_primarycolor),
                ContextCompat.getColor(this, R.color.colortheme));
        int secondaryColor = prefs.getInt(
                getString(R.string.key_secondarycolor),
                ContextCompat.getColor(this, R.color.colortheme));

        // These colours are published through static fields of MyApplication, and the secondary
        // colour is fixed to white.
        MyApplication.primaryColor = primaryColor;
        MyApplication.secondaryColor = Color.WHITE;
        ColorDrawable cd = new ColorDrawable(primaryColor);
        getSupportActionBar().setBackgroundDrawable(cd);
        getSupportActionBar().setElevation(0);
        if (tintManager != null) {
            // The bar tint is the primary colour passed through AppUtils.darkenColor with a factor
            // of 0.2.
            double factor = 0.2;
            tintManager.setTintColor(AppUtils.darkenColor(primaryColor,
                    factor));
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still running so that its result is not delivered to a destroyed
        // activity.
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the file array off the main thread, then fills fileList on the main thread.
     */
    public class FileLoadTask extends AsyncTask<Object, Object, Object> {
        @Override
        public Object doInBackground(Object... arg0) {
            // A task that was cancelled before it started returns at once without scanning.
            if (isCancelled()) {
                return null;
            }
            return loadAudioFiles(Activity_trimmed.this);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            // null means there was no listing at all, so the list is hidden. An empty array still
            // gives a visible list with no rows.
            if (result == null) {
                fileList.setVisibility(ListView.INVISIBLE);
            } else {
                FileAdapter adapter = new FileAdapter(Activity_trimmed.this,
                        (File[]) result);
                fileList.setVisibility(ListView.VISIBLE);
                fileList.setAdapter(adapter);
            }
        }
    }

}
