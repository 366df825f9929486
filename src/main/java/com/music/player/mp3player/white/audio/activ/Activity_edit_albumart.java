/*
 * Lets the user replace the album art of one track and writes the change back to the track and to
 * the media provider. onCreate takes the first id from the "items" extra, reads that track's row
 * to fill trackPath and albumId, shows the current art and wires a button that opens the image
 * picker with request code 19. onActivityResult turns the picked image into a file path and runs
 * an AsyncTask. In the background it passes the image to MediaUtils.writeTagsToFile, saves a
 * 600×600 PNG copy with saveAlbumArt and points the album's art row at it with updateAlbumArtPath.
 * On the main thread it then reloads the view and posts "artreplaced". Back and Up both finish
 * with RESULT_OK.
 */
package com.music.player.mp3player.white.audio.activ;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.common.util.AppUtils;
import app.media.AlbumArtUtils;
import app.media.StatusBarHelper;
import app.media.TrackInfo;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.facebook.ads.NativeAdLayout;
import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.AdActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Activity_edit_albumart extends AdActivity {

    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    public StatusBarHelper systemBarManager;

    public SharedPreferences prefs;
    public ImageLoader imageLoader;
    public ImageView albumArtView;
    /**
     * Id of the track being edited, taken from the first element of the "items" long array in the
     * starting intent.
     */
    public long songId;
    /**
     * Album id read from the track's row. updateAlbumArtPath, the art check and every image load
     * key on it, so all of them act on the whole album rather than on one track.
     */
    public long albumId;
    public String trackPath = "";

    /**
     * Acts only on request code 19, the picker started by the edit button. Other codes, cancelled
     * picks and results without data do nothing.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        System.out.println("working activity result");

        if (requestCode == 19) {
            if (resultCode == RESULT_OK
                    && null != data) {
                try {
                    // Resolves the picked content Uri to a file path. When no file exists at that
                    // path, a toast is shown and no task starts.
                    final String artFilePath = MediaUtils.getRealPathFromUri(this,
                            data.getData());
                    final File artFile = new File(artFilePath);
                    if (!artFile.exists()) {
                        Toast.makeText(this, getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // onPreExecute and onPostExecute run on the main thread and doInBackground
                    // runs off it, so the dialog is shown before any file or provider work and
                    // closed after it ends.
                    @SuppressLint("StaticFieldLeak")
                    final AsyncTask<Object, Object, Object> loadingTask = new AsyncTask<Object, Object, Object>() {

                        ProgressDialog progressDialog;

                        @Override
                        protected void onPostExecute(final Object result) {
                            progressDialog.cancel();
                            // Success is judged only by whether the album has art after the task,
                            // not by the task's result, which is always true.
                            if (!AlbumArtUtils.hasAlbumArt(Activity_edit_albumart.this, albumId)) {
                                Toast.makeText(Activity_edit_albumart.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                            }
                            // The art Uri string for this album does not change, so the memory
                            // cache is cleared first; otherwise the loader could show the old
                            // bitmap cached for the same key.
                            ImageLoader.getInstance().clearMemoryCache();
                            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, albumArtView);
                            // A plain string event on the default bus that other subscribers can
                            // use to reload art.
                            EventBus.getDefault().post("artreplaced");
                        }

                        @Override
                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(Activity_edit_albumart.this);
                            progressDialog.setTitle(getResources().getString(R.string.loading));
                            progressDialog.setMessage(getResources().getString(R.string.loading));
                            progressDialog.show();
                        }

                        @Override
                        protected Object doInBackground(Object... params) {
                            Object result = true;

                            final String fileName = artFilePath;

                            final File artFile = (fileName != null) ? new File(fileName)
                                    : null;

                            if (artFile != null) {
                                // Gives the tag writer the image file, the track path and the
                                // album id; the other arguments are null or 0.
                                final TrackInfo metadata = new TrackInfo(null, null, null, artFile,
                                        trackPath,
                                        albumId, 0, 0);

                                // Any error in the tag write is printed and swallowed, so the
                                // provider update below still runs on its own.
                                try {
                                    MediaUtils.writeTagsToFile(Activity_edit_albumart.this, metadata);

                                } catch (final Exception ignored) {
                                    ignored.printStackTrace();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // saveAlbumArt returns null when the image cannot be decoded
                                    // or written; the album's art row is then left as it was.
                                    final String grantedPath = saveAlbumArt(Activity_edit_albumart.this, fileName);
                                    if (grantedPath != null)
                                        updateAlbumArtPath(Activity_edit_albumart.this, grantedPath);

                                } catch (final Exception ignored) {
                                    ignored.printStackTrace();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }
                            return result;
                        }

                    };
                    loadingTask.execute();
                } catch (final Exception ignored) {
                    ignored.printStackTrace();
                    Toast.makeText(Activity_edit_albumart.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }

        }
    }


    /**
     * Decodes the image, centre-crops and scales it to 600×600, writes it as PNG into ".art_works"
     * under the external storage root, tells the media store about the new file and returns its
     * absolute path. Any exception is printed and yields null.
     */
    public static String saveAlbumArt(Activity_edit_albumart activity_edit_albumart, String fileName){
        File path = null;
        FileOutputStream fos = null;
        try {
            final Bitmap image = BitmapFactory.decodeFile(fileName);
            final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(
                    image, 600, 600);
            if (thumbnail == null) {
                return null;
            }
            // The result of mkdirs is not checked. If the folder cannot be created, opening the
            // stream below throws, and the catch returns null.
            final File root = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/.art_works");
            if (!root.exists()) {
                root.mkdirs();
            }
            // Names the file from the current time to the second. Two saves within the same second
            // get the same name, and the later one overwrites the earlier.
            final String formattedTrackName = new SimpleDateFormat(
                    "yyyyMMddHHmmss", Locale.getDefault())
                    .format(new Date());
            path = new File(root, formattedTrackName + ".png");
            fos = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 has no effect.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
            MediaStoreUtils.notifyFileAdded(activity_edit_albumart, path);

            return path.getAbsolutePath();

        } catch (final Exception ignored) {
            ignored.printStackTrace();
        } finally {
            // Runs on both the success return and the error path, so the stream is closed either
            // way.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * Deletes the album's current art row and then inserts a new row whose _data is the saved PNG
     * path, so the album ends up pointing at the new file. The insert's returned Uri is not used
     * for anything else.
     */
    public static void updateAlbumArtPath(Activity_edit_albumart activity_edit_albumart, String grantedPath){
        final ContentValues values = new ContentValues();
        final ContentResolver contentResolver = activity_edit_albumart.getContentResolver();

        final Uri localUri = ContentUris.withAppendedId(ALBUM_ART_URI,
                activity_edit_albumart.albumId);
        contentResolver.delete(localUri, null, null);
        values.put("album_id", activity_edit_albumart.albumId);
        values.put("_data", grantedPath);
        final Uri newUri = contentResolver.insert(ALBUM_ART_URI, values);
        final String newUriString = "new Uri "
                + newUri;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.activity_art);
        setTitle(getString(R.string.changeart));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Only the first id is used. A missing extra or an empty array throws here, and the
            // catch ends the activity.
            songId =(getIntent().getExtras()
                    .getLongArray("items"))[0];
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        albumArtView=findViewById(R.id.img_art);
        Button editArt=findViewById(R.id.btn_editart);
        editArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setDataAndType(pickIntent.getData(), "image/*");
                    startActivityForResult(pickIntent, 19);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Cursor c = null;
        try {
            // Queries the row for songId. Its DATA column gives the file path and its ALBUM_ID
            // column gives the album.
            c = MediaStoreUtils.queryTrackDetails(this, songId);
            if (c != null) {
                if (c.moveToFirst()) {

                    String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    try {
                        // When the track is not on local storage, shows a warning that includes
                        // the track's path.
                        if (!MediaUtils.isLocalStoragePath(path)){
                            TextView textView =findViewById(R.id.txt_warning);
                            textView.setText(getString(R.string.movefiletosd)+"  ("+path+")");
                            textView.setVisibility(View.VISIBLE);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // trackPath and albumId come from the same row. They keep "" and 0 when the
                    // cursor is empty.
                    trackPath = MediaStoreUtils.resolveTrackPath(this, path);
                    albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    imageLoader.displayImage("content://media/external/audio/albumart/"+albumId, albumArtView);
                }
                // Closes the cursor on the normal path; the catch below closes it when reading
                // fails.
                c.close();
            }
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            e.printStackTrace();
        }

        try {
            // Makes the status bar translucent, then pads the content view by the system bar
            // insets.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarManager = new StatusBarHelper(this);
            systemBarManager.setStatusBarTintEnabled(true);
            systemBarManager.setNavigationBarTintEnabled(true);

            // keep the content clear of the translucent system bars
            StatusBarHelper.SystemBarConfig config = systemBarManager.config;
            View v = findViewById(android.R.id.content);
            v.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The primary colour comes from preferences, falling back to the colortheme resource. It
        // fills the action bar and, darkened by 0.2, the system bar tint. It is also stored in
        // MyApplication's static fields, where other code can read it.
        final int colorBg = prefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
        final int colorFg = prefs.getInt(getString(R.string.key_secondarycolor), getResources().getColor(R.color.colortheme));
        MyApplication.primaryColor = colorBg;
        MyApplication.secondaryColor = Color.WHITE;

        ColorDrawable colorDrawable = new ColorDrawable(colorBg);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0);
        // The helper is null when the setup above threw before creating it.
        if (systemBarManager != null) {
            systemBarManager.setTintColor(AppUtils.darkenColor(colorBg, 0.2d));
        }

        NativeAdLayout layout=findViewById(R.id.native_ad_container);

        // Fills the native_ad_container view through AppUtils.
        AppUtils.loadNativeAd(this, layout);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_OK with a "result" extra and finishes, whether or not the art was
        // changed. The key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", "hihi");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here; it ends the screen the same way Back does.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", "hihi");
        setResult(RESULT_OK, resultIntent);
        finish();
        return true;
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
