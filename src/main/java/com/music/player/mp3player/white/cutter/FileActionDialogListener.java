/*
 * Carries out the action picked from a file's menu, using the menu index and the list position
 * captured when the menu opened. Each case looks the file up in activity.files by that position,
 * so it acts on whatever the array holds at click time. Play and send act at once, and tag editing
 * opens another activity. Ringtone, rename and delete each open a second dialog, whose OK button
 * is handled by SetRingtoneClickListener, RenameClickListener or DeleteClickListener; those
 * listeners reach the activity and the position back through this object. The explicit dismiss at
 * the end is skipped only when rename returns early for a missing file.
 */
package com.music.player.mp3player.white.cutter;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.audio.activ.Activity_EditTag;

import java.io.File;
import java.util.ArrayList;

public class FileActionDialogListener implements DialogInterface.OnClickListener {
    public final FileItemClickListener itemListener;
    /**
     * Index into activity.files, taken from the tapped list row.
     */
    public final int position;

    public FileActionDialogListener(FileItemClickListener itemListener,
                             int position) {
        this.itemListener = itemListener;
        this.position = position;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // play
                Uri uri = FileProvider.getUriForFile(itemListener.activity,  "com.music.player.mp3player.white.provider",itemListener.activity.files[position]);
        Intent intent=new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The preview activity is named by a string built from the package name, so renaming that
        // class is not caught at compile time.
        intent.setComponent(new ComponentName(itemListener.activity.getPackageName(),
                itemListener.activity.getPackageName() + ".audio.activ.Audio_preview"));
        intent.setDataAndType(uri, "audio/*");
        itemListener.activity.startActivity(intent);
                break;
            case 1:
                // send
                ArrayList<String> sharedPaths = new ArrayList<String>();
                sharedPaths.add(itemListener.activity.files[position].getAbsolutePath());
                MediaStoreUtils.shareFiles(itemListener.activity, sharedPaths);
                break;

            case 2:
                // ringtone
                MediaStoreUtils.hasWriteSettingsPermission(itemListener.activity);
                // SetRingtoneClickListener checks the permission itself when OK is pressed; Cancel
                // only closes this confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        itemListener.activity);
                builder.setTitle(itemListener.activity
                        .getString(R.string.setasringtone));
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(android.R.string.ok,
                        new SetRingtoneClickListener(this));
                AlertDialog alert = builder.create();

                alert.show();

                break;
            case 3:
                // rename
                AlertDialog.Builder renameBuilder = new AlertDialog.Builder(
                        itemListener.activity, R.style.MyAlertDialogStyle);
                renameBuilder.setTitle(R.string.rename);
                // The text field comes from the inflated layout by the playlist_name id, and it is
                // prefilled with the current name, extension included.
                View layout = itemListener.activity.getLayoutInflater()
                        .inflate(R.layout.l_edittext, null);
                final EditText edittext = (EditText) layout
                        .findViewById(R.id.playlist_name);
                renameBuilder.setView(layout);
                final File file = itemListener.activity.files[position];
                // If the file has disappeared since the list was loaded, the action ends without
                // opening a rename dialog.
                if (!file.exists()) {
                    return;

                }
                try {
                    edittext.setText(file.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // RenameClickListener receives the field and the File captured here, not the
                // position, so a reload before OK does not change which file gets renamed.
                renameBuilder.setPositiveButton(itemListener.activity
                                .getString(R.string.rename),
                        new RenameClickListener(this, edittext, file));
                renameBuilder.setNegativeButton(itemListener.activity
                                .getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog renameDialog = renameBuilder.create();
                // Enables the rename button only while the field holds at least one character;
                // text made only of spaces counts as non-empty.
                edittext.addTextChangedListener(new TextWatcher() {

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String newText = s.toString();
                        if (newText == null || newText.equals("")) {
                            renameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(false);
                        } else {
                            renameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                // AlertDialog buttons exist only after show, so the initial disabling has to come
                // after it. The button therefore starts disabled even though the field holds the
                // current name, and stays so until the user edits the text.
                renameDialog.show();
                renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        false);

                break;
            case 4:
                // delete
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(
                        itemListener.activity);
                deleteBuilder.setTitle(itemListener.activity.getResources()
                        .getString(R.string.delete));
                // The message is built by filling the file name into the delete_desc format
                // string.
                deleteBuilder.setMessage(String.format(
                        itemListener.activity.getString(R.string.delete_desc),
                        itemListener.activity.files[position].getName()));
                deleteBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // DeleteClickListener reads files[position] in its constructor, that is, while
                // this confirmation is being built.
                deleteBuilder.setPositiveButton(itemListener.activity
                                .getResources().getString(android.R.string.ok),
                        new DeleteClickListener(this));
                deleteBuilder.create().show();
                break;

            case 5:
                // edit tag
                try {
                    Bundle bundle = new Bundle();
                    Context context = itemListener.activity;
                    // Looks up the MediaStore id for the file's path and passes only the first id,
                    // under the key "items", to the tag editor. Any exception during the lookup or
                    // the launch is printed, and no editor opens.
                    String[] paths = new String[]{itemListener.activity.files[position].getAbsolutePath()};
                    long[] listId = MediaStoreUtils.queryIdsByPaths(itemListener.activity, paths);
                    long[] list = new long[]{listId[0]};
                    bundle.putLongArray("items", list);
                    Intent editIntent = new Intent();
                    editIntent.setClass(context, Activity_EditTag.class);
                    editIntent.putExtras(bundle);
                    context.startActivity(editIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
        // Closes the action menu after play, send or tag editing, or after a second dialog has
        // been shown.
        dialog.dismiss();
    }

}
