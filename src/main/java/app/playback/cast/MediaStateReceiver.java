/*
 * Reacts to external storage being ejected or mounted. On eject it marks storage unavailable,
 * refreshes the notification and broadcasts queue and metadata changes. On mount it counts the
 * event, refreshes the library, marks media available and sends the same two broadcasts.
 */
package app.playback.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

public class MediaStateReceiver extends BroadcastReceiver {
    public final MediaPlaybackService service;

    public MediaStateReceiver(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            MediaPlaybackService.setStorageEjected(service, true);
            service.mediaMounted = false;
            intent.getData().getPath();
            service.updateNotification(true);
            service.broadcastAction(MediaPlaybackService.QUEUE_CHANGED);
            service.broadcastAction(MediaPlaybackService.META_CHANGED);
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // mountCount goes up once per mount broadcast and is never lowered here, not even on
            // eject.
            service.mountCount++;
            service.refreshLibrary();
            service.mediaMounted = true;
            service.broadcastAction(MediaPlaybackService.QUEUE_CHANGED);
            service.broadcastAction(MediaPlaybackService.META_CHANGED);
        }
    }
}
