/*
 * Opens the fayalaccessaudio activity for the track shown on the Audio_preview screen when a view
 * is tapped, passing the track id and an operation code as extras.
 */
package app.ui.preview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.music.player.mp3player.white.activity.fayalaccessaudio;
import com.music.player.mp3player.white.audio.activ.Audio_preview;

public class AccessAudioClickListener implements View.OnClickListener {
    public final com.music.player.mp3player.white.audio.activ.Audio_preview preview;

    public AccessAudioClickListener(Audio_preview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(View view) {
        try {

            // Returns without acting when trackId is below 1, e.g. 0, so no activity is opened.
            if (preview.trackId < 1) {
                return;
            }
            long ids[] = new long[1];
            ids[0] = preview.trackId;
            Bundle bundle = new Bundle();
            bundle.putLongArray("items", ids);
            bundle.putInt("oprtn", 502);
            Intent intent = new Intent();
            intent.setClass(preview, fayalaccessaudio.class);
            intent.putExtras(bundle);
            preview.startActivity(intent);

        } catch (Exception e) {
            // Any failure while building or starting the intent is printed, and the tap is
            // dropped.
            e.printStackTrace();
        }
    }
}
