/*
 * Handles the OK button of the ringtone confirmation by making the chosen file the default
 * ringtone for incoming calls. It requires the write-settings permission. It then rewrites the
 * file's MediaStore row by deleting any row with the same path and inserting one flagged only as a
 * ringtone, and passes the new row's URI to RingtoneManager. A toast naming the file confirms
 * success.
 */
package com.music.player.mp3player.white.cutter;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.R;

import java.io.File;

public class SetRingtoneClickListener implements DialogInterface.OnClickListener {
    public final FileActionDialogListener dialogListener;

    public SetRingtoneClickListener(FileActionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // Without the permission the method returns at once, changes nothing and leaves the dialog
        // open.
        if (!MediaStoreUtils.hasWriteSettingsPermission(dialogListener.itemListener.activity)) {
            return;
        }

        // The file is read from activity.files by position at click time, so a reload since the
        // menu opened can change which file this is.
        final File sdfile = dialogListener.itemListener.activity.files[dialogListener.position];

        if (!sdfile.exists()) {
            dialog.dismiss();
            return;
        }

        // The new row gets the fixed title "ring" and the app's name as artist, whatever tags the
        // file itself carries.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, "ring");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.SIZE, sdfile.length());
        values.put(MediaStore.Audio.Media.ARTIST, dialogListener.itemListener.activity.getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media
                .getContentUriForPath(sdfile.getAbsolutePath());

        // Deleting the row for this path first means the insert below leaves only one row for the
        // file.
        dialogListener.itemListener.activity.getContentResolver().delete(
                uri,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{sdfile.getAbsolutePath()});
        Uri newUri = dialogListener.itemListener.activity.getContentResolver()
                .insert(uri, values);

        try {
            // This sets the default ringtone for incoming phone calls.
            RingtoneManager.setActualDefaultRingtoneUri(
                    dialogListener.itemListener.activity, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(
                    dialogListener.itemListener.activity,
                    String.format(dialogListener.itemListener.activity.getResources()
                            .getString(R.string.ringtone_set), sdfile.getName()),
                    Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
        }
    }
}
