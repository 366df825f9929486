package app.storage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Write access through the storage-access framework to a volume that java.io cannot write: the
 * tree the user granted (request 818) is kept in the preferences, and files are found in it by
 * their path below the volume root (/storage/VOLUME/...).
 */
public class StorageAccessHelper {

    private static final String treeUriKey = "sd_tree_uri";

    private final Activity activity;
    private final SharedPreferences prefs;

    public StorageAccessHelper(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void saveTreeUri(Intent intent) {
        prefs.edit().putString(treeUriKey, intent.getData().toString()).apply();
    }

    public boolean isAccessGranted() {
        return prefs.getString(treeUriKey, null) != null;
    }

    public DocumentFile getDocumentFile(File file) {
        String tree = prefs.getString(treeUriKey, null);
        if (tree == null) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(activity, Uri.parse(tree));
        String[] parts = file.getAbsolutePath().split("/");
        // parts: "", "storage", VOLUME, then the path inside the volume
        for (int i = 3; i < parts.length && document != null; i++) {
            document = document.findFile(parts[i]);
        }
        return parts.length > 3 ? document : null;
    }
}
