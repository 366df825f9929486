/*
 * Checks that the preview's current track has a supported audio file present on disk, pauses
 * playback if it is running, and opens AudioEditor with the file path. Any exception during these
 * steps is printed, and the click then has no further effect.
 */
package app.ui.preview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.audio.activ.Audio_preview;
import com.music.player.mp3player.white.cutter.AudioEditor;

import java.io.File;

/**
 * Opens the previewed track in the audio editor
 **/

public class CutClickListener implements View.OnClickListener {
    public final Audio_preview preview;

    public CutClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        try {
            // trackId below 1 means no track has been resolved yet; the click then does nothing.
            if (preview.trackId < 1) {
                return;
            }
            // Checks run in order: no path, unsupported file type, missing file; each shows its
            // own message and stops.
            String path = MediaStoreUtils.getTrackPath(preview, preview.trackId);
            if (path == null) {
                Toast.makeText(preview, preview.getResources()
                        .getString(R.string.failed), Toast.LENGTH_LONG).show();
                return;
            }
            if (path != null && !MediaUtils.isAudioFile(path)) {
                Toast.makeText(preview, preview.getResources()
                        .getString(R.string.filenotsupport), Toast.LENGTH_LONG).show();
                return;
            }
            // The file check comes after the type check, so a missing file with an unsupported
            // type reports the type.
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(preview, preview.getResources()
                        .getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                return;
            }
            Bundle bundle = new Bundle();
            // These extra keys must match the ones AudioEditor reads.
            bundle.putString("url", path);
            // loadad is always true when the editor is opened from this screen.
            bundle.putBoolean("loadad", true);
            // Playback is paused only when the service is playing, before the editor opens.
            if (MediaStoreUtils.isServicePlaying()) MediaStoreUtils.pausePlayback();
            // The editor receives only the path and the loadad flag, not the track id.
            preview.startActivity(new Intent(preview,
                    AudioEditor.class)
                    .putExtras(bundle));
        } catch (Exception e) {
            // Failures here are only printed; the user sees no message for them.
            e.printStackTrace();
        }
    }
}
