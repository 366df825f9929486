/*
 * Handles the result of loading media on a cast device. It announces the connection with a
 * broadcast, then on success seeks to the start and begins cast playback unless cast playback is
 * already running.
 */
package app.playback.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

public class CastLoadCallback implements ResultCallback {
    public final MediaPlaybackService.CastLoader loader;

    public CastLoadCallback(MediaPlaybackService.CastLoader castLoader) {
        this.loader = castLoader;
    }

    @Override
    public void onResult(Result result) {
        RemoteMediaClient.MediaChannelResult channelResult = (RemoteMediaClient.MediaChannelResult) result;
        loader.playbackService.broadcastAction("com.android.music.castupdateconnected");
        // castLoaded is set true before the status is read and cleared on failure, so once this
        // method returns it tells whether the load succeeded.
        loader.playbackService.castLoaded = true;
        if (channelResult.getStatus().isSuccess()) {
            loader.playbackService.seekTo(0L);
            if (!loader.playbackService.castPlaying) {
                loader.playbackService.startCastPlayback();
                return;
            }
            return;
        }
        loader.playbackService.castLoaded = false;
        StringBuilder sb = new StringBuilder();
        sb.append("Media loaded NOT successfully: ");
        sb.append(channelResult.getStatus());
        sb.toString();
    }
}
