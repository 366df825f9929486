/*
 * Stores the picked tree URI as a string in the default preferences and reads it back.
 * isAccessGranted checks it against the app's persisted grants. getDocumentFile maps a File path
 * onto that tree by comparing it with the tree's root on disk and then walking the tree one name
 * at a time. saveTreeUri must run with the picker's result before the other methods can return
 * anything.
 */
package app.storage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Keeps the storage-access tree the user granted (request 818) and finds files under it as
 * DocumentFiles, for folders that java.io.File can not write.
 */
public class StorageAccessHelper {

    public static final String KEY_TREE_URI = "storage_tree_uri";

    public final Activity activity;
    public final SharedPreferences prefs;

    public StorageAccessHelper(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void saveTreeUri(Intent intent) {
        // A missing intent or URI leaves any earlier saved tree in place.
        if (intent != null && intent.getData() != null)
            prefs.edit().putString(KEY_TREE_URI, intent.getData().toString()).apply();
    }

    public Uri getTreeUri() {
        String uri = prefs.getString(KEY_TREE_URI, null);
        // Null when no tree was ever saved.
        return uri == null ? null : Uri.parse(uri);
    }

    /** True while the saved tree still holds a persisted write grant. */
    public boolean isAccessGranted() {
        Uri treeUri = getTreeUri();
        if (treeUri == null)
            return false;
        // A saved URI without a persisted write grant counts as not granted.
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isWritePermission())
                return true;
        }
        return false;
    }

    /**
     * Walks the granted tree down to the file. The tree's document id is "volume:folder" (primary
     * is the internal storage, any other volume lies under /storage). Null when no tree is saved,
     * the file lies outside it or is not found.
     */
    public DocumentFile getDocumentFile(File file) {
        Uri treeUri = getTreeUri();
        if (treeUri == null || file == null)
            return null;
        try {
            // The limit of 2 keeps any later colon inside the folder part.
            String[] treeId = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
            // Example: if external storage is /storage/emulated/0, tree id "primary:Music" gives
            // base /storage/emulated/0/Music.
            String volumeRoot = "primary".equals(treeId[0])
                    ? Environment.getExternalStorageDirectory().getAbsolutePath()
                    : new File(Build.VERSION.SDK_INT >= 30 ? Environment.getStorageDirectory() : new File("/storage"), treeId[0]).getAbsolutePath();
            // An empty or missing folder part means the tree is the whole volume.
            String base = (treeId.length > 1 && treeId[1].length() > 0) ? volumeRoot + "/" + treeId[1] : volumeRoot;
            String path = file.getAbsolutePath();
            // The trailing slash stops a sibling such as Music2 from matching base Music, and it
            // rejects the base folder itself.
            if (!path.startsWith(base + "/"))
                return null;
            DocumentFile document = DocumentFile.fromTreeUri(activity, treeUri);
            // With base /storage/emulated/0/Music, the file /storage/emulated/0/Music/Rock/a.mp3
            // walks "Rock" and then "a.mp3".
            for (String name : path.substring(base.length() + 1).split("/")) {
                // A missing folder ends the walk. If only the last name is missing, findFile gives
                // null and that is returned.
                if (document == null)
                    return null;
                document = document.findFile(name);
            }
            return document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
