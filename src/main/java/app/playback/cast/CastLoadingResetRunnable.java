/*
 * Runnable that, when run, reads the service's castSession field and may clear its castLoading
 * field; it touches nothing else.
 */
package app.playback.cast;

import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

public class CastLoadingResetRunnable implements Runnable {
    public final MediaPlaybackService service;

    public CastLoadingResetRunnable(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * Clears the cast loading flag, but only while a cast session is still attached.
     */
    @Override // java.lang.Runnable
    public void run() {
        if (this.service.castSession != null) {
            this.service.castLoading = false;
        }
    }
}
