/* Stand-in for the Cast framework's Session (Google Play services, which this host does not have). */
package com.google.android.gms.cast.framework;

public class Session {
    private final String sessionId;

    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
