/*
 * Robolectric tests of MediaPlaybackService handing playback to a cast session and obeying watch
 * messages. setUp starts the service, reaches it through its AIDL stub, opens all sample ids at
 * the first one and starts playing. It then registers the test on EventBus so that later string
 * events are recorded in order. Tests start and end cast sessions directly or through the main
 * menu's media route item, and drive the mini bar while casting. Watch messages are relayed from
 * DataLayerListenerService to wearser. tearDown ends any cast session, because the shared
 * CastContext would otherwise carry it into the next test.
 */
package app.playback.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.wearable.MessageEvent;
import androidx.appcompat.widget.Toolbar;

import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.TestMedia;
import com.music.player.mp3player.white.activity.MainActivity;
import com.music.player.mp3player.white.audio.sakalam.Fragment_nowplaying;
import com.music.player.mp3player.white.audio.service.DataLayerListenerService;
import com.music.player.mp3player.white.audio.service.MediaPlaybackService;
import com.music.player.mp3player.white.wear.wearser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import media.playback.IMediaPlaybackService;

/** The service's cast session and the watch's remote control. */
@RunWith(RobolectricTestRunner.class)
public class CastAndWearTest {

    private Application app;
    private long[] ids;
    private MediaPlaybackService service;
    private IMediaPlaybackService binder;
    /**
     * Every String posted on the default EventBus after setUp, in posting order.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(String event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ids = TestMedia.setUp();
        service = TestMedia.startService();
        // The binder from onBind is wrapped with asInterface, so calls go through the same
        // interface that clients use.
        binder = IMediaPlaybackService.MediaPlaybackStub.asInterface(service.onBind(null));
        binder.open(ids, 0);
        binder.play();
        shadowOf(Looper.getMainLooper()).idle();
        // Registered after the looper is idle, so events from opening and starting playback are
        // not recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // CastContext is a shared instance that outlives the test, so an open session would leak
        // into the next one.
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
    }

    @Test
    public void aCastSessionTakesOverPlaybackAndItsEndStopsIt() throws Exception {
        binder.seekTo(1500);
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession();
        shadowOf(Looper.getMainLooper()).idle();

        RemoteMediaClient remote = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertNotNull(remote.getMediaInfo());
        assertEquals(binder.getTrackTitle(), remote.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(remote.isPlaying());
        // While casting, the service marks the cast as playing and its local player is stopped.
        assertTrue(service.castPlaying);
        assertFalse(service.player.isPlaying());
        // The "not connected" update must come before the "connected" one.
        assertTrue(events.indexOf("com.android.music.castupdatenotconnected")
                < events.indexOf("com.android.music.castupdateconnected"));

        // Passing true stops the remote media as well, after which the service's cast flag clears.
        sessions.endCurrentSession(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.castPlaying);
        assertFalse(remote.isPlaying());
    }

    @Test
    public void theMainMenuCastButtonHandsPlaybackToTheCastDeviceWhichTheMiniBarThenControls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binder.isPlaying());

        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true only when the item was handled. Here handling it
        // starts a cast session.
        assertTrue(menu.performIdentifierAction(R.id.media_route_menu_item, 0));
        shadowOf(Looper.getMainLooper()).idle();

        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        RemoteMediaClient remote = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertEquals(binder.getTrackTitle(), remote.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        // The binder still reports playing because playback continues on the device, although the
        // local player is silent.
        assertTrue(binder.isPlaying());

        // While casting, the mini bar's pause/play and next act on the device; the local player stays silent.
        Fragment_nowplaying bar = (Fragment_nowplaying) controller.get().getSupportFragmentManager().findFragmentByTag("nowplaying");
        bar.playPauseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(remote.isPlaying());
        // isPlayShown is true while paused, so the button offers play.
        assertTrue(bar.playPauseButton.isPlayShown());
        bar.playPauseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote.isPlaying());
        assertFalse(bar.playPauseButton.isPlayShown());
        assertFalse(service.player.isPlaying());

        bar.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The remote item's content id is the track's file path, so after next it must match the
        // new track.
        assertEquals(binder.getTrackPath(), remote.getMediaInfo().getContentId());
        assertEquals(ids[1], binder.getAudioId());
        assertTrue(remote.isPlaying());
        assertFalse(service.player.isPlaying());

        // A second press on the route item ends the session, and neither the device nor the
        // service is left playing.
        menu.performIdentifierAction(R.id.media_route_menu_item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sessions.getCurrentCastSession());
        assertFalse(remote.isPlaying());
        assertFalse(binder.isPlaying());
        controller.pause().stop().destroy();
    }

    /**
     * Only the path is supplied, since that is all the listener is expected to read here.
     */
    private static MessageEvent message(final String path) {
        return new MessageEvent() {
            public String getPath() { return path; }
        };
    }

    /**
     * The listener answers a message by starting wearser. The loop skips any other services
     * started earlier, checks that the path arrived as the "msg" extra, then runs wearser's start
     * command and idles.
     */
    private void relay(String path) {
        DataLayerListenerService listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
        listener.onMessageReceived(message(path));
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!wearser.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(path, started.getStringExtra("msg"));
        Robolectric.buildService(wearser.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWatchMessageControlsThePlayerAndAnUnknownOneDoesNothing() throws Exception {
        // From the first track, "next" moves to ids[1], "togglepause" pauses, "unknown" changes
        // nothing, and "previous" returns to ids[0].
        relay("next");
        assertEquals(ids[1], binder.getAudioId());
        relay("togglepause");
        assertFalse(binder.isPlaying());
        relay("unknown");
        assertEquals(ids[1], binder.getAudioId());
        assertFalse(binder.isPlaying());
        relay("previous");
        assertEquals(ids[0], binder.getAudioId());
    }
}
