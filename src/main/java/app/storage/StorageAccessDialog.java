package app.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.music.player.mp3player.white.R;

/**
 * Tells the user that the file lies where the app may write only with granted access, and opens
 * the system's folder picker; the activity gets the tree as result 818.
 */
public class StorageAccessDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_needed)
                .setMessage(R.string.sd_permi)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 818);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
