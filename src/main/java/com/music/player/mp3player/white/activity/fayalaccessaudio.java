/*
 * Renames or deletes audio files chosen elsewhere, as a screen that acts as soon as it opens and
 * then closes itself. onCreate reads media ids, an operation code and optional paths from the
 * intent, turns them into selectedPaths and currentPath, and calls performOperation. Local paths
 * are handled with java.io.File; other paths need a granted storage tree and a DocumentFile, and
 * without one showErrorDialog shows StorageAccessDialog. When a tree result comes back OK,
 * onActivityResult saves the grant and runs the stored operation again. Deletion runs in
 * DeleteTask, which removes the matching MediaStore rows and posts "filedel"; a rename updates its
 * row and posts "fileren".
 */
package com.music.player.mp3player.white.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import org.greenrobot.eventbus.EventBus;
import app.media.FileNameUtils;
import app.storage.StorageAccessDialog;
import app.storage.StorageAccessHelper;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.R;

import java.io.File;
import java.util.ArrayList;

public class fayalaccessaudio extends AppCompatActivity {

    /**
     * The running delete. It is replaced each time the delete dialog is confirmed, and cancelled
     * in onDestroy if it has not finished.
     */
    public DeleteTask deleteTask;
    /**
     * MediaStore ids from the "items" extra, or looked up from the "paths" extra when that is
     * present; they feed the delete message and the queue removal.
     */
    public long[] itemIds;
    /**
     * The path that the delete case checks for access: the first selected path after onCreate, and
     * later the first path DeleteTask could not write.
     */
    public String currentPath;
    public StorageAccessHelper storageHelper;
    public ArrayList<String> selectedPaths;
    /**
     * The code from the "oprtn" extra, kept so onActivityResult can run the same operation again
     * once access is granted.
     */
    public int operation;


    /**
     * The context must be an Activity, since it is cast. The dialog is posted to the UI thread
     * because DeleteTask calls this from doInBackground.
     */
    public static void showErrorDialog(final Context context) {

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override

            public void run() {

                StorageAccessDialog errorDialog = new StorageAccessDialog();

                errorDialog.show(((Activity) context).getFragmentManager(), "");

            }

        });

    }


    public final void performOperation(int operation) {

        switch (operation) {


            case 501: // Rename File

                // Rename acts only on the first selected path, even when several were passed.
                String targetPath = selectedPaths.get(0);

                // A local path is renamed with plain File. Any other path needs both a granted
                // tree and a DocumentFile; without them the access dialog appears instead of the
                // rename dialog.
                if (MediaUtils.isLocalStoragePath(targetPath)) {

                    showRenameDialog(fayalaccessaudio.this, targetPath, false);

                } else if (storageHelper.isAccessGranted()) {

                    if (storageHelper.getDocumentFile(new File(targetPath)) != null) {

                        showRenameDialog(fayalaccessaudio.this, targetPath, true);

                    } else {

                        showErrorDialog(fayalaccessaudio.this);

                    }

                } else {

                    showErrorDialog(fayalaccessaudio.this);

                }

                break;


            case 502: // Delete File

                // Delete checks only currentPath here; the other selected paths are checked one at
                // a time inside DeleteTask.
                if (MediaUtils.isLocalStoragePath(currentPath)) {

                    showDeleteDialog(fayalaccessaudio.this);

                } else {

                    DocumentFile documentFile = getDocumentFile(currentPath);

                    if (documentFile == null) {

                        showErrorDialog(fayalaccessaudio.this);

                    } else {

                        showDeleteDialog(fayalaccessaudio.this);

                    }

                }

                break;

        }

    }


    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any result that is not OK, such as leaving the access dialog without choosing a tree,
        // closes the screen. An OK result with a null intent neither finishes the screen nor
        // retries.
        if (resultCode != RESULT_OK) {

            finish();

        }

        if (resultCode == RESULT_OK && intent != null) {

            if (requestCode == StorageAccessDialog.REQUEST_TREE) {

                Uri treeUri = intent.getData();

                // The tree is saved and its permission persisted before the retry, so
                // isAccessGranted and getDocumentFile can see it when performOperation runs again.
                storageHelper.saveTreeUri(intent);

                //Now persist the access permission.

                getContentResolver().takePersistableUriPermission(treeUri,

                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                performOperation(operation);

            }

        }

        super.onActivityResult(requestCode, resultCode, intent);

    }


    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fayalacess);

        // A touch anywhere on the root layout closes the screen. This is also the way out when
        // onCreate returns early without running an operation.
        findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                fayalaccessaudio.this.finish();

                return true;

            }

        });

        storageHelper = new StorageAccessHelper(fayalaccessaudio.this);

        Bundle extras = getIntent().getExtras();

        itemIds = extras.getLongArray("items");

        operation = extras.getInt("oprtn");

        // MediaUtils.launchPlayerWithPaths sends the paths themselves.
        if (extras.containsKey("paths")) {
            selectedPaths = extras.getStringArrayList("paths");
            // When paths are given, they stay as selectedPaths and the ids are looked up from
            // them, so the getFilePaths call below is skipped.
            itemIds = MediaStoreUtils.queryIdsByPaths(fayalaccessaudio.this, selectedPaths.toArray(new String[0]));
        }

        // Each early return below leaves the screen open with only its layout showing: no ids and
        // no paths, an empty id array, or ids that yield no paths.
        if (itemIds == null && selectedPaths == null)

            return;

        if (selectedPaths == null && itemIds.length < 1)

            return;

        if (selectedPaths == null)
            selectedPaths = MediaStoreUtils.getFilePaths(fayalaccessaudio.this, itemIds);

        if (selectedPaths == null)

            return;

        if (selectedPaths.size() < 1)

            return;

        currentPath = selectedPaths.get(0);


        performOperation(operation);

    }


    @Override

    public void onDestroy() {

        // Only an unfinished task is cancelled. cancel(true) may interrupt it, and doInBackground
        // checks isCancelled before each file.
        if (deleteTask != null) {

            if (deleteTask.getStatus() != AsyncTask.Status.FINISHED) {

                deleteTask.cancel(true);

                deleteTask = null;

            }

        }

        super.onDestroy();

    }


    public final DocumentFile getDocumentFile(String targetPath) {

        File file = new File(targetPath);

        return storageHelper.getDocumentFile(file);

    }


    public final void showDeleteDialog(Context context) {

        // The dialog is not cancelable, so it closes only through OK or Cancel, and Cancel
        // finishes the screen.
        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        deleteAlert.setTitle(getString(R.string.delete));
        // The message names the items from itemIds, not from selectedPaths.
        String sharedText =MediaStoreUtils.buildShareText(fayalaccessaudio.this, itemIds, false);

        String message = String.format(getString(R.string.delete_desc), sharedText);
        deleteAlert.setCancelable(false);
        deleteAlert.setMessage(message);

        deleteAlert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // A task still running from an earlier confirm is cancelled before the new one
                // starts, so two tasks do not walk the list at the same time.
                if (deleteTask != null) {

                    if (deleteTask.getStatus() != AsyncTask.Status.FINISHED) {

                        deleteTask.cancel(true);

                    }

                }

                deleteTask = new DeleteTask();

                deleteTask.execute();

            }

        });

        deleteAlert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                fayalaccessaudio.this.finish();

            }

        });

        deleteAlert.show();

    }


    public final void showRenameDialog(final Context context, final String targetPath, final boolean useDocumentFile) {

        AlertDialog.Builder renameAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        final EditText input = new EditText(context);
        String name = FileNameUtils.getFileName(targetPath);
        final String extension = FileNameUtils.getExtension(name);
        // The name is split at its last dot so only the base name is edited. If getExtension gives
        // "mp3" for "song.mp3", the field shows "song", and typing "tune" later yields "tune.mp3"
        // in the same folder.
        String fileName = (extension != null) ? name.substring(0, name.lastIndexOf(".")) : name;
        input.setText(fileName);
        renameAlert.setTitle(getString(R.string.rename));
        renameAlert.setView(input);
        renameAlert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();
                File file = new File(targetPath);
                if (useDocumentFile) {
                    // The extension is added back, so a rename keeps the file type; a typed
                    // "tune.x" becomes "tune.x.mp3".
                    String newTitle = (extension != null) ? newName + "." + extension : newName;
                    // This branch does not check for an existing name; the provider refuses it.
                    if (storageHelper.getDocumentFile(file).renameTo(newTitle))
                        onRenamed(targetPath, new File(file.getParent(), newTitle));
                } else {
                    newName = (extension != null) ? newName + "." + extension : newName;
                    File newFile = new File(file.getParent(), newName);
                    // An existing target is reported with a toast and left alone, and the screen
                    // still closes below.
                    if (newFile.exists()) {
                        Toast.makeText(context, R.string.already_avail, Toast.LENGTH_LONG).show();
                    } else if (file.renameTo(newFile)) {
                        onRenamed(targetPath, newFile);
                    }
                }
                // OK always closes the screen, whether the rename worked, failed or was refused.
                fayalaccessaudio.this.finish();
            }
        });

        renameAlert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                fayalaccessaudio.this.finish();
            }
        });
        renameAlert.show();
    }


    /**
     * Points the track's media-store row at the renamed file and tells the lists.
     */
    public final void onRenamed(String oldPath, File newFile) {
        ContentValues values = new ContentValues();
        // Only the path and file name columns change; the title column keeps its old value. Rows
        // are matched by the exact old path string.
        values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFile.getName());
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.MediaColumns.DATA + "=?", new String[]{oldPath});
        // Listeners on the default EventBus receive the plain string "fileren" as the event.
        EventBus.getDefault().post("fileren");
    }


    /**
     * Deletes the selected files one by one, then removes the MediaStore rows of the files that
     * were deleted.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A path is added only when its delete call returned true, and only these paths are named
         * in the row delete below, so a file that failed keeps its row.
         */
        public ArrayList<String> deletedPaths = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public Boolean doInBackground(Void... params) {

            // The ids leave the queue before any file is touched, so this happens even when no
            // file is deleted or the loop stops to ask for access.
            MediaStoreUtils.removeFromQueue(itemIds);

            boolean accessAsked = false;

            for (String selectedItemPath : selectedPaths) { // now try to delete the actual files

                // A cancelled task deletes no further files; the rows of those already deleted
                // are still removed below. It goes to onCancelled, not onPostExecute.
                if (isCancelled()) break;

                // The split matches performOperation: local paths use File, and other paths need a
                // granted tree and a DocumentFile.
                if (MediaUtils.isLocalStoragePath(selectedItemPath)) {

                    try {

                        File file = new File(selectedItemPath);

                        // Only a file that is really gone counts.
                        if (file.delete()) {
                            deletedPaths.add(selectedItemPath);
                        }

                    } catch (Exception e) {

                        // An exception skips only this file, and the loop moves on to the next
                        // one.
                        e.printStackTrace();

                    }

                } else if (storageHelper.isAccessGranted() && storageHelper.getDocumentFile(new File(selectedItemPath)) != null) {

                    try {

                        // The DocumentFile is looked up again here; the condition above has
                        // already checked that it is not null.
                        DocumentFile documentFile = storageHelper.getDocumentFile(new File(selectedItemPath));

                        if (documentFile.delete()) {
                            deletedPaths.add(selectedItemPath);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                } else {

                    // no write access to this file: ask for it and stop here
                    currentPath = selectedItemPath;

                    // Processing stops at the first file that cannot be written; the activity
                    // stays open for the access dialog, and the retry after 818 walks the list
                    // again. The rows of the files deleted so far are removed below.
                    showErrorDialog(fayalaccessaudio.this);

                    accessAsked = true;
                    break;

                }

            }

            // With nothing deleted, the row delete is skipped.
            if (!deletedPaths.isEmpty()) {

                // delete the rows of the deleted files
                StringBuilder selection = new StringBuilder();
                // One parameter per deleted path. For example, two deleted files give
                // "_data IN (?,?)".
                selection.append(MediaStore.Audio.Media.DATA + " IN (");
                for (int i = 0; i < deletedPaths.size(); i++) {
                    selection.append("?");
                    if (i < deletedPaths.size() - 1) {
                        selection.append(",");
                    }
                }
                selection.append(")");
                try {
                    // The selection arguments bind each path as a string, so quotes or commas in a
                    // path need no escaping. A failure here is printed and does not change the
                    // task result.
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(), deletedPaths.toArray(new String[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The result is true once the loop completes, even if nothing was counted. So
            // onPostExecute still posts "filedel" and finishes. After the access dialog it is
            // false, so the activity stays open for it.
            return !accessAsked;
        }


        @Override
        public void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);

            if (completed) {
                EventBus.getDefault().post("filedel");
                ContentResolver resolver = getContentResolver();
                Uri uri = Uri.parse("content://media");
                resolver.notifyChange(uri, null);
                fayalaccessaudio.this.finish();
            }
        }

    }

}
