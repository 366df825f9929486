/*
 * Handles the OK button of the delete confirmation. It deletes the file captured when the dialog
 * was built. On success it asks the media scanner to rescan that path and reloads the activity's
 * list; on failure it shows a short failure toast.
 */
package com.music.player.mp3player.white.cutter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.music.player.mp3player.white.R;

import java.io.File;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final FileActionDialogListener dialogListener;
    public final File file;

    public DeleteClickListener(FileActionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
        // The file the confirmation names, taken when the dialog is built.
        this.file = dialogListener.itemListener.activity.files[dialogListener.position];
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // A reload of the list since the confirmation opened does not change the file.
        boolean deleted = file.delete();
        if (deleted) {
            // The scan broadcast for the now-missing path lets the media store drop that file. The
            // reload then rebuilds files and the adapter, so the positions of later rows shift.
            Intent intent = new Intent(
                    "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(file));
            dialogListener.itemListener.activity.sendBroadcast(intent);
            dialogListener.itemListener.activity.startFileLoad();
        } else {
            Toast.makeText(
                    dialogListener.itemListener.activity,
                    dialogListener.itemListener.activity.getString(R.string.failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
