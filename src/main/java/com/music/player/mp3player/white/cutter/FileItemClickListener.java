/*
 * Opens the action menu for a file when its list row is tapped. The dialog is titled with the file
 * name, lists the given labels, and passes the chosen index and the row position to a
 * FileActionDialogListener.
 */
package com.music.player.mp3player.white.cutter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

public class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final Activity_trimmed activity;
    public final String[] labels;

    public FileItemClickListener(Activity_trimmed activity, String[] labels) {
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position,
                            long id) {
        // Nothing opens while no file array is loaded or the array is empty. Otherwise position is
        // used as an index into the same array the adapter shows.
        if (activity.files == null || activity.files.length < 1)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.files[position].getName());
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setItems(labels, new FileActionDialogListener(this, position));
        builder.create().show();
    }

}
