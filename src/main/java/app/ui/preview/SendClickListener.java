/*
 * When tapped, shares the previewed track through MediaStoreUtils.shareTracks as a one-element id
 * array.
 */
package app.ui.preview;

import android.view.View;

import app.util.MediaStoreUtils;

import com.music.player.mp3player.white.audio.activ.Audio_preview;

/*
 *  Handler class for sending song to others.
 */
public class SendClickListener implements View.OnClickListener {
    public final com.music.player.mp3player.white.audio.activ.Audio_preview preview;

    public SendClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while trackId is below 1, e.g. 0.
        if (preview.trackId < 1) {
            return;
        }
        MediaStoreUtils.shareTracks(preview, new long[]
                {preview.trackId}, false);
    }
}
