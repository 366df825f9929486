/*
 * Stand-in for the Cast framework's RemoteMediaClient, standing for the receiver on the cast device in reach:
 * it keeps what was loaded (media and start position) and its play state; results are known at once.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;
    private long loadPosition;
    private boolean playing;

    public interface MediaChannelResult extends Result {
    }

    private static PendingResult<MediaChannelResult> done(final int statusCode) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }
        });
    }

    public PendingResult<MediaChannelResult> load(MediaInfo info, boolean autoplay, long playPosition) {
        if (info == null || info.getContentId() == null) {
            return done(2100);
        }
        mediaInfo = info;
        // The start position is stored, but no stream-position getter reads it back.
        loadPosition = playPosition;
        playing = autoplay;
        return done(0);
    }

    public PendingResult<MediaChannelResult> play() {
        if (mediaInfo == null) {
            return done(2100);
        }
        playing = true;
        return done(0);
    }

    public PendingResult<MediaChannelResult> pause() {
        playing = false;
        return done(0);
    }

    public PendingResult<MediaChannelResult> stop() {
        playing = false;
        mediaInfo = null;
        return done(0);
    }

    /**
     * True straight after play or an autoplay load, with no buffering state between as on a
     * receiver.
     */
    public boolean isPlaying() {
        return playing;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

}
