/*
 * Handles the rename dialog's OK button. It builds a new name in AudioEditor.outputDir from the
 * typed text, keeping the original extension, and renames the file only if no file with that name
 * exists. On success it replaces the file's MediaStore row, sets the activity's result to the new
 * row's URI, asks the media scanner to scan the new path and reloads the list. If the target name
 * already exists, a failure toast appears and the file is left unchanged.
 */
package com.music.player.mp3player.white.cutter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import com.music.player.mp3player.white.R;

import app.media.FileNameUtils;

import java.io.File;

public class RenameClickListener implements DialogInterface.OnClickListener {
    public final FileActionDialogListener dialogListener;
    public final EditText nameField;
    public final File originalFile;

    public RenameClickListener(FileActionDialogListener dialogListener,
                        EditText nameField, File originalFile) {
        this.dialogListener = dialogListener;
        this.nameField = nameField;
        this.originalFile = originalFile;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // The emptiness test uses the untrimmed text. Input made only of spaces therefore passes,
        // trims to an empty base name, and becomes just the extension, for example ".mp3".
        if (nameField.getText().toString().length() > 0) {
            String newName = nameField.getText().toString().trim();
            // The file keeps its extension, whatever the case typed. For example, "  song "
            // becomes "song.mp3" for an MP3, and "Track.MP3" stays as it is.
            String extension = FileNameUtils.getExtension(originalFile.getName());
            if (extension != null && !newName.toLowerCase().endsWith("." + extension.toLowerCase())) {
                newName += "." + extension;
            }
            // The target always goes into the output directory, which is the directory every
            // listed file is loaded from.
            File target = new File(AudioEditor.outputDir, newName);

            if (!target.exists()) {
                boolean success = originalFile.renameTo(target);
                if (success) {
                    Toast.makeText(dialogListener.itemListener.activity, android.R.string.ok,
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(
                            "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(target));

                    long newFileSize = target.length();

                    // The row's title is the trimmed typed text without any appended extension,
                    // and the size is read from the renamed file.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA,
                            target.getAbsolutePath());
                    values.put(MediaStore.Audio.Media.TITLE, nameField.getText()
                            .toString().trim());
                    values.put(MediaStore.Audio.Media.SIZE, newFileSize);
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                    values.put(MediaStore.Audio.Media.ARTIST, "MP3 Cutter");

                    Uri uriNewFile = MediaStore.Audio.Media
                            .getContentUriForPath(target.getAbsolutePath());

                    // The old path's row goes, the new one takes its place.
                    dialogListener.itemListener.activity.getContentResolver().delete(uriNewFile,
                            MediaStore.MediaColumns.DATA + "=?", new String[]{originalFile.getAbsolutePath()});
                    Uri resultUri = dialogListener.itemListener.activity.getContentResolver()
                            .insert(uriNewFile, values);

                    // The activity's result carries the inserted row's URI, which is null if the
                    // insert returned none.
                    dialogListener.itemListener.activity.setResult(Activity.RESULT_OK, new Intent()
                            .setData(resultUri));
                    dialogListener.itemListener.activity
                            .sendBroadcast(intent);
                    dialogListener.itemListener.activity.startFileLoad();
                    dialog.dismiss();
                }

            } else {
                Toast.makeText(dialogListener.itemListener.activity, R.string.failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
        // The dialog closes in every case, including empty input and a failed renameTo; a failed
        // renameTo shows no message.
        dialog.dismiss();
    }
}
