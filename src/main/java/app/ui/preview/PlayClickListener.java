/*
 * Moves the previewed track into regular playback: on tap it plays that single track, stops the
 * preview, opens MainActivity and closes the preview screen.
 */
package app.ui.preview;

import android.content.Intent;
import android.view.View;

import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.audio.activ.Audio_preview;

/*
 *  For Playing the  current song
 */
public class PlayClickListener implements View.OnClickListener {
    public final com.music.player.mp3player.white.audio.activ.Audio_preview preview;

    public PlayClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while preview.player is null or trackId is below 1.
        if (preview.player != null) {
            if (preview.trackId < 1) {
                return;
            }
            // Play track
            MediaStoreUtils.playTracks(preview, new long[]
                    {preview.trackId}, 0, false);
            // The track is handed to playTracks, starting at index 0, before the preview stops and
            // the screen finishes.
            preview.stopPreview();
            preview.startActivity(new Intent(preview, MainActivity.class));
            preview.finish();
        }
    }
}
