/*
 * Relays Cast framework session events to MediaPlaybackService. Started and resumed sessions
 * attach the CastSession to the service, while ended, start-failed and resume-failed sessions all
 * go through stopCastSession. Suspension only clears castResumed, and the remaining callbacks just
 * log. Every callback casts the Session to CastSession, so this listener must be registered for
 * cast sessions.
 */
package app.playback.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

public class CastSessionListener implements SessionManagerListener {
    public final MediaPlaybackService service;

    public CastSessionListener(MediaPlaybackService service) {
        this.service = service;
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionResumed(Session s, boolean wasSuspended) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionResumed wassusp :" + wasSuspended);
        this.service.castResumed = true;
        MediaPlaybackService.logState(this.service, "session start");
        this.service.attachCastSession(session);
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionEnding(Session s) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionEnding");
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionEnded(Session s, int error) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionEnded");
        stopCastSession();
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionResumeFailed(Session s, int error) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionResumeFailed");
        stopCastSession();
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionResuming(Session s, String sessionId) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionResuming");
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionStartFailed(Session s, int error) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionStartFailed");
        stopCastSession();
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionStarted(Session s, String sessionId) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionStarted");
        MediaPlaybackService.logState(this.service, "session start");
        this.service.attachCastSession(session);
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionStarting(Session s) {
        CastSession session = (CastSession) s;
        MediaPlaybackService.logState(this.service, "onSessionStarting");
    }

    @Override // com.google.android.gms.cast.framework.SessionManagerListener
    public void onSessionSuspended(Session s, int error) {
        // The session stays attached while suspended: only castResumed is cleared, and playback is
        // not stopped.
        CastSession session = (CastSession) s;
        this.service.castResumed = false;
        MediaPlaybackService.logState(this.service, "onSessionSuspended");
    }

    /**
     * Shared teardown for the end and failure callbacks. It marks casting inactive on the service,
     * then stops playback only if the cast device was playing; otherwise playback is left as it
     * is.
     */
    public final void stopCastSession() {
        MediaPlaybackService.logState(this.service, "session stop");
        this.service.setCastActive(false);
        if (this.service.castPlaying) {
            this.service.stopPlayback();
        }
    }
}
