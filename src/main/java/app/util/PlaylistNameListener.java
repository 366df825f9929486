/*
 * Handles the OK button of the new-playlist name dialog: it creates a playlist with the typed
 * name, adds the picker's track ids to it, then closes the dialog.
 */
package app.util;

import android.content.DialogInterface;
import android.widget.EditText;

public class PlaylistNameListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final PlaylistPickerListener picker;

    public PlaylistNameListener(PlaylistPickerListener picker,EditText input){
        this.picker = picker;
        this.input = input;
    }
   @Override
    public void onClick(final DialogInterface dialog, int which) {


        String playlistName = input.getText().toString();
        // The id returned by createPlaylist goes straight into addTracksToPlaylist.
        long playlistId = PlaylistQuery.createPlaylist(this.picker.context.getContentResolver(),
                playlistName);

        PlaylistQuery.addTracksToPlaylist(this.picker.context, this.picker.ids, playlistId);

        dialog.dismiss();


    }
}
