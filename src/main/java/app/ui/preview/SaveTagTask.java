/*
 * Saves edited tags from Activity_EditTag as an AsyncTask: onPreExecute pauses playback and shows
 * a non-cancelable loading dialog on the UI thread, doInBackground writes the tags off that
 * thread, and onPostExecute dismisses the dialog and clears the album art cache. The dialog field
 * is the state shared between the first and last steps.
 */
package app.ui.preview;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.media.TrackInfo;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.audio.activ.Activity_EditTag;

/**
 * Writes edited tags to the file in the background
 **/

public class SaveTagTask extends AsyncTask {

    public final app.media.TrackInfo tagInfo;
    public final com.music.player.mp3player.white.audio.activ.Activity_EditTag activity;
    public AlertDialog dialog;

    public SaveTagTask(Activity_EditTag activity, TrackInfo taginfo) {
        this.activity = activity;
        this.tagInfo = taginfo;
    }

    @Override
    public Object doInBackground(Object[] params) {
        try {
            // The success toast is posted through runOnUiThread because this code runs on a
            // background thread; a false result shows nothing, and any Exception or other
            // Throwable is printed, so the task still returns null and reaches onPostExecute.
            if (app.util.MediaUtils.writeTagsToFile(activity, tagInfo))
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.tageditsuccess
                                , Toast.LENGTH_SHORT).show();
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // The album art cache is cleared after every run, whether the write succeeded or not.
        try {
            MediaStoreUtils.clearAlbumArtCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        try {
            MediaStoreUtils.pausePlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, R.style.MyAlertDialogStyle);
        builder.setTitle(activity.getString(R.string.loading));
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }
}
