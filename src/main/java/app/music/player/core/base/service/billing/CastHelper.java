/*
 * Wraps the shared CastContext for one activity. The constructor registers a session listener that
 * turns session start, resume and end into calls on an optional CastListener. attachToMenu adds
 * the cast button. Only connect and disconnect reach the listener, so a screen sets it with
 * setListener to react to sessions.
 */
package app.music.player.core.base.service.billing;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.music.player.mp3player.white.R;

/**
 * The cast helper of the main and player screens: it puts the cast button into a screen's menu and tells
 * the screen when a cast session connects or ends.
 */
public class CastHelper {

    public interface CastListener {
        void onConnected();

        void onDisconnected();
    }

    public final Activity activity;
    public final CastContext castContext;
    public CastListener listener;

    /**
     * Only started, resumed and ended sessions are acted on. Starting, failing, ending and
     * suspended sessions call nothing.
     */
    public final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            connected();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            disconnected();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            connected();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    private CastHelper(Activity activity) {
        this.activity = activity;
        this.castContext = CastContext.getSharedInstance(activity);
        // Registration happens at construction, so sessions can be reported before a listener is
        // set, and those events are then dropped.
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
    }

    /**
     * Creates a new helper on every call, and each one registers its own session listener.
     */
    public static CastHelper getInstance(Activity activity) {
        return new CastHelper(activity);
    }

    public void setListener(CastListener listener) {
        this.listener = listener;
    }

    /** Adds the cast button to the menu. */
    public MenuItem attachToMenu(Menu menu) {
        // The item id must equal the id passed to setUpMediaRouteButton below, so the button binds
        // to this item.
        menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, R.string.cast)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, R.id.media_route_menu_item);
    }

    /**
     * Null-checked because no listener may be set yet.
     */
    public void connected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    public void disconnected() {
        if (listener != null) {
            listener.onDisconnected();
        }
    }
}
