package app.ui.preview;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.music.player.mp3player.white.audio.activ.Audio_prev_flt;

/**
 * Reads the album id of the previewed track
 **/

public class AlbumIdQueryHandler extends AsyncQueryHandler {
    public final com.music.player.mp3player.white.audio.activ.Audio_prev_flt activity;

    public AlbumIdQueryHandler(Audio_prev_flt activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor data) {
        // Only the first row is read; if there is no row or no album id column, albumId keeps its
        // previous value.
        if ((data != null) && data.moveToFirst()) {
            int albumIdColumn = data.getColumnIndex(
                    MediaStore.Audio.Media.ALBUM_ID);
            if (albumIdColumn >= 0) {
                activity.albumId = data.getLong(albumIdColumn);
            }
        }
        if (data != null) {
            data.close();
        }

        // Playback starts even when the query returned nothing, and only after the cursor is
        // closed.
        activity.startPlaybackService();
    }

}
