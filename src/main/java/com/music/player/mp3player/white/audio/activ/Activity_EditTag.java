/*
 * Edits the title, artist, album, track and year of one audio track, and saves them both to the
 * file and to its MediaStore row. onCreate reads the first id of the "items" extra, fills five
 * fields from MediaStore, keeps the file path in dataPath, and shows a warning when that path is
 * not local storage. It also tints the bars from saved colors and loads a native ad. The save menu
 * item resolves dataPath, hands a TrackInfo to SaveTagTask and updates the row whose path matches,
 * and the screen stays open afterwards.
 */
package com.music.player.mp3player.white.audio.activ;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.common.util.AppUtils;
import app.media.StatusBarHelper;
import app.media.TrackInfo;
import app.ui.preview.SaveTagTask;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.facebook.ads.NativeAdLayout;
import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.AdActivity;

public class Activity_EditTag extends AdActivity {

    public SharedPreferences prefs;
    public EditText albumField, artistField, titleField, trackField, yearField;
    public StatusBarHelper statusBarHelper;
    /**
     * Starts empty and stays empty if no row is read; saving then resolves and matches against
     * that empty value.
     */
    public String dataPath = "";
    /**
     * Only the first id is read.
     */
    public long[] itemIds;


    @Override

    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }


    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_edit);

        setTitle(getString(R.string.editag));


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = this.getIntent().getExtras();

        itemIds = extras.getLongArray("items");


        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);


        albumField = findViewById(R.id.edt_album);

        artistField = findViewById(R.id.edt_artist);

        titleField = findViewById(R.id.edt_title);

        trackField = findViewById(R.id.edt_track);

        yearField = findViewById(R.id.edt_year);


        Cursor trackCursor = null;

        try {

            // A missing or empty "items" array throws inside this try, so the fields stay blank
            // instead of the screen failing.
            if ((trackCursor = MediaStoreUtils.queryTrackDetails(Activity_EditTag.this, itemIds[0])) != null) {

                if (trackCursor.moveToFirst()) {

                    String album = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    albumField.setText(album);

                    String artist = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                    artistField.setText(artist);

                    String title = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                    titleField.setText(title);

                    String track = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.TRACK));

                    trackField.setText(track);

                    String year = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.YEAR));

                    yearField.setText(year);

                    String data = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    dataPath = data;


                    try {

                        // A path outside local storage gets a visible warning with the path
                        // appended; the fields stay editable and saving is still offered.
                        if (!MediaUtils.isLocalStoragePath(data)) {

                            TextView warningView = findViewById(R.id.txt_warning);

                            String mText = getString(R.string.movefiletosd) + "  (" + data + ")";

                            warningView.setText(mText);

                            warningView.setVisibility(View.VISIBLE);

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }


                }

                // The cursor is closed here on the normal path and in the catch on failure, so it
                // is not left open.
                trackCursor.close();

            }

        } catch (Exception e) {

            if (trackCursor != null) {

                trackCursor.close();

            }

            e.printStackTrace();

        }


        try {

            // The translucent status flag lets content draw behind the system bars. The padding
            // below uses the helper's insets so the content starts below the status bar and clears
            // the right and bottom bars.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            statusBarHelper = new StatusBarHelper(Activity_EditTag.this);

            statusBarHelper.setStatusBarTintEnabled(true);

            statusBarHelper.setNavigationBarTintEnabled(true);


            final StatusBarHelper.SystemBarConfig config = statusBarHelper.config;

            findViewById(android.R.id.content).setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());

        } catch (Exception e) {

            e.printStackTrace();

        }


        // Both colors fall back to colortheme when no saved value exists.
        int primaryColor = prefs.getInt(getString(R.string.key_primarycolor), this.getResources().getColor(R.color.colortheme));

        int secondaryColor = prefs.getInt(getString(R.string.key_secondarycolor), this.getResources().getColor(R.color.colortheme));

        MyApplication.primaryColor = primaryColor;

        MyApplication.secondaryColor = Color.WHITE;


        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);

        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        getSupportActionBar().setElevation(0);


        // statusBarHelper is null if its setup threw above, and then no tint is applied.
        if (statusBarHelper != null)

            statusBarHelper.setTintColor(AppUtils.darkenColor(primaryColor, 0.2));

        NativeAdLayout adContainer = findViewById(R.id.native_ad_container);

        AppUtils.loadNativeAd(Activity_EditTag.this, adContainer);

    }


    @Override

    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu supplies action_save, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.ac_tag_edit, menu);

        return true;

    }


    @Override

    public void onDestroy() {

        super.onDestroy();

    }


    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection

        switch (item.getItemId()) {


            case R.id.action_save:

                try {

                    // Album, artist and title must all be non-empty; otherwise only a toast is
                    // shown and nothing is written.
                    if ((albumField.getText().length() > 0 && (artistField.getText().length() > 0 && titleField.getText().length() > 0))) {

                        String oldpath = MediaStoreUtils.resolveTrackPath(Activity_EditTag.this, dataPath);


                        // Track and year are parsed before anything is written, so a non-numeric
                        // value such as "3a" throws here and the catch skips both the file write
                        // and the row update. A blank track becomes 0, and a year must have
                        // exactly four characters, so "99" becomes 0.
                        TrackInfo trackInfo = new TrackInfo(titleField.getText().toString(), artistField.getText().toString(), albumField.getText().toString(),

                                null, oldpath, -1L, Integer.parseInt((trackField.getText().toString().length() > 0) ? trackField.getText().toString() : "0"),

                                Integer.parseInt(((yearField.getText().toString().length() == 4) ? yearField.getText().toString() : "0")));


                        SaveTagTask saveTagTask = new SaveTagTask(this, trackInfo);

                        // The file is addressed by the resolved oldpath, the same string the row
                        // update below matches on.
                        saveTagTask.execute();


                        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;


                        final ContentValues values = new ContentValues();

                        values.put(MediaStore.Audio.Media.TITLE, (titleField.getText().toString().length() > 0) ? titleField.getText().toString() : " ");

                        values.put(MediaStore.Audio.Media.ARTIST, (artistField.getText().toString().length() > 0) ? artistField.getText().toString() : " ");

                        values.put(MediaStore.Audio.Media.ALBUM, (albumField.getText().toString().length() > 0) ? albumField.getText().toString() : " ");

                        // As in TrackInfo, only a year of exactly four characters is written
                        // here. A blank track or year leaves that column unchanged.
                        if (yearField.getText().toString().length() == 4)

                            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(yearField.getText().toString()));

                        if (trackField.getText().toString().length() > 0)

                            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(trackField.getText().toString()));

                        // The row is found by its DATA path equal to oldpath; if no row matches,
                        // nothing changes and no message is shown.
                        getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{oldpath});

                    } else {

                        Toast.makeText(Activity_EditTag.this, getString(R.string.fieldsempty), Toast.LENGTH_SHORT).show();

                    }

                } catch (Exception e) {

                    // Any failure, a bad number included, is only printed, and no toast tells the
                    // user.
                    e.printStackTrace();

                }

                return true;


            case android.R.id.home:

                // The up arrow enabled in onCreate closes the editor.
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

}
