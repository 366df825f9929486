/*
 * Fills the Audio_preview screen from the first row of an asynchronous MediaStore audio query: it
 * stores the track id, loads album art, enables the menu and sets the title text. Whatever the
 * cursor holds, even null or no rows, the cursor is closed and Audio_preview.onQueryFinished is
 * called last.
 */
package app.ui.preview;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import com.music.player.mp3player.white.audio.activ.Audio_preview;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Reads title, id and album art of the previewed track
 **/

public class PreviewQueryHandler extends AsyncQueryHandler {
    public final com.music.player.mp3player.white.audio.activ.Audio_preview preview;

    public PreviewQueryHandler(Audio_preview activity, ContentResolver cr) {
        super(cr);
        this.preview = activity;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor data) {
        if ((data != null) && data.moveToFirst()) {
            int titleColumn = data.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.ARTIST);
            int idColumn = data.getColumnIndex(MediaStore.Audio.Media._ID);

            int nameColumn = data.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int albumIdColumn = data.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);


            // Only a row with an id column sets trackId and enables the menu; the album art lookup
            // sits in its own try, so a failure there still leaves the menu enabled.
            if (idColumn >= 0) {
                preview.trackId = data.getLong(idColumn);
                try {
                    ImageLoader.getInstance()
                            .displayImage("content://media/external/audio/albumart/" + data.getLong(albumIdColumn),
                                    preview.albumArt);
                    preview.albumArt.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //setting up menu items
                preview.setMenuEnabled(true);
            }
            // The title column wins; DISPLAY_NAME is used only when there is no title column.
            if (titleColumn >= 0) {
                String track = data.getString(titleColumn);
                preview.titleView.setText(track);
                if (artistColumn >= 0) {
                    data.getString(artistColumn);
                }
            } else if (nameColumn >= 0) {
                String track = data.getString(nameColumn);
                preview.titleView.setText(track);
            }
        }
        if (data != null) {
            data.close();
        }
        // Runs after the cursor is closed, whether or not a row was found.
        Audio_preview.onQueryFinished(preview);
    }

}
