/*
 * Stand-in for the Cast framework's SessionManager, standing for a phone with one cast device in reach:
 * startSession() connects to it (what the route chooser does on the phone), endCurrentSession() disconnects.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    /**
     * The type argument is ignored, so every listener hears every session; the SDK filters by
     * session class.
     */
    public void addSessionManagerListener(SessionManagerListener listener, Class<? extends Session> type) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener listener, Class<? extends Session> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    @SuppressWarnings("unchecked")
    public void startSession() {
        if (currentSession != null) {
            return;
        }
        // Always succeeds at once; onSessionStartFailed and the resume and suspend callbacks are
        // never called.
        CastSession session = new CastSession("session-" + (++sessionCount));
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    @SuppressWarnings("unchecked")
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
        currentSession = null;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
