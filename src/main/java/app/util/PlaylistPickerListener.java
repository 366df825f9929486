/*
 * Handles a tap in the playlist picker built by showPlaylistPicker. Row 0 opens a name dialog
 * whose OK button goes to PlaylistNameListener; any other row adds ids to the playlist whose id
 * sits at the same index in MediaStoreUtils.playlistIds. context must be an Activity, since the
 * name dialog inflates its layout through it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.music.player.mp3player.white.R;

public final class PlaylistPickerListener implements DialogInterface.OnClickListener {

    /**
     * context and ids are also read by PlaylistNameListener through its picker reference.
     */
    public final Context context;
    public final long[] ids;

    public PlaylistPickerListener(Context context, long[] ids){
        this.context = context;
        this.ids = ids;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        if (which == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyAlertDialogStyle);
            builder.setTitle(R.string.new_playlist);
            LayoutInflater inflater= ((Activity)context).getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.l_edittext, null);
            EditText editText = dialogLayout.findViewById(R.id.playlist_name);
            builder.setView(dialogLayout);

             builder.setPositiveButton(android.R.string.ok,new PlaylistNameListener(this,editText));

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog nameDialog = builder.create();

            nameDialog.show();

            // OK starts disabled and is enabled only while the field holds text; the button can be
            // looked up only after show.
            nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

            editText.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String playListName = s.toString();
                    int textID;

                    if(!playListName.equals(null) && !playListName.equals("")){
                        try {

                            nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                            // Typing the name of an existing playlist relabels OK as overwrite; -1
                            // from getPlaylistId is taken as no playlist with that name.
                            long playlistId = PlaylistQuery.getPlaylistId(context.getContentResolver(),
                                    playListName);

                            textID = playlistId == -1
                                    ? android.R.string.ok
                                    : R.string.overwrite;

                            nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(textID);

                        }
                        catch (Exception e){
                        e.printStackTrace();
                        }

                    }else{
                        // Clearing the field disables OK again.
                        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }
            });



        } else {
            // which indexes the same array the picker was built from, so playlistIds must not be
            // rebuilt while this dialog is open.
            PlaylistQuery.addTracksToPlaylist(context, ids, MediaStoreUtils.playlistIds[which]);

        }
    }



}
