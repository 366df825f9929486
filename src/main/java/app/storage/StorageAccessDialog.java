/*
 * Shows a dialog the user cannot dismiss without choosing a button. OK starts the system picker
 * from the hosting activity, not from this fragment, so the activity's onActivityResult receives
 * the result. Cancel finishes the activity.
 */
package app.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.music.player.mp3player.white.R;

/**
 * Asks the user to grant the folder of a file that only the storage-access framework can write.
 * OK opens the system folder picker; the hosting activity receives the tree under request 818.
 * Cancel closes the hosting activity.
 */
public class StorageAccessDialog extends DialogFragment {

    /**
     * Request code the hosting activity must match when it handles the picked tree.
     */
    public static final int REQUEST_TREE = 818;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and touches outside the dialog do not dismiss it, so the user must pick a button.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_needed)
                .setMessage(R.string.sd_permi)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result goes to the activity's onActivityResult.
                        getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}
