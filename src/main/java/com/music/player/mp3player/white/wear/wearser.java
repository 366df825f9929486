/*
 * Runs one watch command per start. onStartCommand reads the "msg" extra and stops this start at
 * once for anything but the three command strings. Otherwise it binds to MediaPlaybackService,
 * runs the command through runCommand in onServiceConnected, then unbinds and stops with this
 * start's id. Every path returns START_NOT_STICKY, and onBind returns null, so nothing can bind to
 * this service.
 */
package com.music.player.mp3player.white.wear;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

import media.playback.IMediaPlaybackService;

/**
 * The watch's service: DataLayerListenerService hands it each message path from the watch as "msg", and it
 * passes the player's own commands on to the playback service. Other messages change nothing.
 */
public class wearser extends Service {
    public static final String CMD_TOGGLE_PAUSE = "togglepause";
    public static final String CMD_NEXT = "next";
    public static final String CMD_PREVIOUS = "previous";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent leaves msg null, which matches no command and is rejected below.
        final String msg = intent == null ? null : intent.getStringExtra("msg");
        if (!CMD_TOGGLE_PAUSE.equals(msg) && !CMD_NEXT.equals(msg) && !CMD_PREVIOUS.equals(msg)) {
            // stopSelf(startId) stops the service only if no later start has arrived, so a command
            // still waiting for its connection is not cut off.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Each start binds its own connection, so two quick commands each reach the service and
        // each unbind only themselves.
        bindService(new Intent(this, MediaPlaybackService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // asInterface yields null for a binder from another process, and runCommand
                    // then does nothing.
                    runCommand(IMediaPlaybackService.MediaPlaybackStub.asInterface(binder), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unbinding before stopSelf releases this start's hold on the playback service
                // even if the command threw.
                unbindService(this);
                stopSelf(startId);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }

    public static void runCommand(IMediaPlaybackService service, String msg) throws Exception {
        if (service == null) {
            return;
        }
        if (CMD_TOGGLE_PAUSE.equals(msg)) {
            // The toggle reads the current state at the moment the command arrives, so it flips
            // whatever is playing now.
            if (service.isPlaying()) {
                service.pause();
            } else {
                service.play();
            }
        } else if (CMD_NEXT.equals(msg)) {
            service.next(true);
        } else if (CMD_PREVIOUS.equals(msg)) {
            service.previous(true);
        }
    }
}
