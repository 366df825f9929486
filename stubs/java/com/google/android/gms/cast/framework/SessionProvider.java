/* Stand-in for the Cast framework's SessionProvider (Google Play services, which this host does not have). */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
    public abstract Session createSession(String sessionId);
}
