package com.music.player.mp3player.white.cutter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.music.player.mp3player.white.R;

import java.io.File;

/**
 * Deletes the chosen file once the user confirms.
 */
public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final FileActionDialogListener dialogListener;

    public DeleteClickListener(FileActionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // Reads activity.files at the stored position at click time. The list must not have been
        // reloaded since the menu opened.
        final File file = dialogListener.itemListener.activity.files[dialogListener.position];
        boolean deleted = file.delete();
        if (deleted) {
            // Scanning the removed path lets the media scanner drop its entry. The list is then
            // reloaded from disk.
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
